package com.talnoto.laibao.ui.goods;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.base.BaseFragment;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.GoodsAdapter;
import com.talnoto.laibao.ui.adapter.LinerlayoutDecoration;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.JSONutil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of the current account's goods. The type passed to newInstance selects the query, and a
 * long press offers delete.
 */
public class MyGoodsFragment extends BaseFragment {
    RecyclerView recyclerView;
    private static final String TAG = "MyGoodsFragment";
    int type;

    /**
     * The type is stored under the TAG key, and afterCreate reads it back from the arguments.
     * Create instances only through this method.
     */
    public static MyGoodsFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(TAG, type);
        MyGoodsFragment fragment = new MyGoodsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.goods_fragment;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        type = getArguments().getInt(TAG);
        mGoodsList = new ArrayList<>();
        recyclerView = getView().findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mGoodAdapter = new GoodsAdapter(getActivity(), mGoodsList);
        recyclerView.addItemDecoration(new LinerlayoutDecoration(5));
        mGoodAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {

            }

            @Override
            public void onLongClick(final RecyclerView.ViewHolder holder) {
                showMenu(holder);
            }
        });
        recyclerView.setAdapter(mGoodAdapter);
        recyclerView.addItemDecoration(new LinerlayoutDecoration(8));
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check and setUserVisibleHint together load data only when the page is both visible
        // and resumed. Inside a ViewPager the visibility hint can arrive before resume, and this
        // branch handles that case.
        if (getUserVisibleHint()) {
            initData(type);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Handles the page becoming visible while it is already resumed, such as when swiping to
        // it.
        if (isVisibleToUser && isResumed()) {
            initData(type);
        }
    }

    private void showMenu(final RecyclerView.ViewHolder holder) {

        // One goods, taken when the dialog opens, serves both the dialog text and, on confirm, the
        // guid passed to deleteGood, even if a reload replaces the list meanwhile.
        final int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) return;
        final GoodsEntity goods = mGoodsList.get(adapterPosition);
        new AlertDialog.Builder(getActivity())
                .setMessage("删除" + goods.getSname())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ServiceBuilder.getService().deleteGood(goods.getGuid() + "")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<String>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        addDisposable(d);
                                    }

                                    @Override
                                    public void onNext(String value) {
                                        // The host activity must be a BaseActivity, or this cast
                                        // throws.
                                        if (((BaseActivity) getActivity()).shouldLoginAgain(value))
                                            return;
                                        // Only the exact body "true" reloads the page. The raw
                                        // body is toasted either way.
                                        if (value.equals("true")) {
                                            initData(type);
                                        }
                                        Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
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

    void initData(final int type) {
        Map<String, Object> args = new HashMap<>();
        // Type 1 sends only AccountID. Type 2 also sends status "1". Any other type sends an empty
        // map.
        switch (type) {
            case 1:
                args.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid() + "");

                break;
            case 2:
                args.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid() + "");
                args.put("status", "1");
                break;
        }
        ServiceBuilder.getService().getListGoods(args)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered through addDisposable, as is the delete request in showMenu.
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String value) {
                        if (((BaseActivity) getActivity()).shouldLoginAgain(value))
                            return;
                        Log.e(TAG, "onNext: " + value);
                        // Replaces the list reference. reset below hands the new list to the
                        // adapter, and showMenu indexes this same list.
                        mGoodsList = JSONutil.getGoods(value);
                        if (type == 2) {
                            // drop goods whose status is 2
                            for (int i = 0; i < mGoodsList.size(); i++) {
                                if (mGoodsList.get(i).getStatus() == 2) {
                                    mGoodsList.remove(i);
                                    // Steps back so the element that shifted into index i is also
                                    // checked. For example, statuses [2, 2, 1] leave [1].
                                    i--;
                                }
                            }
                        }
                        mGoodAdapter.reset(mGoodsList);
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

    private GoodsAdapter mGoodAdapter;
    private List<GoodsEntity> mGoodsList;
}
