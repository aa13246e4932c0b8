/*
 * Shows a conversation with one friend, split by that friend's media entries. On creation it
 * fetches the media list into a horizontal strip and loads the chat for the first entry. Tapping
 * another entry cancels any running load, clears the chat and loads that entry's chat. A chat load
 * merges two requests, one per direction of the conversation, and appends each response into the
 * shared mChatRecordList, which is then re-sorted by creation time. Sent text is shown locally at
 * once and then posted. Incoming messages arrive through a broadcast receiver that is registered
 * only between onResume and onPause.
 */
package com.talnoto.laibao.ui.Chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.ChatRecord;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.ChatAdapter;
import com.talnoto.laibao.ui.adapter.MediaInChatAdapter;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.DataUtil;
import com.talnoto.laibao.util.rx.RxUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends ToolbarActivity {

    private static final String TAG = "ChatActivity";
    /**
     * Comes from the launching intent; its OGuid identifies the other side in every request and
     * filters incoming broadcasts.
     */
    Friend mFriend;

    /**
     * Passed to ChatAdapter at construction and filled by loadChatList, which appends both
     * directions' responses into it; it is cleared before each media switch.
     */
    List<ChatRecord> mChatRecordList;
    LinearLayoutManager mLinearLayoutManager;
    RecyclerView recyclerViewChat;
    ChatAdapter mChatAdapter;


    List<MediaEntity> mMediaEntityList;
    MediaInChatAdapter mMediaAdapter;
    RecyclerView mRecyclerViewMedia;
    EditText input;
    /**
     * Guid of the media entry currently shown, set by loadMediaList and by the media click
     * handler, and sent as oScenID by sendToService.
     */
    int mScenID;

    ChatRecord newReceiveChat;
    /**
     * Subscription of the current chat load, kept so that a media switch can dispose it before the
     * lists are cleared.
     */
    Disposable mChatLoad;


    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // The extra must hold a Friend, because the next line and every request dereference
        // mFriend without a null check.
        mFriend = getIntent().getParcelableExtra("const.extra.data");
        setTitle(mFriend.getNickname());

        // Must run before loadMediaList, because that method's handlers use the adapters created
        // in initView.
        initView();

        loadMediaList();
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CHAT_MESSAGE".equals(intent.getAction())) {
                newReceiveChat = intent.getParcelableExtra("const.extra.data");
                // Only records whose IAccID equals the friend's OGuid are shown here, so messages
                // from anyone else are dropped; a match is appended and the list scrolls to the
                // end.
                if (newReceiveChat != null && newReceiveChat.getIAccID() == mFriend.getOGuid()){
                    mChatAdapter.add(newReceiveChat);
                    recyclerViewChat.smoothScrollToPosition(mLinearLayoutManager.getItemCount());
                    newReceiveChat = null;
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("ACTION_CHAT_MESSAGE");
        // Paired with onPause so that broadcasts arrive only while the screen is in front; the
        // pair must stay balanced, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerReceiver(mBroadcastReceiver,filter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    private void initView() {
        FrameLayout frameLayout = findViewById(R.id.fragment_container);
        // The chat layout is inflated into the base class's fragment_container, so the
        // findViewById calls below work only after addView.
        View v = View.inflate(this, R.layout.activity_chat, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.addView(v, params);
        showToolbar();


        input = findViewById(R.id.ed_input);
        send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(input.getText().toString());
            }
        });


        mChatRecordList = new ArrayList<>();
        mChatAdapter = new ChatAdapter(this, mChatRecordList);
        mChatAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {
                sendAgain();
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder holder) {

            }
        });
        recyclerViewChat = findViewById(R.id.recyclerview_chat);
        mLinearLayoutManager = new LinearLayoutManager(this);
        recyclerViewChat.setLayoutManager(mLinearLayoutManager);
        recyclerViewChat.setAdapter(mChatAdapter);


        mMediaEntityList = new ArrayList<>();
        mMediaAdapter = new MediaInChatAdapter(ChatActivity.this,mMediaEntityList);
        mMediaAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {

                // Disposing first keeps a late response from the previous media from being
                // appended after the lists are cleared.
                if (mChatLoad != null) mChatLoad.dispose();
                mChatAdapter.clear();
                mChatRecordList.clear();

                // Indexes mMediaEntityList, which loadMediaList replaced with the same list it
                // passed to mMediaAdapter.reset, so the adapter position matches this list.
                mScenID = mMediaEntityList.get(holder.getAdapterPosition()).getGuid();
                loadChatList(mScenID);
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder holder) {
                Log.d(TAG, "onLongClick() called with: holder = [" + holder + "]");
            }
        });
        mRecyclerViewMedia = findViewById(R.id.recyclerview_media);
        // A horizontal strip of media entries above the chat.
        mRecyclerViewMedia.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        mRecyclerViewMedia.setAdapter(mMediaAdapter);
    }


    /**
     * Requests the friend's media by AccountID and parses the JSON into MediaEntity objects; a
     * non-empty result fills the strip and opens the first entry's chat.
     */
    void loadMediaList() {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("AccountID", mFriend.getOGuid());
        ServiceBuilder.getService().listMedias(args)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String response) throws Exception {
                        return shouldLoginAgain(response) ? null : response;
                    }
                })
                .map(new Function<String, List<MediaEntity>>() {
                    @Override
                    public List<MediaEntity> apply(String value) throws Exception {
                        // Assigned to the field so that the click handler and onNext index the
                        // same list the adapter shows.
                        mMediaEntityList = ((App) getApplication()).getGson().fromJson(value, new TypeToken<List<MediaEntity>>() {
                        }.getType());
                        return mMediaEntityList;
                    }
                })
                .compose(RxUtil.<List<MediaEntity>>ioToMain())
                .subscribe(new Observer<List<MediaEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(List<MediaEntity> value) {
                        // A null or empty list leaves both the strip and the chat empty, and no
                        // chat load starts.
                        if (value != null && !value.isEmpty()) {
                            mMediaAdapter.reset(mMediaEntityList);
                            //show first chat
                            mScenID = mMediaEntityList.get(0).getGuid();
                            loadChatList(mScenID);

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Loads the records of one media scene in both directions and shows them as one time-ordered
     * list.
     */
    void loadChatList(int scenID){
        showProgress(true);

        // The two maps mirror each other: "my" asks for messages from the logged-in user to the
        // friend, "other" swaps iAccID and oAccID to get the friend's messages, both within the
        // same scene.
        Map<String, Object> my = new HashMap<String, Object>();
        my.put("iAccID", UserManager.getInstance().getLoginEntity().getGuid());
        my.put("oAccID", mFriend.getOGuid());
        my.put("oScenID", scenID);

        Map<String, Object> other = new HashMap<String, Object>();
        other.put("iAccID", mFriend.getOGuid());
        other.put("oAccID", UserManager.getInstance().getLoginEntity().getGuid());
        other.put("oScenID", scenID);
        // merge emits each response as soon as it arrives, in either order, so the parsing step
        // below runs twice per load.
        Observable.merge(
                ServiceBuilder.getService().getChat(my),
                ServiceBuilder.getService().getChat(other))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String response) throws Exception {
                        return shouldLoginAgain(response) ? null : response;
                    }
                })
                .map(new Function<String, List<ChatRecord>>() {
                    @Override
                    public List<ChatRecord> apply(String value) throws Exception {

                        List<ChatRecord> chatRecords = ((App) getApplication()).getGson().fromJson(value, new TypeToken<List<ChatRecord>>() {
                        }.getType());
                        // Each response is appended to the shared list and the whole list is
                        // re-sorted. For example, my = [t10, t30] and other = [t20] first give
                        // [t10, t30], then [t10, t20, t30].
                        mChatRecordList.addAll(chatRecords);
                        Collections.sort(mChatRecordList, new Comparator<ChatRecord>() {
                            @Override
                            public int compare(ChatRecord o1, ChatRecord o2) {
                                // If a creation time cannot be parsed, the comparator returns 0
                                // and treats the pair as equal.
                                int i=0;
                                try {
                                    i = Long.compare(DataUtil.getlong(o1.getCreatetime()), DataUtil.getlong(o2.getCreatetime()));
                                } catch (ParseException e) {
                                    Log.e(TAG, "compare: ", e);
                                }
                                return i;
                            }
                        });
                        return mChatRecordList;
                    }
                })
                .compose(RxUtil.<List<ChatRecord>>ioToMain())
                .subscribe(new Observer<List<ChatRecord>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                        // Stored so that a later media tap can cancel this load.
                        mChatLoad = d;
                    }

                    @Override
                    public void onNext(List<ChatRecord> value) {

                        if (value != null) {
                            // Both calls of onNext pass the same accumulated list, so the second
                            // call redraws with both sides interleaved.
                            mChatAdapter.reset(value);

                            int position = mChatAdapter.getItemCount();
                            mLinearLayoutManager.smoothScrollToPosition(recyclerViewChat,null,position);

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        // Progress is hidden on both completion and error, so a failed request
                        // does not leave the spinner showing.
                        showProgress(false);
                    }

                    @Override
                    public void onComplete() {
                        showProgress(false);
                    }
                });
    }

    View send;

    private void sendAgain() {
    }

    /**
     * Empty text is ignored; otherwise the input is cleared and a local record carrying only the
     * text and the user's own guid is appended before the post.
     */
    private void sendMessage(String text) {
        if (TextUtils.isEmpty(text)) return;
        input.setText("");
        //show
        ChatRecord record = new ChatRecord();
        record.setData(text);
        record.setIAccID(UserManager.getInstance().getLoginEntity().getGuid());
        mChatAdapter.add(record);
        recyclerViewChat.smoothScrollToPosition(mChatAdapter.getItemCount());


        //send data
        sendToService(text);


    }

    /**
     * Posts the text from the logged-in user to the friend, with iScenID fixed at 0 and oScenID
     * set to the selected media entry.
     */
    private void sendToService(final String text) {

        Map<String, Object> args = new HashMap<>();
        args.put("iAccID", UserManager.getInstance().getLoginEntity().getGuid());
        args.put("iScenID", 0);
        args.put("oAccID", mFriend.getOGuid());
        args.put("oScenID", mScenID);
        args.put("data", text);
        ServiceBuilder.getService().sendMessage(args).
                compose(RxUtil.<String>ioToMain())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String value) {
                        if (TextUtils.isDigitsOnly(value) && Integer.valueOf(value) == 0) {
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
