/*
 * Shows a list of goods for the logged-in account, filtered by a type argument, and lets the user
 * delete an entry or copy it into their own AR model collection. newInstance stores the type in
 * the arguments, and afterCreate reads it back, builds the RecyclerView and adapter, and wires up
 * the click handlers. initData fetches goods whenever the fragment is both resumed and visible,
 * and replaces mGoodsList with the result. A long press opens showMenu, which either calls
 * deleteGood and reloads, or copies the row's loaded bitmap into the target field and runs
 * checkMyARSize and then newArModel. newArModel creates a product, uploads the bitmap as a PNG,
 * and deletes the product again if the upload response code is not 200. Network calls run on the
 * io scheduler; all but the rollback delete report back on the main thread and pass their
 * subscription to addDisposable.
 */
package com.talnoto.laibao.ui.goods;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.target.SquaringDrawable;
import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.base.BaseFragment;
import com.talnoto.laibao.entity.ArCollect;
import com.talnoto.laibao.entity.EntityT;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.GoodsAdapter;
import com.talnoto.laibao.ui.adapter.LinerlayoutDecoration;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.ui.listener.ViewClickListener;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.JSONutil;
import com.talnoto.laibao.util.ProgressDialog;
import com.talnoto.laibao.util.rx.RxUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherGoodsFragment extends BaseFragment {


    /**
     * TAG is both the log tag and the Bundle key under which newInstance stores the type and
     * afterCreate reads it back.
     */
    private static final String TAG = "MyGoodsFragment";
    private GoodsAdapter mGoodAdapter;
    /**
     * initData replaces this list on every load instead of changing it in place and hands the new
     * list to the adapter through reset. The click handlers read this field, so they index the
     * most recently loaded list.
     */
    private List<GoodsEntity> mGoodsList;

    /**
     * Label array for the long-press dialog, shared between calls; showMenu refills both slots
     * each time it opens.
     */
    CharSequence[] menus = new CharSequence[2];
    RecyclerView recyclerView;
    /**
     * Filter code from the arguments. In initData, 4 and 8 each select a status, and 4 also
     * enables the exchange menu item.
     */
    int type;
    /**
     * Bitmap of the item chosen for AR conversion. showMenu sets it, and newArModel later reads it
     * on an io thread to write the PNG, so it must be set before checkMyARSize is called.
     */
    Bitmap target;

    /**
     * Fragments are recreated from their arguments, so the type goes into the Bundle rather than
     * only into a field.
     */
    public static OtherGoodsFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(TAG, type);
        OtherGoodsFragment fragment = new OtherGoodsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.goods_fragment;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Reads back the value that newInstance stored under the same key.
        type = getArguments().getInt(TAG);

        mGoodsList = new ArrayList<>();

        // getView() must already be non-null here, so this code relies on the layout having been
        // inflated.
        recyclerView = getView().findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mGoodAdapter = new GoodsAdapter(getActivity(), mGoodsList);

        recyclerView.addItemDecoration(new LinerlayoutDecoration(5));

        recyclerView.setAdapter(mGoodAdapter);

        recyclerView.addItemDecoration(new LinerlayoutDecoration(8));
        // Pauses Glide image requests while the list is scrolling and resumes them once it is
        // idle, so rows that fly past do not start loads.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(OtherGoodsFragment.this).resumeRequests();
                } else {
                    Glide.with(OtherGoodsFragment.this).pauseRequests();
                }
            }
        });
        // Plain taps do nothing; a long press opens the convert/delete menu for that row.
        mGoodAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder holder) {
                showMenu(holder);
            }
        });
        // A tap on the item's inner view broadcasts ACTION_SHOW_MEDIA with the item's oAccID, then
        // asks the host to return to its main screen through goToMainCleanUp(0). The host must be
        // a BaseActivity, or the cast throws.
        mGoodAdapter.setViewClickListener(new ViewClickListener() {
            @Override
            public void onClick(View view, RecyclerView.ViewHolder viewHolder) {
                Intent intent = new Intent("ACTION_SHOW_MEDIA");
                intent.putExtra("const.extra.int", mGoodsList.get(viewHolder.getAdapterPosition()).getoAccID());
                getActivity().sendBroadcast(intent);
                ((BaseActivity) getActivity()).goToMainCleanUp(0);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Loads when the fragment resumes while visible. setUserVisibleHint covers the other
        // order, where the fragment becomes visible after it has already resumed.
        if (this.getUserVisibleHint())
            initData(type);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            initData(type);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Only type 4 gets the exchange action in the options menu.
        if (type == 4) {
            inflater.inflate(R.menu.exchange, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Gathers the distinct scene ids of the currently loaded goods and opens
        // ExchangeListActivity with them.
        if (type == 4 && item.getItemId() == R.id.menu_exchange) {
            goToExchange(getSceneIds(mGoodsList));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns distinct scene ids in the order they are first seen. For example, ids 3, 5, 3, 7
     * give [3, 5, 7], and an empty list gives an empty array. contains scans linearly, so the cost
     * grows with the square of the list size.
     */
    private int[] getSceneIds(List<GoodsEntity> list) {
        List<Integer> tmp = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if(!tmp.contains(list.get(i).getScenesID()))
                tmp.add(list.get(i).getScenesID());
        }

        int[] result = new int[tmp.size()];
        for (int i = 0; i < result.length; i++) result[i] = tmp.get(i);
        return result;
    }

    private void goToExchange(int[] ids) {
        Intent intent = new Intent(getActivity(), ExchangeListActivity.class);
        // Passed as an int[] extra under "const.extra.data".
        intent.putExtra("const.extra.data", ids);
        startActivity(intent);
    }


    private void showMenu(final RecyclerView.ViewHolder holder) {
        // The position is taken when the menu opens and is used later, after dialogs and network
        // calls, to index mGoodsList.
        final int adapterPosition = holder.getAdapterPosition();
        // The holder is no longer bound to a row, so there is nothing to act on.
        if (adapterPosition == RecyclerView.NO_POSITION) return;
        // The first label offers to turn the item into the user's own AR model and the second
        // deletes it; the dialog's which index maps to these two slots.
        menus[0] = "转为自己的Ar模型";
        menus[1] = "删除";

        new AlertDialog.Builder(getActivity()).setItems(menus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                    case 1:
                        // Deletes the item on the server by its guid, read from the row at the
                        // position captured above.
                        ServiceBuilder.getService().deleteGood(mGoodsList.get(adapterPosition).getGuid() + "").subscribeOn
                                (Schedulers.io()).observeOn
                                (AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                addDisposable(d);
                            }

                            @Override
                            public void onNext(String value) {
                                // When shouldLoginAgain returns true for the response, no toast or
                                // reload follows.
                                if (((BaseActivity) getActivity()).shouldLoginAgain(value))
                                    return;
                                // A success response is the literal string "true". Success reloads
                                // the whole list through initData, so the row disappears without
                                // being removed locally.
                                if (value.equals("true")) {
                                    initData(type);
                                    Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
                        // The dialog closes at once; the outcome arrives later as a toast.
                        dialog.dismiss();

                        break;
                    case 0:
                        // Drop any bitmap taken from a previously selected item
                        target = null;
                        // Only a fully loaded Glide bitmap can be used. A SquaringDrawable wraps
                        // the GlideBitmapDrawable, which is reached through getCurrent, while a
                        // bare GlideBitmapDrawable is used directly. Any other drawable, such as a
                        // placeholder, leaves target null.
                        if (((GoodsAdapter.Item) holder).pic.getDrawable() instanceof SquaringDrawable) {
                            target = ((GlideBitmapDrawable) ((GoodsAdapter.Item) holder).pic.getDrawable().getCurrent()).getBitmap();
                        } else if (((GoodsAdapter.Item) holder).pic.getDrawable() instanceof GlideBitmapDrawable) {
                            target = ((GlideBitmapDrawable) ((GoodsAdapter.Item) holder).pic.getDrawable()).getBitmap();
                        }
                        // With no bitmap yet, the user is told to wait for the download to finish,
                        // and no server call is made.
                        if (target == null) {
                            dialog.dismiss();
                            new AlertDialog.Builder(getActivity()).setMessage("请等待下载完成后再操作").setPositiveButton(android
                                    .R.string.ok, new DialogInterface.OnClickListener
                                    () {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            break;
                        }
                        // target is set by this point, which newArModel depends on.
                        checkMyARSize(adapterPosition);
                        dialog.dismiss();
                        break;
                }
            }
        }).show();
    }

    /**
     * Checks the size of the user's AR collection before adding to it. The getListProduct JSON is
     * parsed into ArCollect entries, and newArModel runs only when there are fewer than 10. The
     * progress dialog opened here stays up through newArModel, which dismisses it; the
     * full-collection, parse-failure and error paths dismiss it here.
     */
    private void checkMyARSize(final int position) {
        ProgressDialog.show(getActivity());
        ServiceBuilder.getService().getListProduct().compose(RxUtil.ioToMain()).subscribe(new
                                                                                                  Observer<String>() {
                                                                                                      @Override
                                                                                                      public void
                                                                                                      onSubscribe(Disposable d) {
                                                                                                          addDisposable(d);
                                                                                                      }

                                                                                                      @Override
                                                                                                      public void
                                                                                                      onNext(String value) {
                                                                                                          if
                                                                                                                  (((BaseActivity)
                                                                                                                          getActivity()).shouldLoginAgain(value))
                                                                                                              return;

                                                                                                          try {
                                                                                                              // Uses the application's shared Gson. Malformed
                                                                                                              // JSON, or a null result reaching size(), throws
                                                                                                              // inside the try and lands in the catch.
                                                                                                              List<ArCollect> list = ((App)getActivity().getApplication())
                                                                                                                      .getGson().fromJson(value, new TypeToken<List<ArCollect>>(){}
                                                                                                                      .getType());
                                                                                                              // For example, 9 existing entries go on to
                                                                                                              // newArModel, while 10 stop with a toast saying the
                                                                                                              // AR collection is full.
                                                                                                              if (list
                                                                                                                      .size () < 10) {
                                                                                                                  newArModel
                                                                                                                          (position);
                                                                                                              } else {
                                                                                                                  ProgressDialog.dismiss();
                                                                                                                  Toast
                                                                                                                          .makeText
                                                                                                                                  (getActivity(),
                                                                                                                                          "AR库已满，请删除后再增加",
                                                                                                                                          Toast
                                                                                                                                          .LENGTH_LONG)
                                                                                                                          .show
                                                                                                                                  ();
                                                                                                              }
                                                                                                          } catch (Exception e) {
                                                                                                              Log.e(TAG,
                                                                                                                      "onNext: "
                                                                                                                              + e);
                                                                                                              ProgressDialog
                                                                                                                      .dismiss();
                                                                                                          }
                                                                                                      }

                                                                                                      @Override
                                                                                                      public void
                                                                                                      onError(Throwable e) {
                                                                                                          Log.e(TAG,
                                                                                                                  "onNext: "
                                                                                                                          +
                                                                                                                          e);
                                                                                                          ProgressDialog
                                                                                                                  .dismiss();
                                                                                                      }

                                                                                                      @Override
                                                                                                      public void
                                                                                                      onComplete() {
                                                                                                      }
                                                                                                  });
    }

    /**
     * Creates a product from the item's sname and description. Inside flatMap, on the io
     * scheduler, it saves target as a PNG named "Product_" plus the returned id (id "42" gives
     * Product_42) and uploads it. zip pairs the id with the first upload response as a
     * NewModelResult, so onNext receives both together.
     */
    void newArModel(int index) {
        // index is the adapter position captured in showMenu.
        final String name = mGoodsList.get(index).getSname();
        String content = mGoodsList.get(index).getDescription();
        Map<String, String> args = new HashMap<>();
        args.put("sname", name);
        args.put("description", content);
        ServiceBuilder.getService().setProduct(args).flatMap(new Function<String, ObservableSource<NewModelResult>>()
        {

            @Override
            public ObservableSource<NewModelResult> apply(String s) throws Exception {
                String newName = "Product_" + s;
                File temp = FileUtil.saveInPng(target, newName);
                return Observable.zip(Observable.just(s), FileUtil.uploadAR(temp), new BiFunction<String,
                        EntityT<String>, NewModelResult>() {
                    @Override
                    public NewModelResult apply(String s, EntityT<String> stringEntityT) throws Exception {
                        return new NewModelResult(s, stringEntityT);
                    }
                });
            }
        }).compose(RxUtil.ioToMain()).subscribe(new Observer<NewModelResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(NewModelResult value) {
                // Code 200 means the upload succeeded. Any other code deletes the product just
                // created through deleteItem, so the collection does not keep an entry without its
                // image.
                if (value.stringEntityT.getCode() == 200) {
                    Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                    deleteItem(value.id);
                }
                ProgressDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                // Errors from setProduct, the PNG write or the upload all land here, and only a
                // toast, a log line and the dialog dismissal follow.
                Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "onNext: " + e);
                ProgressDialog.dismiss();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Carries the id returned by setProduct together with the upload response, for the rollback in
     * newArModel.
     */
    private class NewModelResult {
        /**
         * Product id returned by setProduct, needed for the rollback delete.
         */
        String id;
        EntityT<String> stringEntityT;

        NewModelResult(String id, EntityT<String> entityT) {
            this.id = id;
            this.stringEntityT = entityT;
        }
    }

    /**
     * Rollback delete used by newArModel. It runs on io, its subscription is not passed to
     * addDisposable, and its result and errors are ignored.
     */
    private void deleteItem(String id) {
        ServiceBuilder.getService().deleteProduct(id).subscribeOn(Schedulers.io()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String value) {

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
     * Builds the query from the logged-in account's guid. Type 4 adds status "2", type 8 adds
     * status "4", and any other type sends no status. UserManager must hold a login entity, since
     * its guid is read unconditionally.
     */
    void initData(int type) {
        Map<String, Object> args = new HashMap<>();
        args.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid() + "");
        switch (type) {
            case 4:
                args.put("status", "2");
                break;
            case 8:
                args.put("status", "4");
                break;
            default:
                break;
        }


        ServiceBuilder.getService().getListGoods(args).subscribeOn(Schedulers
                .io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>
                () {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(String value) {
                // Same session check as for the delete call: when it returns true, the list is
                // left unchanged.
                if (((BaseActivity) getActivity()).shouldLoginAgain(value))
                    return;
                // The parsed list replaces the field, and reset gives the adapter the new list.
                mGoodsList = JSONutil.getGoods(value);
                mGoodAdapter.reset(mGoodsList);
            }

            @Override
            public void onError(Throwable e) {
                // Failures are only logged, and the list keeps its previous content.
                Log.e(TAG, "onError: ", e);
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
