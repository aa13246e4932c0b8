/*
 * Shows the businesses for a set of ids passed in the const.extra.data int array and opens
 * BusinessDetailActivity for the one the user taps. The list is fetched again on every onResume,
 * parsed with the app's Gson into mBusinessList and given to the adapter. A tap passes the
 * business's guid as const.extra.int, which the detail screen reads as the scene id for its goods
 * request.
 */
package com.talnoto.laibao.ui.goods;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.Business;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.BusinessAdapter;
import com.talnoto.laibao.ui.adapter.LineDecoration;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.rx.RxUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExchangeListActivity extends ToolbarActivity {
    private static final String TAG = "ExchangeListActivity";
    BusinessAdapter mAdapter;
    /**
     * Null until the first successful load; taps read rows from it by adapter position.
     */
    List<Business> mBusinessList;
    RecyclerView mRecyclerView;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        //显示内容View
        ((FrameLayout) findViewById(R.id.fragment_container)).addView(View.inflate(this, R.layout.recyclerview, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new LineDecoration(this, LinearLayout.VERTICAL));
        // The adapter starts empty and is filled by reset in loadData.
        mAdapter = new BusinessAdapter(this, new ArrayList<Business>());
        mAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {
                // Maps the tapped row to its business guid, which the detail screen uses as its
                // scene id.
                goToRealExchange(mBusinessList.get(holder.getAdapterPosition()).getGuid());
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder holder) {

            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the extra, ids is null, and Arrays.toString turns that into the text null, which
        // is then sent.
        int[] ids = getIntent().getIntArrayExtra("const.extra.data");
        loadData(ids);
    }

    private void goToRealExchange(int guid) {
        Intent i = new Intent(this, BusinessDetailActivity.class);
        i.putExtra("const.extra.int", guid);
        startActivity(i);
    }


    private void loadData(int[] ids) {
        // id 列表去掉空白，形如 [1,2,3]
        String idList = Arrays.toString(ids)
                .replaceAll("\\s", "");
        ServiceBuilder.getService().getBusinessList(idList)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String value) {
                        // On a re-login reply the previous list stays on screen.
                        if (shouldLoginAgain(value))
                            return;
                        Log.e(TAG, "onNext: " + value);
                        mBusinessList = ((App) getApplication()).getGson().fromJson(value, new TypeToken<List<Business>>() {
                        }.getType());
                        mAdapter.reset(mBusinessList);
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
