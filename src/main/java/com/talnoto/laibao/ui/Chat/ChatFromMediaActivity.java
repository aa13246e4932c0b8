/*
 * Shows the notes on one media scene, optionally narrowed to one friend; the scene id, the friend
 * and a side flag come from intent extras. The chat is fetched again on every onResume and
 * replaces the adapter's contents. A broadcast receiver that is live between onResume and onPause
 * appends incoming records whose scene matches. Sending needs a friend, and the account it targets
 * is chosen by isMySideTalk in the same way as for loading. onPause also hides the soft keyboard.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.ChatRecord;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.ChatAdapter;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.rx.RxUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFromMediaActivity extends ToolbarActivity {

    private static final String TAG = "ChatActivity";
    Friend mFriend;

    List<ChatRecord> mChatRecordList;
    LinearLayoutManager mLinearLayoutManager;
    RecyclerView recyclerViewChat;
    ChatAdapter mChatAdapter;


    int mScenID;
    /**
     * Chooses which of the friend's ids is sent as oAccID: IGuid when true, OGuid otherwise, both
     * when loading and when sending.
     */
    boolean isMySideTalk;

    EditText input;
    ChatRecord newReceiveChat;


    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        mFriend = getIntent().getParcelableExtra("const.extra.data");
        // Defaults to -1 when the launching intent carries no scene id.
        mScenID = getIntent().getIntExtra("const.extra.int",-1);
        isMySideTalk = getIntent().getBooleanExtra("const.extra.bool",false);
        initView();
        // Without a friend, the title falls back to a fixed string and the screen lists every note
        // on the media.
        setTitle(mFriend == null ? "全部对话" : mFriend.getNickname());
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CHAT_MESSAGE".equals(intent.getAction())) {
                newReceiveChat = intent.getParcelableExtra("const.extra.data");
                // Filters by scene rather than by sender, so any incoming message for this media
                // is shown, whoever sent it.
                if (newReceiveChat != null && newReceiveChat.getScenID() == mScenID){
                    mChatAdapter.add(newReceiveChat);
                    recyclerViewChat.smoothScrollToPosition(mLinearLayoutManager.getItemCount());
                    newReceiveChat = null;
                }
            }
        }
    };

    private void initView() {
        FrameLayout frameLayout = findViewById(R.id.fragment_container);
        // Inflated into the base class container; the views looked up below exist only after
        // addView.
        View v = View.inflate(this, R.layout.activity_chat_media, null);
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

    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("ACTION_CHAT_MESSAGE");
        registerReceiver(mBroadcastReceiver,filter);
        // Reloading on each resume refetches the chat on return to this screen; because onNext
        // resets rather than appends, repeated loads do not duplicate rows.
        loadChatList(mScenID);
    }

    @Override
    protected void onPause() {

        unregisterReceiver(mBroadcastReceiver);

        // Hides the soft keyboard from whichever view has focus, so it does not stay open after
        // leaving the screen.
        View focus = this.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(
                            focus.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.onPause();
    }

    void loadChatList(int scenID) {
        showProgress(true);

        Map<String, Object> my = new HashMap<String, Object>();
        my.put("ScenID", scenID);
        // Without a friend (ChatListActivity's "all") every note on the media is listed.
        if (mFriend != null)
            my.put("oAccID", isMySideTalk ? mFriend.getIGuid() : mFriend.getOGuid());

        ServiceBuilder.getService().getChat(my)
                .map(new Function<String, List<ChatRecord>>() {
                    @Override
                    public List<ChatRecord> apply(String response) throws Exception {
                        // A response that triggers a new login maps to null, and any other
                        // response is parsed as a JSON list of ChatRecord.
                        return shouldLoginAgain(response) ? null :
                        ((App) getApplication()).getGson().fromJson(response, new TypeToken<List<ChatRecord>>() {
                        }.getType());
                    }
                })
                .compose(RxUtil.<List<ChatRecord>>ioToMain())
                .subscribe(new Observer<List<ChatRecord>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(List<ChatRecord> value) {

                        if (value != null) {
                            // Made visible only after data arrives, and then jumps without
                            // animation to the last row.
                            recyclerViewChat.setVisibility(View.VISIBLE);
                            mChatAdapter.reset(value);
                            recyclerViewChat.scrollToPosition(mChatAdapter.getItemCount()-1);

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        showProgress(false);
                    }

                    @Override
                    public void onComplete() {

                        showProgress(false);
                        Log.d(TAG, "onComplete() called" + mChatAdapter.getItemCount());
                    }
                });
    }

    View send;

    private void sendAgain() {
    }

    private void sendMessage(String text) {
        // Sending is disabled without a friend, because sendToService needs an account to put in
        // oAccID.
        if (TextUtils.isEmpty(text) || mFriend == null) return;
        input.setText("");
        //show
        ChatRecord record = new ChatRecord();
        record.setData(text);
        record.setIAccID(UserManager.getInstance().getLoginEntity().getGuid());
        mChatAdapter.add(record);
        // The local record is shown at once, before the server replies.
        recyclerViewChat.smoothScrollToPosition(mChatAdapter.getItemCount());


        //send data
        sendToService(text);


    }

    private void sendToService(final String text) {

        Map<String, Object> args = new HashMap<>();
        args.put("data", text);
        // The scene id from the intent links the message to this media.
        args.put("ScenID", mScenID);

        if (isMySideTalk)
            args.put("oAccID", mFriend.getIGuid());
        else
            args.put("oAccID", mFriend.getOGuid());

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
