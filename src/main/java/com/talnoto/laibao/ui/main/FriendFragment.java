/*
 * Shows the logged-in user's friends in a searchable, pull-to-refresh list and opens a chat with
 * the friend tapped. loadData asks the service for the relation list, parses the JSON into Friend
 * objects, drops repeated OGuid values and entries whose OGuid equals their IGuid, and appends
 * each result to mList; the adapter is only reset to mList once the stream completes. Search text
 * filters mList by nickname into the reused searchList, which the adapter then shows. isRefresh
 * keeps a swipe from starting a second load while one is running, and mLoadDisposable lets a new
 * load cancel the previous one.
 */
package com.talnoto.laibao.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.base.BaseFragment;
import com.talnoto.laibao.entity.ChatRecord;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.Chat.ChatActivity;
import com.talnoto.laibao.ui.adapter.FriendAdapter;
import com.talnoto.laibao.ui.adapter.LineDecoration;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.rx.RxUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendFragment extends BaseFragment{

    private static final String TAG = "FriendFragment";
    private RecyclerView mRecyclerView;
    SwipeRefreshLayout mRefreshLayout;

    private SearchView mSearchView;

    private FriendAdapter adapter;
    /**
     * Full list from the last load. It is the source for searching and the list that adapter
     * positions index when a tap opens a chat.
     */
    private List<Friend> mList;
    /**
     * Holds the current search matches. The same instance is filled on every query and is emptied
     * when the search view closes.
     */
    List<Friend> searchList;
    /**
     * Subscription of the latest load, kept so the next loadData can dispose it before starting
     * again.
     */
    Disposable mLoadDisposable;

    /**
     * Passes on only ACTION_CHAT_MESSAGE broadcasts whose "const.extra.data" extra is a
     * ChatRecord.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CHAT_MESSAGE".equals(intent.getAction())) {
                if (intent.getParcelableExtra("const.extra.data") instanceof ChatRecord) {
                    showRedPoint(intent.getParcelableExtra("const.extra.data"));
                }
            }
        }
    };

    private void showRedPoint(Parcelable parcelableExtra) {
    }


    public static FriendFragment newInstance() {
        Bundle args = new Bundle();
        FriendFragment fragment = new FriendFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_friend;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mList = new ArrayList<>();
        searchList = new ArrayList<>();
        adapter = new FriendAdapter(getActivity(), mList);
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {
                // A count that differs from mList means the adapter is showing search results,
                // whose positions don't line up with mList. In that case a tap restores the full
                // list instead of opening a chat. For example, with 10 friends and 3 matches
                // shown, the tap brings back all 10.
                if (FriendFragment.this.mList.size() != adapter.getItemCount()) {
                    FriendFragment.this.adapter.reset(FriendFragment.this.mList);
                } else {
                    gotoChat(holder.getAdapterPosition());
                }
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder holder) {

            }
        });

        mSearchView = getView().findViewById(R.id.search_bar);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to the SearchView's default handling, since
                // filtering already happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, so the list follows the text as it is typed.
                actualQuery(newText);
                return true;
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                resetView();
                // Returning false lets the SearchView run its default close, which clears and
                // collapses it.
                return false;
            }
        });

        mRecyclerView = getView().findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new LineDecoration(getActivity(), LinearLayout.VERTICAL));
        mRefreshLayout = getView().findViewById(R.id.swipelayout);
        mRefreshLayout.setColorSchemeColors(Color.RED);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSearchView.clearFocus();
                // While a load started by a swipe is running, a further swipe only clears the
                // search focus.
                if (!isRefresh) {
                    isRefresh = true;
                    // Cleared first because the load's onNext appends to mList and does not
                    // replace it.
                    FriendFragment.this.mList.clear();
                    loadData();
                }
            }
        });
        // This first load leaves isRefresh false, so a swipe during it still starts a reload,
        // which disposes this one.
        loadData();
    }

    /**
     * The position indexes mList, so this is only reached when the adapter shows mList (see the
     * click check). The Friend is sent under the same extra key the chat broadcast uses for its
     * ChatRecord.
     */
    private void gotoChat(int adapterPosition) {
        final Intent i = new Intent(getActivity(), ChatActivity.class);
        i.putExtra("const.extra.data", mList.get(adapterPosition));
        startActivity(i);
    }

    /**
     * True from a swipe-triggered reload until that load completes or fails. onResume also clears
     * it.
     */
    boolean isRefresh;
    @Override
    public void onResume() {
        super.onResume();
        this.isRefresh = false;

    }

    @Override
    public void onPause() {
        // Drops focus from the search field before the fragment pauses.
        mSearchView.clearFocus();
        super.onPause();
    }

    /**
     * Empties the match buffer and shows the full list again.
     */
    private void resetView() {
        searchList.clear();
        adapter.reset(mList);
    }

    private void actualQuery(String query) {
        Observable.just(query)
                .compose(RxUtil.<String>ioToMain())
                .map(new Function<String, List<Friend>>() {
                    @Override
                    public List<Friend> apply(@NonNull String keyword) throws Exception {
                        // Runs on the main thread, where mList is filled and the adapter reads
                        // searchList. searchList is reused and the same instance is returned each
                        // time. The match is case-sensitive. An empty keyword matches every friend
                        // with a non-empty nickname, and friends without a nickname never match.
                        searchList.clear();
                        for (Friend friend : mList) {
                            if (!TextUtils.isEmpty(friend.getNickname()) && friend.getNickname().contains(keyword)) {
                                searchList.add(friend);
                            }
                        }
                        return searchList;
                    }
                })
                .subscribe(new Observer<List<Friend>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<Friend> value) {
                        // value is the searchList instance itself, so the adapter shows that
                        // buffer until the next query or close.
                        adapter.reset(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "actualQuery onError: ", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void loadData() {
        // Cancels any load still running, so two streams never append into mList at once.
        if (mLoadDisposable != null) mLoadDisposable.dispose();
        Map<String, Object> args = new HashMap<>();
        args.put("sname", "user/friend");
        // The service request is keyed by the logged-in account's guid.
        args.put("iGuid", UserManager.getInstance().getLoginEntity().getGuid());
        ServiceBuilder.getService().getRelateList(args)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(@NonNull String response) throws Exception {
                        // When shouldLoginAgain reports the response needs a new login, null is
                        // returned. RxJava 2 does not accept null from map, so the stream ends in
                        // onError.
                        if (((BaseActivity) getActivity()).shouldLoginAgain(response)) {
                            return null;
                        }
                        return response;
                    }
                })
                .flatMap(new Function<String, ObservableSource<Friend>>() {
                    @Override
                    public ObservableSource<Friend> apply(@NonNull String value) throws Exception {
                        // The anonymous TypeToken subclass keeps the generic List<Friend> type, so
                        // Gson builds Friend objects and not plain maps.
                        Type listType = new TypeToken<List<Friend>>() {
                        }.getType();
                        List<Friend> list = App.get().getGson().fromJson(value, listType);
                        return Observable.fromIterable(list);
                    }
                })
                .distinct(new Function<Friend, Integer>() {
                    @Override
                    public Integer apply(@NonNull Friend friend) throws Exception {
                        return friend.getOGuid();
                    }
                })
                .filter(new Predicate<Friend>() {
                    @Override
                    public boolean test(@NonNull Friend friend) throws Exception {
                        // Drops entries whose OGuid equals their IGuid. An entry with OGuid 3 and
                        // IGuid 3 is removed.
                        return friend.getOGuid() != friend.getIGuid();
                    }
                })
                .compose(RxUtil.<Friend>ioToMain())
                .subscribe(new Observer<Friend>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is handed to addDisposable and is also kept in
                        // mLoadDisposable so the next loadData can cancel it.
                        addDisposable(d);
                        mLoadDisposable = d;
                    }

                    @Override
                    public void onNext(Friend value) {
                        Log.e(TAG, "loadData onNext: "+ value);
                        // Appends without telling the adapter, so new rows appear only when
                        // onComplete resets it.
                        mList.add(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "loadData onError: ", e);
                        // Failure ends the refresh state and the spinner in the same way as
                        // completion, leaves mList as far as it was filled, and shows a short
                        // toast.
                        isRefresh = false;
                        mRefreshLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        isRefresh = false;
                        mRefreshLayout.setRefreshing(false);
                        // Points the adapter at mList once the whole list has arrived, which also
                        // replaces any search results being shown.
                        adapter.reset(mList);
                    }
                });
    }
}
