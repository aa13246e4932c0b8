/*
 * Lets the user place a product picture over a photo and save the combined image to the gallery.
 * The photo path arrives as the "const.extra.string" extra. Each onResume decodes it, downsampled
 * and rotated, into mImgTarget, refetches the product list into a horizontal RecyclerView and
 * starts a one-shot location request. Tapping a list item copies its loaded bitmap into mImgModel.
 * The menu item then maps mImgModel onto mImgTarget's bitmap through their image matrices, inserts
 * the result into MediaStore and broadcasts its URL. onResume must run before onPause or
 * onDestroy, since both use the location client it creates.
 */
package com.talnoto.laibao.ui.putGood;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.target.SquaringDrawable;
import com.talnoto.laibao.App;
import com.talnoto.laibao.Config;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.ArCollect;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.manager.ArCollectManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.ARChoiceAdapter;
import com.talnoto.laibao.ui.adapter.LinerlayoutDecoration;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.Display;
import com.talnoto.laibao.util.JSONutil;
import com.talnoto.laibao.util.PicUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 把选中的商品图片合成到传入的图片上, 合成新图片放进图库.
 */
public class PutGoodWithPicActivity extends ToolbarActivity {
    private static final String TAG = "PutGoodWithPicActivity";
    private ImageView mImgTarget, mImgModel;
    private RecyclerView mRecyclerView;
    private ARChoiceAdapter mAdapter;

    /**
     * Backing list for mAdapter; fetchList swaps in a new list and loadOtherAr appends to
     * whichever list is current, each then passing it to mAdapter.reset.
     */
    private List<ArCollect> mArCollectList;

    /**
     * File path of the photo to edit, read once in afterCreate and decoded again on every
     * onResume.
     */
    private String mPath;

    public AMapLocationClientOption mLocationOption = null;
    public AMapLocationClient mLocationClient = null;
    /**
     * Last successful fix from mLocationListener; stays null until a fix with error code 0
     * arrives.
     */
    private LatLng lastLatLng;
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                // Fixes with a non-zero error code are ignored, so lastLatLng keeps its previous
                // value.
                if (aMapLocation.getErrorCode() == 0) {
                    lastLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                }
            }
        }
    };

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout frameLayout = findViewById(R.id.fragment_container);
        frameLayout.addView(View.inflate(this, R.layout.activity_put_good_pic, null),
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();

        mArCollectList = new ArrayList<>();
        // Looked up after the inflation above, which is what adds img_model to the hierarchy.
        mImgModel = findViewById(R.id.img_model);
        mPath = getIntent().getStringExtra("const.extra.string");

        // An empty or missing path is only logged; setup continues and loadPicFile still runs with
        // it.
        if (TextUtils.isEmpty(mPath)) {
            Log.e(TAG, "afterCreate: file not pass to this");
        }

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume: the list is refetched asynchronously, the photo is decoded again
        // on the main thread, replacing any merged image shown in mImgTarget, and a fresh location
        // client replaces the old one.
        fetchList();
        loadPicFile();
        getLocation();
    }

    @Override
    protected void onPause() {
        // Stops the client that getLocation created in the preceding onResume.
        mLocationClient.stopLocation();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mLocationClient.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.complite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The complete item saves the image and leaves; any other item goes to the base class.
        if (item.getItemId() == R.id.menu_complite) {
            pushData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化控件和列表
     */
    private void initView() {
        mImgTarget = findViewById(R.id.img_target);

        mRecyclerView = findViewById(R.id.recyclerview);
        mAdapter = new ARChoiceAdapter(this, mArCollectList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new LinerlayoutDecoration(5));
        mAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {
                // The model view is made visible before the copy, so it shows even when the item's
                // drawable is of neither Glide type and no bitmap is set.
                mImgModel.setVisibility(View.VISIBLE);
                setBitmapToModel(holder);
            }
            @Override
            public void onLongClick(RecyclerView.ViewHolder holder) {}
        });
    }

    private void setBitmapToModel(RecyclerView.ViewHolder holder) {
        // The holder is cast to ARChoiceAdapter.Item; for a SquaringDrawable, getCurrent() is cast
        // to GlideBitmapDrawable to reach the bitmap.
        if (((ARChoiceAdapter.Item) holder).pic.getDrawable() instanceof SquaringDrawable) {
            Bitmap bitmap = ((GlideBitmapDrawable)
                    (((ARChoiceAdapter.Item) holder).pic.getDrawable()).getCurrent()).getBitmap();
            mImgModel.setImageBitmap(bitmap);
        } else if (((ARChoiceAdapter.Item) holder).pic.getDrawable() instanceof GlideBitmapDrawable) {
        Bitmap bitmap = ((GlideBitmapDrawable) (((ARChoiceAdapter.Item) holder).pic.getDrawable())).getBitmap();
        mImgModel.setImageBitmap(bitmap);
        }
    }
    /**
     * 从服务器拉取商品, 合并进列表中没有的项
     */
    void loadOtherAr() {
        Map<String, Object> params = new HashMap<>();
        // The request is scoped to the logged-in account's guid; status is sent as the string "2".
        params.put("AccountID", "" + UserManager.getInstance().getLoginEntity().getGuid());
        params.put("status", "2");

        ServiceBuilder.getService().getListGoods(params)
          .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Observer<String>() {
              @Override
              public void onSubscribe(Disposable d) {
                  addDisposable(d);
              }

              @Override
              public void onNext(String s) {
                  if (shouldLoginAgain(s)) return;
                  Log.e(TAG, "onNext: " + s);
                  List<GoodsEntity> list= JSONutil.getGoods(s);
                  // Each goods entry becomes an ArCollect with amount and pin count zeroed, added
                  // only if no current item has an equal sname, so repeated calls or duplicate
                  // names within one response add each name once.
                  for (GoodsEntity entity : list) {
                      ArCollect arCollect = new ArCollect();
                      arCollect.setAmount(0);
                      arCollect.setDescription(entity.getDescription());
                      arCollect.setGuid(entity.getProductID());
                      arCollect.setPincount(0);
                      arCollect.setSname(entity.getSname());

                      boolean isContent = false;
                      for (ArCollect item : mArCollectList) {
                          if (arCollect.getSname().equals(item.getSname())) {
                              isContent = true;
                          }
                      }
                      if (!isContent) {
                          mArCollectList.add(arCollect);
                      }
                  }
                  mAdapter.reset(mArCollectList);
              }

              @Override
              public void onError(Throwable e) {
                  // Errors are only logged; the list keeps its current items.
                  Log.e(TAG, "onError: ", e);
              }

              @Override
              public void onComplete() {}
          });
    }



    /**
     * 使用第一个参数绘制到第二个参数
     */
    private Bitmap mergeTwoImg(Bitmap front, Bitmap back) {

        float[] matrixValBack = new float[9];
        float[] matrixValFront = new float[9];
        mImgTarget.getImageMatrix().getValues(matrixValBack);
        mImgModel.getImageMatrix().getValues(matrixValFront);
        // Scale of the front bitmap in back-bitmap pixels is the ratio of the two views' scales
        // (entries 0 and 4); only scale and translation are read. Example: back shown at 0.5 and
        // front at 1.0 draws the front at 2.0. mImgTarget must show an image with non-zero scale.
        float[] tmpFront = new float[]{
          matrixValFront[0] / matrixValBack[0], 0, 0,
          0, matrixValFront[4] / matrixValBack[4], 0,
          0, 0, 1
        };

        int width = back.getWidth();
        int height = back.getHeight();

        Matrix matrixFront = new Matrix();
        matrixFront.setValues(tmpFront);

        // The output has the back bitmap's size, so any part of the front falling outside it is
        // cut off.
        Bitmap newmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newmap);
        cv.drawBitmap(back, 0, 0, null);       // 在 0，0坐标开始画入bg
        cv.save();

        // Converts the on-screen offset between the two images (entries 2 and 5) into back-bitmap
        // pixels. Example: back translated (0, 100) at scale 0.5 and front at (200, 300) puts the
        // front's corner at (400, 400).
        cv.translate((matrixValFront[2] - matrixValBack[2]) / matrixValBack[0],
          (matrixValFront[5] - matrixValBack[5]) / matrixValBack[4]);

        cv.drawBitmap(front, matrixFront, null);

        // restore undoes the translate, so the canvas is back at its origin.
        cv.restore();
        cv.save(Canvas.ALL_SAVE_FLAG);

        cv.restore();
        return newmap;
    }

    /**
     * 从文件加载图片, 处理过的
     */
    private void loadPicFile() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;      //仅获取宽高, 不加载具体数据
        // First pass fills only outWidth and outHeight.
        BitmapFactory.decodeFile(mPath, options);

        // Sample size is image width over screen width, rounded up: a 4000 px wide photo on a 1080
        // px screen gives ceil(3.70) = 4, decoding about 1000 px wide. BitmapFactory rounds
        // inSampleSize down to a power of two, so 3 decodes as 2.
        int size = (int) Math.ceil((double) options.outWidth / (double) Display.getWidth());
        options.inJustDecodeBounds = false;
        options.inSampleSize = size;
        // RGB_565 stores 2 bytes per pixel with no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        for (int i = 0; i < Config.BITMAP_SIZE_SIMPLE.length - 1; i++) {
            if (size > Config.BITMAP_SIZE_SIMPLE[i]) {
                size = Config.BITMAP_SIZE_SIMPLE[i+1];
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(mPath, options);
        String orientation = "";
        // If reading the orientation fails, orientation stays empty and no rotation is applied.
        try {
            orientation = PicUtil.getOrientation(mPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int rotate = -1;
        // Orientations 6, 3 and 8 map to codes 3, 2 and 1, which the next switch turns into 90,
        // 180 and 270 degree rotations; 1 and any other value leave the bitmap as decoded.
        switch (orientation) {
            case "6":
                rotate = 3;
                break;
            case "3":
                rotate = 2;
                break;
            case "8":
                rotate = 1;
                break;
            case "1":break;
            default:
                break;
        }
        switch (rotate) {
            case 1:
                bitmap = PicUtil.rotate(bitmap, 270);
                break;
            case 2:
                bitmap = PicUtil.rotate(bitmap, 180);
                break;
            case 3:
                bitmap = PicUtil.rotate(bitmap, 90);
                break;
            default:
                break;
        }
        // setImageBitmap gives mImgTarget a BitmapDrawable, which saveInDisk casts to.
        mImgTarget.setImageBitmap(bitmap);
    }

    public void getLocation() {
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Asks for a single, most recent high-accuracy fix. A new client is created on each
        // onResume, and the previous one is released.
        mLocationOption.setOnceLocation(true);
        mLocationOption.setOnceLocationLatest(true);
        if (mLocationClient != null) mLocationClient.onDestroy();
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(mLocationListener);
        mLocationClient.setLocationOption(mLocationOption);
        // Fixes are delivered to mLocationListener.
        mLocationClient.startLocation();
    }

    /**
     * 点击完成
     */
    private void pushData() {
        // Runs on the main thread: merge, MediaStore insert and both broadcasts finish before
        // goToMainCleanUp is called.
        saveInDisk();
        //返回
        goToMainCleanUp();
    }

    /**
     * 保存图片到图库
     */
    private void saveInDisk() {
        Bitmap newOne;
        // 没有选择商品图片时直接保存原图
        if (!(mImgModel.getDrawable() instanceof BitmapDrawable)
                || ((BitmapDrawable)mImgModel.getDrawable()).getBitmap() == null) {
            // Without a model bitmap, mImgTarget's own bitmap is saved.
            newOne = ((BitmapDrawable)mImgTarget.getDrawable()).getBitmap();
        } else {
            // mImgModel's bitmap is the front layer and mImgTarget's photo the back.
            newOne = mergeTwoImg(((BitmapDrawable)mImgModel.getDrawable()).getBitmap(), ((BitmapDrawable)mImgTarget.getDrawable()).getBitmap());
        }

        // The saved image replaces the photo on screen; mImgModel keeps its bitmap.
        mImgTarget.setImageBitmap(newOne);

        String title;
        // Math.random()*1000 truncated gives a title from 0 to 999, so titles can repeat.
        int random= (int) (Math.random()*1000);
        if(random== Integer.MIN_VALUE) {
            random=0;
        } else {
            random=Math.abs(random);
        }title=Integer.toString(random);
        // insertImage returns a content URL string, or null when the insert fails;
        // notifyGalleryAddPic stops on null, but notifyObtainPic still sends it.
        String url = MediaStore.Images.Media.insertImage(getContentResolver(), newOne, title, "");
        notifyGalleryAddPic(url);
        notifyObtainPic(url);
    }

    /**
     * 广播通知获取一张图片
     * @param path url of the pic
     */
    private void notifyObtainPic(String path) {
        // Announces the saved image under the "const.action.url" action, using the same extra key
        // as the incoming path.
        Intent intent = new Intent("const.action.url");
        intent.putExtra("const.extra.string", path);
        sendBroadcast(intent);
    }

    /**
     * 添加图片到媒体库使其即时生效
     */
    private void notifyGalleryAddPic(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // insertImage answers a content URL, or null when nothing was saved.
        if (path == null) return;
        // The scan broadcast carries the content URL from insertImage as its data.
        Uri contentUri = Uri.parse(path);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * 从服务器拉取数据
     */
    private void fetchList() {
        Log.e(TAG, "fetchList() called");
        ServiceBuilder.getService()
          .getListProduct()
          .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Observer<String>() {
              @Override
              public void onSubscribe(Disposable d) {
                  addDisposable(d);
              }

              @Override
              public void onNext(String s) {
                  Log.e(TAG, "onNext: " + s);
                  // A response that needs a new login stops here, before parsing.
                  if (shouldLoginAgain(s)) return;
                  try {
                      // Each fetch replaces the list, so a later resume shows each product once.
                      mArCollectList = ((App) getApplication()).getGson().fromJson(s,
                        new TypeToken<List<ArCollect>>(){}.getType());
                  } catch (Exception e) {
                      Log.e(TAG, "onNext: " + s);
                      Toast.makeText(PutGoodWithPicActivity.this, s, Toast.LENGTH_SHORT).show();
                  }
                  // ArCollectManager receives the same list instance the adapter shows.
                  ArCollectManager.getInstance().setList(mArCollectList);
                  mAdapter.reset(mArCollectList);
              }

              @Override
              public void onError(Throwable e) {
                  Log.e(TAG, "onError: ", e);
              }

              @Override
              public void onComplete() {}
          });
        // Logs right after subscribing, before any response is handled.
        Log.e(TAG, "fetchList: " + mDisposable.size());
    }

}
