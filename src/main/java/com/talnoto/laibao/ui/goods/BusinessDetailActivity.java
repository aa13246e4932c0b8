/*
 * Lists the goods of one scene for the logged-in user and lets them ask to exchange for it. The
 * scene id comes from the const.extra.int intent extra, and the goods are fetched again on every
 * onResume. Until a load succeeds, the OK button only asks the user to wait. After that it starts
 * goToExchange, which sends the request for the scene of the first listed item and reports the
 * server's reply in a toast. A progress dialog covers each request and is closed in onNext or
 * onError.
 */
package com.talnoto.laibao.ui.goods;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.GoodsAdapter;
import com.talnoto.laibao.ui.adapter.LineDecoration;
import com.talnoto.laibao.ui.adapter.LinerlayoutDecoration;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.JSONutil;
import com.talnoto.laibao.util.ProgressDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessDetailActivity extends ToolbarActivity {
    private static final String TAG = "BusinessDetailActivity";
    GoodsAdapter mAdapter;
    RecyclerView mRecyclerView;
    View ok;
    /**
     * Replaced by each successful load; goToExchange reads its first entry.
     */
    private List<GoodsEntity> mGoodsList;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        //显示内容View
        ((FrameLayout) findViewById(R.id.fragment_container)).addView(View.inflate(this, R.layout.business_detail, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        ok = findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Placeholder action while no goods reply has arrived; loadData replaces it.
                Toast.makeText(BusinessDetailActivity.this, "请等下载完成", Toast.LENGTH_SHORT).show();
            }
        });

        mGoodsList = new ArrayList<>();
        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new GoodsAdapter(this, mGoodsList);
        mRecyclerView.addItemDecoration(new LineDecoration(this, LinearLayout.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new LinerlayoutDecoration(8));
        mAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder holder) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 0 when the extra is missing; ExchangeListActivity fills it with the guid of the business
        // the user chose.
        int guid = getIntent().getIntExtra("const.extra.int", 0);
        // Because this runs on every resume, coming back to the screen fetches the goods again and
        // shows the progress dialog again.
        loadData(guid);
    }

    private void loadData(int guid) {

        ProgressDialog.show(this);
        Map<String, Object> args = new HashMap<>();
        args.put("AccountID", "" + UserManager.getInstance().getLoginEntity().getGuid());
        args.put("status", "2");
        args.put("ScenesID", guid);
        ServiceBuilder.getService().getListGoods(args)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String value) {
                        ProgressDialog.dismiss();
                        // On a re-login reply the goods list and the OK button keep their previous
                        // state.
                        if (shouldLoginAgain(value))
                            return;
                        mGoodsList = JSONutil.getGoods(value);
                        mAdapter.reset(mGoodsList);

                        // The listener is swapped in even when the list is empty. goToExchange
                        // reads the first entry's scene id, so with no goods entry it only says so.
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goToExchange();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        ProgressDialog.dismiss();
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void goToExchange() {
        if (mGoodsList.isEmpty()) {
            Toast.makeText(this, "没有可兑换的宝物", Toast.LENGTH_SHORT).show();
            return;
        }
        ProgressDialog.show(this);
        Map<String, Object> args = new HashMap<>();
        // The user's guid is sent as text, while oGuid takes the scene id of the first listed
        // item.
        args.put("iGuid", UserManager.getInstance().getLoginEntity().getGuid() + "");
        args.put("oGuid", mGoodsList.get(0).getScenesID());
        args.put("sname", "user/exchange");
        ServiceBuilder.getService().tryConnect(args)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String value) {
                        ProgressDialog.dismiss();
                        if (shouldLoginAgain(value))
                            return;
                        // A numeric reply of 0 means the request failed and shows a toast, any
                        // other numeric reply shows nothing, and a non-numeric reply is shown as
                        // it is. Example: "0" shows the failure message, "12" shows nothing.
                        if (TextUtils.isDigitsOnly(value)) {
                            if (value.equals("0")) {
                                Toast.makeText(BusinessDetailActivity.this, "申请失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(BusinessDetailActivity.this, value, Toast.LENGTH_SHORT).show();
                        }
                        // Every reply that passes the re-login check is also logged.
                        Log.e(TAG, "onNext: " + value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ProgressDialog.dismiss();
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


}
