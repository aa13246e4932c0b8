/*
 * Shows the signed-in account's media items in a list and lets the user delete, place, withdraw,
 * open or chat about each one, sending every change through the service from ServiceBuilder. A
 * one-shot high-accuracy AMap fix, started at the end of afterCreate, fills lat and lng and sets
 * isLocation, and the place menu waits for it. Placing either sends the current coordinates at
 * once (putMediaOnMap) or first opens BackgroundCameraActivity, whose result comes back through
 * onActivityResult to upLoadFileToMedia, with the row index kept in choicePosition. Each server
 * call registers its Disposable with addDisposable and ignores replies that shouldLoginAgain
 * flags, and a successful placement reloads the list through loadData.
 */
package com.talnoto.laibao.ui.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.EntityT;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.manager.MediaManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.Camera.BackgroundCameraActivity;
import com.talnoto.laibao.ui.Chat.ChatListActivity;
import com.talnoto.laibao.ui.adapter.LinerlayoutDecoration;
import com.talnoto.laibao.ui.adapter.MediaAdapter;
import com.talnoto.laibao.ui.listener.CheckListener;
import com.talnoto.laibao.ui.listener.DefaultItemTouchHelper;
import com.talnoto.laibao.ui.listener.ViewClickListener;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.rx.RxUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaBookActivity extends ToolbarActivity implements AMapLocationListener {
    private static final String TAG = "MediaBookActivity";
    /**
     * Starts as MediaManager's list and is replaced by the list loadData parses. The adapter gets
     * the same list through reset, so the adapter positions used by every handler index into this
     * field.
     */
    private List<MediaEntity> mMediaEntityList;
    RecyclerView recyclerView;
    private MediaAdapter mMediaAdapter;

    /**
     * Coordinates of the latest fix, sent with every placement request. A fix of 0 for both is
     * treated as a failed fix in onLocationChanged.
     */
    double lat;
    double lng;
    private static final int GET_IMAGE = 1;
    /**
     * Row index saved across the camera round trip, because startActivityForResult returns later
     * in onActivityResult.
     */
    int choicePosition;
    /**
     * Stays false until onLocationChanged gets a non-zero fix, and gates the place menu in the
     * click listener.
     */
    private boolean isLocation;
    //声明mlocationClient对象
    public AMapLocationClient mlocationClient = null;
    //声明mLocationOption对象
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Stops and releases the location client before the base teardown. This relies on afterCreate
     * having created mlocationClient.
     */
    @Override
    protected void onDestroy() {
        mlocationClient.stopLocation();
        mlocationClient.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // The layout is inflated into the base class's fragment_container and fills it both ways,
        // so the recyclerview and progress ids can be found afterwards.
        View child = View.inflate(this, R.layout.recyclerview, null);
        FrameLayout container = findViewById(R.id.fragment_container);
        container.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        setTitle("我的脸书");


        // The cached list is shown at once while loadData fetches a fresh one from the server.
        mMediaEntityList = MediaManager.getInstance().getMyList();
        recyclerView = findViewById(R.id.recyclerview);
        mMediaAdapter = new MediaAdapter(this, mMediaEntityList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mMediaAdapter);
        recyclerView.addItemDecoration(new LinerlayoutDecoration(10));
        loadData();

        // Swipe-to-delete helper. onMove returns false, so dragging never reorders rows.
        DefaultItemTouchHelper itemTouchHelper = new DefaultItemTouchHelper(new DefaultItemTouchHelper.DefaultItemTouchHelpCallback(new DefaultItemTouchHelper.DefaultItemTouchHelpCallback.OnItemTouchCallbackListener() {
            @Override
            public void onSwiped(final int adapterPosition) {
                Log.d(TAG, "onSwiped() called with: adapterPosition = [" + adapterPosition + "]");
                // An item with status 1 cannot be deleted. notifyItemChanged redraws the swiped
                // row so it slides back into place.
                if (mMediaEntityList.get(adapterPosition).getStatus() == 1) {
                    Toast.makeText(MediaBookActivity.this, "正在放置的，不能删除", Toast.LENGTH_SHORT).show();
                    mMediaAdapter.notifyItemChanged(adapterPosition);
                } else {
                    // Only the OK button deletes. The cancel button and a dismissal by back or
                    // outside touch both call notifyDataSetChanged, which brings the swiped-away
                    // row back.
                    new AlertDialog.Builder(MediaBookActivity.this).setMessage("删除" + mMediaEntityList.get(adapterPosition).getSname() + "?").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteItem(adapterPosition);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mMediaAdapter.notifyDataSetChanged();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mMediaAdapter.notifyDataSetChanged();
                        }
                    }).show();
                }
            }

            @Override
            public boolean onMove(int srcPosition, int targetPosition) {
                return false;
            }
        }));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Clicks are dispatched by view type: a TextView with id push opens the place menu, one
        // with id chat opens the chat list, and any ImageView opens the detail screen.
        mMediaAdapter.setViewClickListener(new ViewClickListener() {

            @Override
            public void onClick(View view, final RecyclerView.ViewHolder holder) {
                if (view instanceof TextView) {
                    if (view.getId() == R.id.push) {
                        if (!isLocation) {
                            Toast.makeText(MediaBookActivity.this, "请等待定位", Toast.LENGTH_SHORT).show();

                        } else {
                            // Choice 0 places the item at once with the current coordinates.
                            // Choice 1 first opens the camera to take a matching picture.
                            String[] menu = new String[]{"朋友场景", "实地场景"};
                            new AlertDialog.Builder(MediaBookActivity.this).setItems(menu, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // getAdapterPosition is read when the choice is made,
                                            // so the index matches the row's current place in the
                                            // list.
                                            putMediaOnMap(holder.getAdapterPosition());
                                            break;
                                        case 1:
                                            getImage(holder.getAdapterPosition());
                                            break;
                                    }
                                }
                            }).show();
                        }
                    } else if (view.getId() == R.id.chat) {
                        gotoChatView(holder.getAdapterPosition());
                    }
                } else if (view instanceof ImageView) {
                    goToDetail(holder.getAdapterPosition());
                }
            }
        });
        // Checking the box sends status 2 and unchecking it sends status 0, both through
        // changeMediaStatus.
        mMediaAdapter.setChangeListener(new CheckListener() {
            @Override
            public void onCheck(RecyclerView.ViewHolder holder, boolean isCheck) {
                changeMediaStatus(holder.getAdapterPosition(), isCheck);
            }
        });
        //初始化定位
        mlocationClient = new AMapLocationClient(this);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位回调监听
        mlocationClient.setLocationListener(this);
        //设置定位模式为Hight_Accuracy高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //单次定位
        mLocationOption.setOnceLocation(true);
        // With both once-options set, a single fix is delivered. onLocationChanged starts a new
        // request if that fix comes back as zero.
        mLocationOption.setOnceLocationLatest(true);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位
        mlocationClient.startLocation();
    }


    /**
     * Saves the row index before leaving, because the result arrives later in onActivityResult
     * under the GET_IMAGE request code.
     */
    void getImage(int position) {
        this.choicePosition = position;
        Intent i = new Intent(MediaBookActivity.this, BackgroundCameraActivity.class);
        i.putExtra("const.extra.bool", true);
        startActivityForResult(i, GET_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to this request is handled. The picture path is read from the
        // "const.extra.string" extra and paired with the saved row index.
        if (requestCode == GET_IMAGE && resultCode == RESULT_OK) {
            String path = data.getStringExtra("const.extra.string");
            upLoadFileToMedia(choicePosition, path);
        }
    }

    /**
     * Sends lat, lng and status 1 for the item, then passes the server's string reply, together
     * with the picture file, to FileUtil.uploadBackground. A reply flagged by shouldLoginAgain is
     * filtered out, so no upload happens. On error, retry(3) resubscribes the whole chain up to
     * three more times, which repeats modifyMedia as well as the upload. Work runs on the io
     * scheduler and results arrive on the main thread.
     */
    private void upLoadFileToMedia(final int position, final String path) {
        showProgress(true);
        HashMap<String, Object> map = new HashMap<>();
        map.put("latitude", lat);
        map.put("longitude", lng);
        map.put("status", 1);
        ServiceBuilder.getService().modifyMedia(mMediaEntityList.get(position).getGuid() + "", map).filter(new Predicate<String>() {
            @Override
            public boolean test(String s) throws Exception {
                // A reply that asks for a new login ends the chain here.
                return !shouldLoginAgain(s);
            }
        }).flatMap(new Function<String, ObservableSource<EntityT<String>>>() {
            @Override
            public ObservableSource<EntityT<String>> apply(String s) throws Exception {
                return FileUtil.uploadBackground(s, new File(path));
            }
        }).retry(3).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<EntityT<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(EntityT<String> value) {
                Log.e(TAG, "onNext: " + value);
                showProgress(false);
                // Only code 200 counts as success, and it reloads the list so the item's new state
                // and picture show. Any other code shows a failure toast.
                if (value.getCode() == 200) {
                    Toast.makeText(MediaBookActivity.this, "放置到当前位置，并更新匹配图片", Toast.LENGTH_SHORT).show();
                    loadData();
                } else {
                    Toast.makeText(MediaBookActivity.this, "放置失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                showProgress(false);
            }

            @Override
            public void onComplete() {
            }
        });
        // Reset right after subscribing. The chain does not read the field, because the index was
        // already captured in the final parameter position.
        choicePosition = 0;
    }

    /**
     * Passes the whole entity under "const.extra.data", the same key gotoChatView uses, so
     * MediaMakerActivity opens with this item.
     */
    private void goToDetail(int position) {
        Intent i = new Intent(this, MediaMakerActivity.class);
        i.putExtra("const.extra.data", mMediaEntityList.get(position));
        startActivity(i);
    }

    /**
     * Sends only a status, 2 when checked and 0 when unchecked, with no coordinates. A reply made
     * only of digits counts as success. Any other reply text is shown to the user as the message.
     * The progress view is hidden in onComplete or onError, not in onNext, and the list is not
     * reloaded.
     */
    private void changeMediaStatus(int position, final boolean change) {
        showProgress(true);
        HashMap<String, Object> map = new HashMap<>();
        if (change) {
            map.put("status", 2);
        } else {
            map.put("status", 0);
        }
        ServiceBuilder.getService().modifyMedia(mMediaEntityList.get(position).getGuid() + "", map).compose(RxUtil.<String>ioToMain()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(String value) {
                if (!shouldLoginAgain(value)) {
                    Log.e(TAG, "onNext: " + value);
                    if (TextUtils.isDigitsOnly(value)) {
                        if (change) {
                            Toast.makeText(MediaBookActivity.this, "已放置到当前的位置上", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MediaBookActivity.this, "已撤下", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MediaBookActivity.this, value, Toast.LENGTH_SHORT).show();
                    }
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
            }
        });
    }

    /**
     * The index comes from the swipe. A reply of exactly "true" removes the row locally at that
     * index with notifyItemRemoved. Any other reply, or an error, redraws the whole list, so the
     * swiped row reappears.
     */
    private void deleteItem(final int adapterPosition) {
        showProgress(true);
        ServiceBuilder.getService().deleteMedia(mMediaEntityList.get(adapterPosition).getGuid() + "").compose(RxUtil.<String>ioToMain()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(String value) {
                if (!shouldLoginAgain(value)) {
                    showProgress(false);
                    if (value.equals("true")) {
                        mMediaEntityList.remove(adapterPosition);
                        mMediaAdapter.notifyItemRemoved(adapterPosition);
                    } else {
                        mMediaAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                showProgress(false);
                mMediaAdapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Sends the current lat and lng with status 2. A digits-only reply counts as success and
     * reloads the list, and any other reply text is shown to the user.
     */
    private void putMediaOnMap(int position) {
        if (!isLocation) {
            Toast.makeText(this, "请等待定位", Toast.LENGTH_SHORT).show();

        }
        showProgress(true);
        HashMap<String, Object> map = new HashMap<>();
        map.put("latitude", lat);
        map.put("longitude", lng);
        map.put("status", 2);
        ServiceBuilder.getService().modifyMedia(mMediaEntityList.get(position).getGuid() + "", map).compose(RxUtil.<String>ioToMain()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(String value) {
                Log.e(TAG, "onNext: " + value);
                showProgress(false);
                if (!shouldLoginAgain(value)) {
                    if (TextUtils.isDigitsOnly(value)) {
                        Toast.makeText(MediaBookActivity.this, "已放置到当前的位置上", Toast.LENGTH_SHORT).show();
                        loadData();
                    } else {
                        Toast.makeText(MediaBookActivity.this, value, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                showProgress(false);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Opens ChatListActivity for the tapped item, passed as the "const.extra.data" extra.
     */
    private void gotoChatView(int position) {
        Log.d(TAG, "gotoChatView() called with: position = [" + position + "]");
        Intent i = new Intent(this, ChatListActivity.class);
        i.putExtra("const.extra.data", mMediaEntityList.get(position));
        startActivity(i);
    }


    /**
     * Shows either the spinner or the list, never both. INVISIBLE keeps the list's layout space,
     * so rows do not jump when the list comes back.
     */
    @Override
    public void showProgress(boolean show) {
        if (show) {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks listMedias for the logged-in account's items by its guid. The JSON reply is parsed with
     * the application's Gson into a new list, which replaces mMediaEntityList and is handed to the
     * adapter, so positions stay aligned. On error only a toast is shown and the current list is
     * kept.
     */
    private void loadData() {
        Map<String, Object> args = new HashMap<>();
        args.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid());
        ServiceBuilder.getService().listMedias(args).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(String value) {
                if (!shouldLoginAgain(value)) {
                    mMediaEntityList = ((App) getApplication()).getGson().fromJson(value, new TypeToken<List<MediaEntity>>() {
                    }.getType());
                    mMediaAdapter.reset(mMediaEntityList);
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(MediaBookActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only item_add is handled here. Every other item goes to the base class, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = false;
        switch (item.getItemId()) {
            case R.id.item_add:
                goToAdd();
                r = true;
                break;
            default:
                r = super.onOptionsItemSelected(item);
        }
        return r;
    }

    /**
     * An account holds at most three items. For example, with 3 items the toast is shown, and with
     * 2 items MediaMakerActivity opens with no extra, to create a new one.
     */
    private void goToAdd() {
        if (mMediaEntityList.size() >= 3) {
            Toast.makeText(this, "数量已满，请删除再试", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(this, MediaMakerActivity.class);
            startActivity(i);
        }
    }

    /**
     * The coordinates are stored before the check, so a failed fix leaves 0 in both fields. For
     * example, a fix of (0, 0) starts a new request, while a fix of (31.2, 121.5) sets isLocation
     * and unlocks the place menu.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        lat = aMapLocation.getLatitude();
        lng = aMapLocation.getLongitude();

        // 定位失败时坐标为 0，重新发起定位
        if(lat == 0 && lng == 0) {
            mlocationClient.startLocation();
        } else {
            isLocation = true;
        }
    }
}
