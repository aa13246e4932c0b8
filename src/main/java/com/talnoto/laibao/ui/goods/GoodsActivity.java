package com.talnoto.laibao.ui.goods;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.GoodsAdapter;
import com.talnoto.laibao.ui.adapter.LinerlayoutDecoration;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.JSONutil;
import com.talnoto.laibao.util.rx.RxUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the current account's goods with status "1". A long press deletes an item after
 * confirmation.
 */
public class GoodsActivity extends ToolbarActivity {
    private static final String TAG = "GoodsActivity";

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout frameLayout = findViewById(R.id.fragment_container);
        // The list layout is added to fragment_container here. This must run before
        // findViewById(R.id.recyclerview) below, or that lookup finds nothing.
        frameLayout.addView(View.inflate(this, R.layout.recyclerview, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        setTitle("我的宝物");

        // Starts empty so the adapter has a list to show until initData delivers one.
        mGoodsList=new ArrayList<>();
        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mGoodAdapter = new GoodsAdapter(this, mGoodsList);
        mRecyclerView.addItemDecoration(new LinerlayoutDecoration(5));
        mGoodAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {

            }

            @Override
            public void onLongClick(final RecyclerView.ViewHolder holder) {
                showMenu(holder);
            }
        });
        mRecyclerView.setAdapter(mGoodAdapter);
        mRecyclerView.addItemDecoration(new LinerlayoutDecoration(8));

        initData();
    }

    private void showMenu(final RecyclerView.ViewHolder holder) {

        // The goods is taken once, when the menu opens. On confirm, it gives both the message and
        // the guid to delete, even if a reload has replaced mGoodsList meanwhile.
        final int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) return;
        final GoodsEntity goods = mGoodsList.get(adapterPosition);
        new AlertDialog.Builder(this)
                .setMessage("删除" + goods.getSname())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ServiceBuilder.getService().deleteGood(goods.getGuid() + "")
                                .compose(RxUtil.<String>ioToMain())
                                .subscribe(new Observer<String>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        addDisposable(d);
                                    }

                                    @Override
                                    public void onNext(String value) {
                                        // If shouldLoginAgain returns true for the body, nothing
                                        // else happens: no reload and no toast.
                                        if (shouldLoginAgain(value))
                                            return;
                                        // Only the exact body "true" triggers a reload. The raw
                                        // body is shown in a toast either way.
                                        if (value.equals("true")) {
                                            initData();
                                        }
                                        Toast.makeText(GoodsActivity.this, value, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Toast.makeText(GoodsActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }

    void initData() {
        Map<String, Object> args = new HashMap<>();
        // Requires a logged-in user. The guid is sent as a string, and status "1" narrows the
        // query.
        args.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid() + "");
        args.put("status", "1");
        ServiceBuilder.getService().getListGoods(args)
                .map(new Function<String, List<GoodsEntity>>() {
                    @Override
                    public List<GoodsEntity> apply(String value) throws Exception {
                        if (shouldLoginAgain(value))
                            return null;
                        return JSONutil.getGoods(value);
                    }
                })
                .compose(RxUtil.<List<GoodsEntity>>ioToMain())
                .subscribe(new Observer<List<GoodsEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(List<GoodsEntity> value) {
                        // Keeps mGoodsList pointing at the list the adapter shows, because
                        // showMenu indexes it by adapter position.
                        mGoodsList = value;
                        mGoodAdapter.reset(mGoodsList);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(GoodsActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    RecyclerView mRecyclerView;
    private GoodsAdapter mGoodAdapter;
    private List<GoodsEntity> mGoodsList;
}
