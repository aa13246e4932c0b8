/*
 * Shows two lists, a horizontal strip of the user's media entries and a vertical list of friends
 * who liked them, and opens a chat with a tapped friend tied to the media entry currently
 * selected. The selected entry's guid is kept in scenId. It is set by a tap on the strip, and by
 * the first entry after setup and after each reload, and gotoChat sends it to
 * ChatFromMediaActivity. Pull-to-refresh reloads the friends from the server. Once that stream
 * ends, with or without error, it reloads the media list. New chat messages arrive two ways: an
 * ACTION_CHAT_MESSAGE broadcast flags the matching media entry, and the ChatManager callback
 * redraws the sender's friend row while the fragment is resumed.
 */
package com.talnoto.laibao.ui.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.base.BaseFragment;
import com.talnoto.laibao.entity.ChatRecord;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.manager.ChatManager;
import com.talnoto.laibao.manager.FriendManager;
import com.talnoto.laibao.manager.MediaManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.Chat.ChatFromMediaActivity;
import com.talnoto.laibao.ui.adapter.FriendOnMediaAdapter;
import com.talnoto.laibao.ui.adapter.LineDecoration;
import com.talnoto.laibao.ui.adapter.MediaInChatAdapter;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.ui.listener.ViewClickListener;
import com.talnoto.laibao.util.rx.RxUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMediaFriendFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ChatManager.Observer {
    private static final String TAG = "MyMediaFriendFragment";
    /**
     * Friends from FriendManager.getFriendsLikeMe(); row clicks and OnNewArrive look up friends in
     * this list by position.
     */
    List<Friend> mFriendList;
    RecyclerView head;

    RecyclerView body;
    List<MediaEntity> mMediaEntityList;
    MediaInChatAdapter mMediaAdapter;
    /**
     * True from the start of getFriendList until its stream completes or errors; onRefresh ignores
     * pulls while it is set, so friend reloads never overlap.
     */
    boolean isLoading;
    FriendOnMediaAdapter mFriendOnMediaAdapter;
    /**
     * Guid of the selected media entry, sent to the chat screen as the const.extra.int extra; 0
     * until an entry is chosen.
     */
    int scenId;

    SwipeRefreshLayout mRefreshLayout;

    /**
     * Takes chat message broadcasts between the registration in afterCreate and the removal in
     * onDestroy, and passes the record from const.extra.data to setPeopleStatus.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CHAT_MESSAGE".equals(intent.getAction())) {
                ChatRecord data = intent.getParcelableExtra("const.extra.data");
                setPeopleStatus(data);
            }
        }
    };

    public static MyMediaFriendFragment newInstance() {
        Bundle args = new Bundle();
        MyMediaFriendFragment fragment = new MyMediaFriendFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Marks each media entry whose guid equals the record's scene id as having a new message,
     * without stopping at the first match. It then hands the whole list back to the adapter so the
     * strip redraws. Example: a record with scene id 7 flags every entry with guid 7 and leaves
     * the rest as they were.
     */
    private void setPeopleStatus(ChatRecord data) {
        for (MediaEntity e : mMediaEntityList) {
            if (data.getScenID()==e.getGuid()) {
                //有消息
                e.setNewMessage(1);
            }
        }
        //刷新
        mMediaAdapter.reset(mMediaEntityList);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_friend;
    }


    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        head = getView().findViewById(R.id.recyclerview_head);
        body = getView().findViewById(R.id.recyclerview);
        mRefreshLayout = getView().findViewById(R.id.swipelayout);
        mRefreshLayout.setOnRefreshListener(this);

        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.red));

        TextView subTitle = getView().findViewById(R.id.subTitle);
        subTitle.setText("收藏我的朋友");

        // The strip starts from MediaManager's list; loadMediaList later refills the adapter from
        // the server.
        mMediaEntityList = MediaManager.getInstance().getMyList();
        mMediaAdapter = new MediaInChatAdapter(getActivity(), mMediaEntityList);
        mMediaAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {
                // A tap on a media entry only changes the selection; the next friend tap opens the
                // chat under this entry's guid.
                scenId = mMediaEntityList.get(holder.getAdapterPosition()).getGuid();

            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder holder) {

            }
        });

        head.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        head.setAdapter(mMediaAdapter);


        mFriendList = FriendManager.getInstance().getFriendsLikeMe();
        mFriendOnMediaAdapter = new FriendOnMediaAdapter(getActivity(), mFriendList);
        mFriendOnMediaAdapter.setViewClickListener(new ViewClickListener() {
            @Override
            public void onClick(View view, RecyclerView.ViewHolder holder) {
                // Opens the chat with the friend in the tapped row, using whatever scenId holds at
                // that moment.
                gotoChat(mFriendList.get(holder.getAdapterPosition()));
            }
        });
        body.setLayoutManager(new LinearLayoutManager(getActivity()));
        body.setAdapter(mFriendOnMediaAdapter);
        body.addItemDecoration(new LineDecoration(getActivity(), LinearLayout.VERTICAL));


        IntentFilter filter = new IntentFilter("ACTION_CHAT_MESSAGE");
        ((BaseActivity) getActivity()).registerAppReceiver(mBroadcastReceiver, filter);

        // The first media entry is the default selection. With a null or empty list scenId stays 0,
        // and gotoChat sends 0.
        if (mMediaEntityList!=null&&mMediaEntityList.size()>0)
        {
            scenId = mMediaEntityList.get(0).getGuid();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the receiver registration made in afterCreate.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint() called with: isVisibleToUser = [" + isVisibleToUser + "]");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called");
        // Chat callbacks reach OnNewArrive only between onResume and onPause, so messages that
        // arrive while paused redraw no friend rows.
        ChatManager.getInstance().register(this);
    }

    @Override
    public void onPause() {
        ChatManager.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * The media guid travels with the friend, so the chat screen opens tied to the entry selected
     * in the strip.
     */
    private void gotoChat(Friend friend) {
        Intent i = new Intent(getActivity(), ChatFromMediaActivity.class);
        i.putExtra("const.extra.data", friend);
        i.putExtra("const.extra.int", scenId);
        i.putExtra("const.extra.bool", true);
        startActivity(i);
    }

    /**
     * Clears the friend rows first, then streams the logged-in user's friend relations from the
     * server into the adapter one by one, so the list fills in as items are emitted.
     */
    private void getFriendList() {
        isLoading = true;
        mFriendOnMediaAdapter.clear();
        Map<String, Object> args = new HashMap<>();
        args.put("sname", "user/friend");
        args.put("oGuid", UserManager.getInstance().getLoginEntity().getGuid());
        ServiceBuilder.getService().getRelateList(args)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Exception {
                        // When the reply means the user must log in again, map returns null, which
                        // RxJava 2 turns into an error. That case therefore goes to onError, which
                        // shows the failure toast and then calls loadMediaList.
                        return ((BaseActivity) getActivity()).shouldLoginAgain(s) ? null : s;
                    }
                })
                .flatMap(new Function<String, ObservableSource<Friend>>() {
                    @Override
                    public ObservableSource<Friend> apply(String value) throws Exception {
                        // Parses the JSON array of friends and emits it again as single items, so
                        // the steps below can drop duplicates and filter one friend at a time.
                        List<Friend> list = App.get().getGson().fromJson(value, new TypeToken<List<Friend>>() {
                        }.getType());

                        return Observable.fromIterable(list);
                    }
                }).distinct(new Function<Friend, Integer>() {
            @Override
            public Integer apply(Friend friend) throws Exception {
                // Keeps only the first friend for each iGuid. Example: items with iGuid 5, 5, 9
                // pass as 5 and 9.
                return friend.getIGuid();
            }
        }).filter(new Predicate<Friend>() {
            @Override
            public boolean test(Friend friend) throws Exception {
                // Drops records whose two ids are equal, such as iGuid 3 with oGuid 3, which
                // relate an account to itself.
                return friend.getIGuid() != friend.getOGuid();
            }
        }).compose(RxUtil.ioToMain()).subscribe(new Observer<Friend>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(Friend value) {
                mFriendOnMediaAdapter.add(value);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                Toast.makeText(getActivity(), "加载朋友失败", Toast.LENGTH_SHORT).show();
                // Stops the spinner and clears isLoading before moving on, so a failed load still
                // allows the next pull and still refreshes the media strip.
                mRefreshLayout.setRefreshing(false);
                isLoading = false;
                loadMediaList();
            }

            @Override
            public void onComplete() {
                mRefreshLayout.setRefreshing(false);
                isLoading = false;
                // The media reload is chained after the friend stream ends, so the two requests
                // run one after the other.
                loadMediaList();
            }
        });

    }

    private void loadMediaList() {
        // Empties the strip first; entries come back as the server stream emits them.
        mMediaAdapter.clean();
        Map<String, Object> args = new HashMap<>();
        args.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid());
        ServiceBuilder.getService().listMedias(args)
                .flatMap(new Function<String, ObservableSource<MediaEntity>>() {

                    @Override
                    public ObservableSource<MediaEntity> apply(String s) throws Exception {
                        // The null branch likewise ends in onError, so scenId is left unchanged
                        // when re-login is required.
                        return ((BaseActivity) getActivity()).shouldLoginAgain(s) ? null :
                                Observable.fromIterable(((App) getActivity().getApplication()).getGson().<List<MediaEntity>>fromJson(s, new TypeToken<List<MediaEntity>>() {
                                }.getType()));
                    }
                })
                .compose(RxUtil.ioToMain())
                .subscribe(new Observer<MediaEntity>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(MediaEntity value) {
                        mMediaAdapter.add(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        Toast.makeText(getActivity(), "加载脸书失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        // After a reload the first entry becomes the selection again, replacing
                        // any entry the user had tapped.
                        if (!mMediaEntityList.isEmpty())
                        {
                            scenId = mMediaEntityList.get(0).getGuid();
                        }
                    }
                });
    }

    @Override
    public void onRefresh() {
        // A pull during a load starts nothing new; the spinner it shows is stopped when the
        // running load finishes.
        if (!isLoading)
            getFriendList();
    }

    @Override
    public void OnNewArrive(ChatRecord record) {
        Log.d(TAG, "OnNewArrive() called with: record = [" + record + "]");
        // Finds the first friend whose iGuid matches the sender's account id and redraws only that
        // row; a sender not in mFriendList changes nothing.
        for (int i = 0; i < mFriendList.size(); i++) {
            if (mFriendList.get(i).getIGuid()==record.getIAccID())
            {
                mFriendOnMediaAdapter.notifyItemChanged(i);
                break;
            }
        }
    }
}
