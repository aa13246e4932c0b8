/*
 * Shows a horizontal strip of liked friends above a vertical list of the selected friend's media
 * entries. Selecting a friend cancels any earlier media request and loads that friend's entries.
 * Tapping an entry opens ChatFromMediaActivity with the friend and the entry's guid. Long-pressing
 * a friend offers deletion, and a successful delete re-fetches the friend list through
 * getFriendList. Pull-to-refresh triggers the same fetch, guarded by isLoading. New chat messages
 * arrive two ways. A broadcast flags matching media entries, and the ChatManager observer,
 * registered only between onResume and onPause, redraws the matching friend's item.
 */
package com.talnoto.laibao.ui.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.Chat.ChatFromMediaActivity;
import com.talnoto.laibao.ui.adapter.FriendSAdapter;
import com.talnoto.laibao.ui.adapter.ImgTxtHSAdapter;
import com.talnoto.laibao.ui.adapter.LineDecoration;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.ProgressDialog;
import com.talnoto.laibao.util.rx.RxUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFriendFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ChatManager.Observer {

    private static final String TAG = "MyFriendFragment";
    /**
     * body lists the media entries vertically, and head is the horizontal friend strip.
     */
    RecyclerView body, head;
    FriendSAdapter mFriendSAdapter;
    ImgTxtHSAdapter mMediaAdapter;
    List<Friend> mFriendList;
    List<MediaEntity> mMediaEntityList;
    /**
     * The friend whose media is currently shown. gotoChat passes this friend, not one looked up
     * from the tapped entry.
     */
    Friend mChoiceFriend;
    /**
     * Tracks only the latest media request so that choosing another friend can cancel it.
     */
    Disposable mMediaDisposable;
    SwipeRefreshLayout mRefreshLayout;
    /**
     * True while getFriendList is running. It is cleared on both error and completion so refresh
     * works again.
     */
    boolean isLoading;
    /**
     * Reacts only to ACTION_CHAT_MESSAGE, and the ChatRecord is read from the "const.extra.data"
     * extra.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CHAT_MESSAGE".equals(intent.getAction())) {
                setPeopleStatus(intent.getParcelableExtra("const.extra.data"));
            }
        }
    };

    public static MyFriendFragment newInstance() {

        Bundle args = new Bundle();

        MyFriendFragment fragment = new MyFriendFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every media entry whose guid equals the record's scene ID is marked with new-message flag 1.
     * Then the adapter is reset so the marks are drawn.
     */
    private void setPeopleStatus(ChatRecord record) {
        for (MediaEntity e : mMediaEntityList) {
            if (record.getScenID() == e.getGuid()) {
                e.setNewMessage(1);
            }
        }
        mMediaAdapter.reset(mMediaEntityList);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_friend;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

        // Relies on getView(), so afterCreate must run after the fragment's view exists.
        body = getView().findViewById(R.id.recyclerview);
        head = getView().findViewById(R.id.recyclerview_head);
        mRefreshLayout = getView().findViewById(R.id.swipelayout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.red));

        ((TextView) (getView().findViewById(R.id.subTitle))).setText("脸书对话");
        mMediaEntityList = new ArrayList<>();
        mMediaAdapter = new ImgTxtHSAdapter(getActivity(), mMediaEntityList);
        body.setLayoutManager(new LinearLayoutManager(getActivity()));
        body.setAdapter(mMediaAdapter);
        body.addItemDecoration(new LineDecoration(getActivity(), LinearLayout.VERTICAL));
        mMediaAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {
                // The entry's guid is passed as the scene ID for the chat.
                gotoChat(mChoiceFriend, mMediaEntityList.get(holder.getAdapterPosition()).getGuid());
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder holder) {
            }
        });

        mFriendList = FriendManager.getInstance().getFriendsMyLike();
        // With at least one liked friend, the first friend's media load right away. With none, the
        // media list stays empty.
        if (!mFriendList.isEmpty()) loadMediaListWrap(0);
        mFriendSAdapter = new FriendSAdapter(getActivity(), mFriendList);
        mFriendSAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {
                loadMediaListWrap(holder.getAdapterPosition());
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder holder) {
                showDeleteDialog(holder.getAdapterPosition());
            }
        });

        head.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayout.HORIZONTAL, false));
        head.setAdapter(mFriendSAdapter);

        // Registered through the activity's registerAppReceiver and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("ACTION_CHAT_MESSAGE");
        ((BaseActivity) getActivity()).registerAppReceiver(mBroadcastReceiver, filter);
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
        // Paired with the unregister in onPause, so OnNewArrive fires only while the fragment is
        // resumed.
        ChatManager.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatManager.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void showDeleteDialog(int adapterPosition) {
        // The friend is captured before the dialog opens, so the confirm button deletes that
        // friend even if the list changes while the dialog is showing.
        final Friend friend = mFriendList.get(adapterPosition);
        new AlertDialog.Builder(getActivity()).setMessage("删除好友 " + friend.getNickname())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        actualDelete(friend);
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

    }

    private void actualDelete(final Friend friend) {
        ProgressDialog.show(getActivity());
        ServiceBuilder.getService().deleteFriend(friend.getGuid() + "")
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String value) {
                        // When a re-login is needed, nothing else happens here, but onComplete
                        // still dismisses the progress dialog.
                        if (((BaseActivity) getActivity()).shouldLoginAgain(value)) return;
                        if (value.equals("true")) {
                            // A "true" reply reloads the friend list, and that reload shows the
                            // first friend's media when it completes.
                            getFriendList();
                        } else {
                            Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                        ProgressDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        ProgressDialog.dismiss();
                    }
                });
    }

    /**
     * Dropping the previous friend's request and clearing first keep that friend's media from
     * mixing with the new results. The friend's OGuid is sent as AccountID.
     */
    public void loadMediaListWrap(int position) {

        if (mMediaDisposable != null) mMediaDisposable.dispose();
        mMediaAdapter.clear();
        mChoiceFriend = mFriendList.get(position);
        loadMediaList("" + mFriendList.get(position).getOGuid());
    }

    /**
     * The boolean extra is always false from this screen.
     */
    private void gotoChat(Friend friend, int scenId) {
        Intent i = new Intent(getActivity(), ChatFromMediaActivity.class);
        i.putExtra("const.extra.data", friend);
        i.putExtra("const.extra.int", scenId);
        i.putExtra("const.extra.bool", false);
        startActivity(i);
    }

    private void getFriendList() {
        // Set before the request so that onRefresh ignores pulls until this fetch errors or
        // completes.
        isLoading = true;
        // The strip is emptied first so the fetched friends replace it instead of being appended.
        mFriendSAdapter.clean();
        Map<String, Object> args = new HashMap<>();
        args.put("sname", "user/friend");
        args.put("iGuid", UserManager.getInstance().getLoginEntity().getGuid());

        ServiceBuilder.getService().getRelateList(args)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Exception {
                        // Under RxJava 2, a null from map fails the stream, so a re-login reply
                        // ends in onError, which shows the load-failed toast and stops the refresh
                        // spinner.
                        return ((BaseActivity) getActivity()).shouldLoginAgain(s) ? null : s;
                    }
                }).flatMap(new Function<String, ObservableSource<Friend>>() {
            @Override
            public ObservableSource<Friend> apply(String value) throws Exception {
                List<Friend> list = App.get().getGson().fromJson(value, new TypeToken<List<Friend>>() {
                }.getType());
                return Observable.fromIterable(list);
            }
        }).distinct(new Function<Friend, Integer>() {
            @Override
            public Integer apply(Friend friend) throws Exception {
                return friend.getOGuid();
            }
        }).filter(new Predicate<Friend>() {
            @Override
            public boolean test(Friend friend) throws Exception {
                // Drops rows whose OGuid equals their IGuid. Because distinct runs first, the rows
                // (O=5, I=5) then (O=5, I=3) yield nothing: the first claims key 5 and is filtered
                // out, and the second is dropped as a duplicate.
                return friend.getOGuid() != friend.getIGuid();
            }
        })
                .compose(RxUtil.<Friend>ioToMain())
                .subscribe(new Observer<Friend>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Friend value) {
                        Log.e(TAG, "loadData onNext: " + value);
                        mFriendSAdapter.add(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "loadData onError: ", e);
                        Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
                        isLoading = false;
                        mRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        isLoading = false;
                        mRefreshLayout.setRefreshing(false);
                        // The check reads mFriendList, the list handed to the strip's adapter, and
                        // loads media for position 0 only when friends remain.
                        if (!mFriendList.isEmpty()) loadMediaListWrap(0);
                    }
                });
    }

    private void loadMediaList(String id) {
        Map<String, Object> args = new HashMap<>();
        args.put("AccountID", id);
        ServiceBuilder.getService().listMedias(args)
                .flatMap(new Function<String, ObservableSource<MediaEntity>>() {
                    @Override
                    public ObservableSource<MediaEntity> apply(String s) throws Exception {
                        // Returning null here makes the stream fail, which shows the
                        // media-load-failed toast.
                        if (((BaseActivity) getActivity()).shouldLoginAgain(s))
                            return null;
                        List<MediaEntity> list = ((App) getActivity().getApplication())
                                .getGson().fromJson(s, new TypeToken<List<MediaEntity>>() {
                                }.getType());
                        return Observable.fromIterable(list);
                    }
                })
                .compose(RxUtil.<MediaEntity>ioToMain())
                .subscribe(new Observer<MediaEntity>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                        // Stored as well as added to the shared set so that loadMediaListWrap can
                        // cancel just this request.
                        mMediaDisposable = d;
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
                    }
                });
    }

    @Override
    public void onRefresh() {
        // A pull while a fetch is running starts nothing new.
        if (!isLoading) getFriendList();
    }

    @Override
    public void OnNewArrive(ChatRecord record) {
        Log.d(TAG, "OnNewArrive() called with: record = [" + record + "]");
        boolean isBelongHere = false;
        // A message counts only if its scene ID matches one of the currently shown media entries,
        // so messages for other friends' media are ignored.
        for (MediaEntity e : mMediaEntityList) {
            if (e.getGuid() == record.getScenID()) {
                isBelongHere = true;
            }
        }
        if (isBelongHere) {
            // Redraws only the first friend whose OGuid equals the message's IAccID, and the
            // return stops the search after that match.
            for (int i = 0; i < mFriendList.size(); i++) {
                if (mFriendList.get(i).getOGuid() == record.getIAccID()) {
                    mFriendSAdapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }
}
