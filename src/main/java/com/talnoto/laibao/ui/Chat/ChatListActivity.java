/*
 * Lists the logged-in user's friends so that one can be picked for a chat about a media item
 * passed in the intent. afterCreate builds the views and starts getFriendList, and a
 * pull-to-refresh runs it again. Each run empties mUserList, refills it from the parsed reply with
 * one entry per iGuid, and then tells the adapter to redraw. Tapping a row, or the separate all
 * view, goes through gotoChat, which opens ChatFromMediaActivity with the chosen friend and the
 * media guid.
 */
package com.talnoto.laibao.ui.Chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.FriendOnMediaAdapter;
import com.talnoto.laibao.ui.adapter.LineDecoration;
import com.talnoto.laibao.ui.listener.ViewClickListener;
import com.talnoto.laibao.util.rx.RxUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatListActivity extends ToolbarActivity {

    private static final String TAG = "ChatListActivity";
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    SearchView mSearchView;

    List<Friend> mUserList;
    View all;
    FriendOnMediaAdapter mChatUserAdapter;
    MediaEntity mMediaEntity;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout fragmentContainer = findViewById(R.id.fragment_container);
        View view = View.inflate(this, R.layout.activity_chat_list, null);
        fragmentContainer.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        showToolbar();

        mSwipeRefreshLayout = findViewById(R.id.swipelayout);
        mSwipeRefreshLayout.setColorSchemeColors(Color.RED);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFriendList();
            }
        });
        // The spinner is turned on by hand because the first load below starts without a pull; it
        // stays on until onComplete or onError turns it off.
        mSwipeRefreshLayout.setRefreshing(true);

        // This is the media item whose guid every chat opened from here carries; it is read once
        // and kept for gotoChat.
        mMediaEntity = getIntent().getParcelableExtra("const.extra.data");

        mRecyclerView = findViewById(R.id.recyclerview);
        mSearchView = findViewById(R.id.search);
        all = findViewById(R.id.all);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a null Friend as the extra, so the chat screen shows the media's notes with
                // every friend.
                gotoChat(null);
            }
        });
        mUserList = new ArrayList<>();
        // The adapter is given mUserList here. Later loads change this same list object in place
        // rather than handing over a new one, and then ask the adapter to redraw.
        mChatUserAdapter = new FriendOnMediaAdapter(this,mUserList);
        mChatUserAdapter.setViewClickListener(new ViewClickListener() {
            @Override
            public void onClick(View view, RecyclerView.ViewHolder holder) {
                // Every row stands for one mUserList entry with no header rows, so the holder's
                // adapter position is the list index.
                gotoChat(mUserList.get(holder.getAdapterPosition()));
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mChatUserAdapter);
        mRecyclerView.addItemDecoration(new LineDecoration(this,  LinearLayout.VERTICAL));
        getFriendList();
    }

    //登录用户的好友列表, 按iGuid去重
    private void getFriendList(){
        Map<String, Object> params = new HashMap<>();
        // The request asks for the user/friend relation of the logged-in account's guid.
        params.put("sname", "user/friend");
        params.put("oGuid", UserManager.getInstance().getLoginEntity().getGuid());
        ServiceBuilder.getService().getRelateList(params)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String data) throws Exception {
                        if (shouldLoginAgain(data)) {
                            return null;
                        }
                        return data;
                    }
                })
                .compose(RxUtil.<String>ioToMain())
                .flatMap(new Function<String, ObservableSource<Friend>>() {
                    @Override
                    public ObservableSource<Friend> apply(String s) throws Exception {
                        // Clearing happens here, only after a reply has arrived, so until then the
                        // screen keeps showing the previous friends.
                        mUserList.clear();
                        List<Friend> chatUserList  =  App.get().getGson().fromJson(s, new TypeToken<List<Friend>>() {
                        }.getType());
                        return Observable.fromIterable(chatUserList);
                    }
                })
                .distinct(new Function<Friend, Integer>() {
                    @Override
                    public Integer apply(Friend friend) throws Exception {
                        return friend.getIGuid();
                    }
                })
                .subscribe(new Observer<Friend>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Friend chatUser) {
                        Log.e(TAG, "onNext: " + chatUser);
                        // Entries are only appended here; the adapter is not told until the whole
                        // reply has been emitted.
                        mUserList.add(chatUser);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        Toast.makeText(ChatListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                        // On failure the list may already be cleared, so the adapter shows what it holds.
                        mChatUserAdapter.notifyDataSetChanged();
                        mSwipeRefreshLayout.setRefreshing(false);

                    }

                    @Override
                    public void onComplete() {
                        // One full redraw happens after all friends are in, and then the spinner
                        // stops.
                        mChatUserAdapter.notifyDataSetChanged();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void gotoChat(Friend chatUser){
        // A null chatUser is passed on as it is. The int extra carries the media guid, and the
        // bool extra is always true from this screen.
        Intent intent = new Intent(this, ChatFromMediaActivity.class);
        intent.putExtra("const.extra.data", chatUser);
        intent.putExtra("const.extra.int", mMediaEntity.getGuid());
        intent.putExtra("const.extra.bool", true);
        startActivity(intent);
    }
}
