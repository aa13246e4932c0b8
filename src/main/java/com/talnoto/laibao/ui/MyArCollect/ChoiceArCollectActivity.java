/*
 * Lets the user pick one entry from the AR collection, shown as a three-column grid, to place at a
 * map location passed in the intent. afterCreate sets up the grid and calls fetchList, which
 * parses the product list reply, stores it in mArCollectList and ArCollectManager, and resets the
 * adapter. A tap then opens AddGoodActivity in MAP mode with the location and the chosen entry.
 */
package com.talnoto.laibao.ui.MyArCollect;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.ArCollect;
import com.talnoto.laibao.manager.ActivityQueueManager;
import com.talnoto.laibao.manager.ArCollectManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.GridDecoration;
import com.talnoto.laibao.ui.adapter.ProductAdapter;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.ui.putGood.AddGoodActivity;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ChoiceArCollectActivity extends ToolbarActivity {


    LatLng location;
    RecyclerView mRecyclerView;
    List<ArCollect> mArCollectList;
    ProductAdapter mProductAdapter;

    View progress;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout fragmentContainer = findViewById(R.id.fragment_container);
        View view = View.inflate(this, R.layout.recyclerview, null);
        fragmentContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();

        // The location is only passed on to AddGoodActivity; this screen does not use it itself.
        location = getIntent().getParcelableExtra("const.extra.data.location");

        mRecyclerView = findViewById(R.id.recyclerview);
        progress = findViewById(R.id.progress);

        // The adapter starts with an empty list, and mArCollectList stays null until the first
        // reply is parsed.
        mProductAdapter = new ProductAdapter(this, new ArrayList<ArCollect>());
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mRecyclerView.setAdapter(mProductAdapter);
        mRecyclerView.addItemDecoration(new GridDecoration(8, 3));
        // It is fine to call this before the click listener is set. Replies are delivered on the
        // main thread, so none can arrive before afterCreate has returned.
        fetchList();
        mProductAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder viewHolder) {
                // Rows map one-to-one to mArCollectList entries, so the adapter position is the
                // list index.
                final int index = viewHolder.getAdapterPosition();
                // This screen is recorded in ActivityQueueManager before the next one starts, and
                // it is not finished here.
                ActivityQueueManager.getInstance().push(ChoiceArCollectActivity.this);
                Intent intent = new Intent(ChoiceArCollectActivity.this, AddGoodActivity.class);
                intent.putExtra("const.extra.data.location", location);
                intent.putExtra("const.extra.type", AddGoodActivity.MAP);
                intent.putExtra("const.extra.data", mArCollectList.get(index));
                startActivity(intent);
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder viewHolder) {

            }
        });
    }

    private void fetchList() {
        ServiceBuilder.getService().getListProduct()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String s) {
                        // When a new login is needed, the reply is dropped and the grid keeps its
                        // contents.
                        if (shouldLoginAgain(s)) {
                            return;
                        }
                        List<ArCollect> list = null;
                        try {
                            list = ((App) getApplication()).getGson().fromJson(s, new TypeToken<List<ArCollect>>() {
                            }.getType());
                        } catch (Exception e) {
                            // On a parse failure the raw response is shown as a toast.
                            Toast.makeText(ChoiceArCollectActivity.this, s, Toast.LENGTH_SHORT).show();
                        }
                        // A reply that is no list (a parse failure or an empty body) keeps the
                        // list shown.
                        if (list == null) {
                            return;
                        }
                        mArCollectList = list;

                        // ArCollectManager and the adapter are given the same list object that the
                        // click handler indexes into.
                        ArCollectManager.getInstance().setList(mArCollectList);
                        mProductAdapter.reset(mArCollectList);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error only shows a toast; the grid and mArCollectList are left
                        // as they were.
                        Toast.makeText(ChoiceArCollectActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
