/*
 * Shows the user's AR collection as a three-column grid whose first cell starts a new entry, so
 * every other cell at adapter position p stands for mArCollectList entry p - 1. The list is
 * fetched on each onResume and on pull-to-refresh, sorted by guid, and shared with
 * ArCollectManager and the adapter. With type extra 1, a tap returns the chosen guid to the caller
 * and closes the screen; otherwise it opens ArDetailActivity with the entry's picture URL. A long
 * press offers edit, which reopens NewArCollectActivity for that index, or delete, which asks the
 * server and removes the entry on a true reply.
 */
package com.talnoto.laibao.ui.MyArCollect;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.ArCollect;
import com.talnoto.laibao.manager.ArCollectManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.CollectionsAdapter;
import com.talnoto.laibao.ui.adapter.GridDecoration;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.FileUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyArCollectActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "MyArCollectActivity";

    RecyclerView mRecyclerView;

    private List<ArCollect> mArCollectList;
    private CollectionsAdapter mCollectionsAdapter;
    private SwipeRefreshLayout mSwipeLayout;

    private int mType;
    /**
     * This is set only when the edit menu item is chosen, so gotoTakePic skips the size limit for
     * that one call; gotoTakePic clears it again when it opens the next screen.
     */
    private boolean isModify;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout fragmentContainer = findViewById(R.id.fragment_container);
        View view = View.inflate(this, R.layout.activity_my_ar_collect, null);
        fragmentContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();

        setTitle("我的AR库");

        // The value is 0 when the extra is absent, and then a tap opens the detail screen; 1 turns
        // this screen into a picker.
        mType = getIntent().getIntExtra("const.extra.type", 0);

        mArCollectList = new ArrayList<>();
        mCollectionsAdapter = new CollectionsAdapter(this, mArCollectList);

        mSwipeLayout = findViewById(R.id.swipelayout);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.red);

        mCollectionsAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder viewHolder) {
                // Position 0 is the add cell. It opens NewArCollectActivity with index -1, subject
                // to the size limit.
                if (viewHolder.getAdapterPosition() == 0) {
                    gotoTakePic(-1);
                } else {
                    Log.e(TAG, "onClick: " + mArCollectList.get(viewHolder.getAdapterPosition() - 1));
                    switch (mType) {
                        case 1:
                            Intent intent = new Intent();
                            // The picked entry's guid goes back to the caller as the int extra
                            // with RESULT_OK.
                            intent.putExtra("const.extra.int", mArCollectList.get(viewHolder.getAdapterPosition() - 1).getGuid());
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        default:
                            gotoItemDetail(viewHolder);
                    }
                }
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder viewHolder) {
                // The add cell has no menu. The index passed on is already shifted down to the
                // list index.
                if (viewHolder.getAdapterPosition() == 0) {
                    return;
                }
                showMenuDialog(viewHolder.getAdapterPosition() - 1);
            }
        });
        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mRecyclerView.setAdapter(mCollectionsAdapter);
        mRecyclerView.addItemDecoration(new GridDecoration(8, 3));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume also covers the first display, and it runs again each time the user
        // comes back to this screen, for example from NewArCollectActivity.
        fetchList();
    }


    /**
     * The menu labels are written into this one shared array each time the dialog opens; item 0 is
     * edit and item 1 is delete.
     */
    CharSequence[] menus = new CharSequence[2];

    private void showMenuDialog(final int index){
        menus[0] = "修改";
        menus[1] = "删除";
        new AlertDialog.Builder(this)
                .setItems(menus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "onClick() called with: dialog = [" + dialog + "], which = [" + which + "]");
                        switch (which){
                            case 0:
                                isModify = true;
                                gotoTakePic(index);
                                dialog.dismiss();
                                break;
                            case 1:
                                deleteItem(index);
                                dialog.dismiss();
                                break;
                        }
                    }
                })
                .show();
    }

    private void deleteItem(int index) {
        // The entry, not its index, is kept: a refresh may replace the list before the answer.
        final ArCollect item = mArCollectList.get(index);
        ServiceBuilder.getService().deleteProduct(item.getGuid()+"")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String s) {
                        if (shouldLoginAgain(s)) {
                            return;
                        }
                        // Only the exact reply text true counts as success. Any other text shows a
                        // failure toast and leaves the list as it is.
                        if (s.equals("true")) {
                            Toast.makeText(MyArCollectActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            // If the entry is no longer found in the list, nothing is removed. The
                            // adapter row is one past the list index because of the add cell, so
                            // list entry 2 is row 3.
                            int position = mArCollectList.indexOf(item);
                            if (position >= 0) {
                                mArCollectList.remove(position);
                                mCollectionsAdapter.notifyItemRemoved(position + 1);
                            }
                        } else {
                            Toast.makeText(MyArCollectActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error is only logged, and the entry stays in the list.
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void gotoItemDetail(RecyclerView.ViewHolder viewHolder) {
        Intent intent = new Intent(this, ArDetailActivity.class);
        // The detail screen gets a picture URL built from the entry's guid, with the same p - 1
        // shift as the tap handler.
        intent.putExtra("const.extra.string", FileUtil.makeArPicUrl(mArCollectList.get(viewHolder.getAdapterPosition() - 1).getGuid()+""));
        startActivity(intent);
    }

    private void gotoTakePic(int index) {

        // New entries are refused once the list holds 10 or more. With 9 entries the screen still
        // opens; with 10 a long toast is shown. Edits pass through because isModify is true.
        if (mArCollectList.size() >= 10&&!isModify) {
            Toast.makeText(this, "AR库已满，请删除后再增加", Toast.LENGTH_LONG).show();
        } else {
            isModify = false;
            Intent intent = new Intent(this, NewArCollectActivity.class);
            intent.putExtra("const.extra.int", index);
            startActivity(intent);
        }

    }

    private void fetchList() {
        Log.e(TAG, "fetchList() called");
        ServiceBuilder
                .getService()
                .getListProduct()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String s) {
                        Log.e(TAG, "onNext: " + s);
                        // The spinner stops on every reply, before the re-login check, so no reply
                        // leaves it running.
                        mSwipeLayout.setRefreshing(false);
                        if (shouldLoginAgain(s)) {
                            return;
                        }
                        List<ArCollect> list = null;
                        try {
                            list = ((App) getApplication()).getGson().fromJson(s, new TypeToken<List<ArCollect>>() {
                            }.getType());
                        } catch (Exception e) {
                            Log.e(TAG, "onNext: " + e);
                            Toast.makeText(MyArCollectActivity.this, s, Toast.LENGTH_SHORT).show();
                        }
                        // A reply that is no list (a parse failure or an empty body) keeps the
                        // list shown.
                        if (list == null) {
                            return;
                        }
                        mArCollectList = list;

                        // Entries are sorted by ascending guid, so guids 12, 3, 7 come out as 3,
                        // 7, 12, and the grid follows that order.
                        Collections.sort(mArCollectList, new Comparator<ArCollect>() {
                            @Override
                            public int compare(ArCollect o1, ArCollect o2) {
                                return o1.getGuid() - o2.getGuid();
                            }
                        });


                        // The manager and the adapter get the same new list object that the tap
                        // and delete handlers index into.
                        ArCollectManager.getInstance().setList(mArCollectList);
                        mCollectionsAdapter.reset(mArCollectList);

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        // On error the spinner is stopped, but the grid keeps its old entries.
                        mSwipeLayout.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        Log.e(TAG, "fetchList: " + mDisposable.size());

    }

    @Override
    public void onRefresh() {
        // A pull simply reruns fetchList, which stops the spinner when the reply or the error
        // arrives.
        fetchList();
    }
}
