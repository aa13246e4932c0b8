/*
 * Shows one saved picture and handles how the user gets, edits and shares it. The gallery and
 * camera buttons start an external activity that writes into sdcardTempFile, and onActivityResult
 * passes the resulting path to MergePicActivity. A "const.action.url" broadcast then sets
 * filePath, stores it under "const.pic.path" and displays it, and afterCreate reloads that stored
 * path each time the view is built. A long press opens a four-item menu, and the options menu
 * shares to WeChat. Each share fetches the account to get a nickname, uploads the picture, and
 * builds a link from the upload result.
 */
package com.talnoto.laibao.ui.main;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.talnoto.laibao.App;
import com.talnoto.laibao.Config;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.base.BaseFragment;
import com.talnoto.laibao.entity.EntityT;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.entity.UserEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.media.MediaMakerActivity;
import com.talnoto.laibao.ui.putGood.MergePicActivity;
import com.talnoto.laibao.util.Display;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.PicUtil;
import com.talnoto.laibao.util.ProgressDialog;
import com.talnoto.laibao.util.ShareUtil;
import com.talnoto.laibao.util.SpUtil;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

public class CameraFragment extends BaseFragment {
  /**
   * Request code for the album pick; it differs from the camera code 2 so onActivityResult can
   * tell the two results apart.
   */
  public static final int GET_PIC = 3;
  private static final int MY_PERMISSIONS_REQUEST = 1;
  private static final int REQUEST_CODE_CAPTURE_CAMERA = 2;
  private static final String TAG = "CameraFragment";
  //微信分享相关
  private static final String APP_ID = Config.WXKEY; //微信平台上
  /**
   * Stays null until the first WeChat share; regWx creates a new instance on every sendPic, and
   * onPause unregisters it.
   */
  private IWXAPI mIWXAPI;

  PhotoView target;
  /**
   * Placeholder only: showMenu replaces it with the four labels before building each dialog.
   */
  CharSequence[] menus = new CharSequence[4];
  /**
   * Receives the picture chosen on another screen. The "const.extra.string" extra is a Uri that is
   * resolved to a file path, saved to preferences so afterCreate can restore it, and decoded at
   * full size. It is registered in afterCreate and unregistered in onDestroy.
   */
  BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("const.action.url")) {
        filePath = FileUtil.getPath(getActivity(), Uri.parse(intent.getStringExtra("const.extra.string")));
        SpUtil.saveOrUpdate("const.pic.path", filePath);
        target.setImageBitmap(BitmapFactory.decodeFile(filePath));
      }
    }
  };
  /**
   * Path of the current picture; null or empty means there is nothing to show or share, and the
   * long press, save and share paths all check this.
   */
  String filePath;
  /**
   * Target file for the camera or picker output. It is saved in onSaveInstanceState and restored
   * in afterCreate, so onActivityResult can still use it if the fragment is recreated while the
   * external activity runs.
   */
  private File sdcardTempFile;
  /**
   * Written on the io thread in the flatMap step and read on the main thread when the share link
   * is built, which is why it is volatile.
   */
  volatile String name;

  public static CameraFragment newInstance() {

    Bundle args = new Bundle();

    CameraFragment fragment = new CameraFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override protected int getLayoutId() {
    return R.layout.fragment_camera;
  }

  @Override protected void afterCreate(Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    // Restores the pending output file before the click listeners below can replace it.
    if (savedInstanceState != null) sdcardTempFile = (File) savedInstanceState.getSerializable("const.pic.temp");
    getView().findViewById(R.id.ar_galley).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        getImageFromAlbum(GET_PIC);
      }
    });
    getView().findViewById(R.id.ar_camera).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        checkPermission();
      }
    });
    target = getView().findViewById(R.id.img_show);
    target.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        if (!TextUtils.isEmpty(filePath)) showMenu();
        return true;
      }
    });
    IntentFilter filter = new IntentFilter("const.action.url");
    ((BaseActivity) getActivity()).registerAppReceiver(mBroadcastReceiver, filter);

    filePath = SpUtil.findString("const.pic.path");
    if (!TextUtils.isEmpty(filePath)) {
      BitmapFactory.Options targetOptions = new BitmapFactory.Options();
      // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the sample
      // size can be chosen before the real decode.
      targetOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filePath, targetOptions);
      int sampleSize = (int) Math.ceil(targetOptions.outWidth / Display.getWidth());
      // Odd sample sizes are raised to the next even number; for example 3 becomes 4, while 2 and
      // 0 stay as they are.
      if (sampleSize % 2 > 0) sampleSize++;
      targetOptions.inJustDecodeBounds = false;
      targetOptions.inSampleSize = sampleSize;
      // RGB_565 uses 2 bytes per pixel instead of 4, which halves the bitmap's memory at the cost
      // of alpha.
      targetOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      Bitmap bitmap = BitmapFactory.decodeFile(filePath, targetOptions);
      // Stays empty if reading the orientation fails, so the switch below matches no case and the
      // bitmap is shown unrotated.
      String orientation = "";
      try {
        orientation = PicUtil.getOrientation(filePath);
      } catch (IOException e) {
        Log.e(TAG, "afterCreate: ", e);
      }
      // Each orientation code maps to one clockwise rotation: "8" to 270, "3" to 180 and "6" to 90
      // degrees. Any other value keeps the decoded bitmap as it is.
      switch (orientation) {
        case "8":
          bitmap = PicUtil.rotate(bitmap, 270);
          break;
        case "3":
          bitmap = PicUtil.rotate(bitmap, 180);
          break;
        case "6":
          bitmap = PicUtil.rotate(bitmap, 90);
          break;
      }
      target.setImageBitmap(bitmap);
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.share, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("const.pic.temp", sdcardTempFile);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.e(TAG, "onActivityResult: ");
    // Cancelled or failed results are ignored, so the temp file created for them is never opened.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case REQUEST_CODE_CAPTURE_CAMERA:
          // If the camera app returns a Uri, that Uri is used; otherwise the photo is expected in
          // the EXTRA_OUTPUT file created in gotoARcamera.
          if (data != null && data.getData() != null) {
            goToMerge(FileUtil.getPath(getActivity(), data.getData()));
          } else {
            goToMerge(sdcardTempFile.getAbsolutePath());
          }
          break;
        case GET_PIC:
          if (data != null && data.getData() != null) {
            goToMerge(FileUtil.getPath(getActivity(), data.getData()));
          } else if (data != null && data.getExtras() != null) {
            goToMerge(sdcardTempFile.getAbsolutePath());
          }
          break;
      }
    }
  }

  private void showMenu() {
    // The label order must match the switch indexes below: 0 creates a media item, 1 saves to the
    // gallery, 2 edits again and 3 deletes.
    menus=new String[]{"创建脸书","保存到相册","修改","删除"};
    new AlertDialog.Builder(getActivity()).setItems(menus, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0:
            shareToMedia();
            break;
          case 1:
            notifyGalleryAddPic();
            break;
          case 2:
            goToMerge(filePath);
            break;
          case 3:
            deletePic();
            break;
        }
      }
    }).show();
  }

  /**
   * Clears only the reference, the displayed image and the stored path. The stored path becomes
   * empty so afterCreate skips reloading it; the file on disk is left in place.
   */
  private void deletePic() {
    filePath=null;
    target.setImageResource(R.drawable.th);
    SpUtil.saveOrUpdate("const.pic.path","");
  }

  /**
   * Runs the same fetch-account, upload and share chain as sendPic, but targets QQ and builds the
   * ShareAction inline instead of calling actualShare.
   */
  private void sendPicQQ() {
    if (TextUtils.isEmpty(filePath)) {
      Toast.makeText(getActivity(), "请先合成照片", Toast.LENGTH_SHORT).show();
    } else {
      ProgressDialog.show(getActivity());
      ServiceBuilder.getService()
          .getAccount(UserManager.getInstance().getLoginEntity().getGuid() + "")
          .map(new Function<String, String>() {
            @Override public String apply(String s) throws Exception {
              // When shouldLoginAgain flags the response, this returns null; RxJava 2 rejects null
              // values, so the chain then goes to onError, which dismisses the progress dialog.
              return ((BaseActivity) getActivity()).shouldLoginAgain(s) ? null : s;
            }
          })
          .flatMap(new Function<String, ObservableSource<EntityT<String>>>() {
            @Override
            public ObservableSource<EntityT<String>> apply(String value) throws Exception {
              Log.d(TAG, "onNext() called with: value = [" + value + "]");
              Type type = new TypeToken<List<UserEntity>>() {
              }.getType();
              List<UserEntity> entity = App.get().getGson().fromJson(value, type);
              // Takes the nickname of the first user in the parsed list; an empty list throws here
              // and also ends in onError.
              name = ShareUtil.getUTF8(ShareUtil.getUTF8(entity.get(0).getNickname()));
              // The upload observable is flattened into the chain, so onNext receives the upload
              // result, whose trimmed content goes into the share link.
              return FileUtil.uploadSharePic(new File(filePath));
            }
          })
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Observer<EntityT<String>>() {
            @Override public void onSubscribe(Disposable d) {
              // Hands the subscription to the base fragment's disposable tracking instead of
              // keeping it here.
              addDisposable(d);
            }

            @Override public void onNext(EntityT<String> value) {
              ProgressDialog.dismiss();
              if (value != null) {
                UMImage m = new UMImage(getActivity(),
                    new File(filePath));
                new ShareAction(getActivity())
                    .setPlatform(SHARE_MEDIA.QQ)
                    .withText("强悍的合成，不需要解释")
                    .withTitle("来宝二次元")
                    .withMedia(m)
                    .withTargetUrl(FileUtil.makeShareUrl(name, UserManager.getInstance().getLoginEntity().getGuid()+"",
                        value.getContent().trim()))
                    .setCallback(new UMShareListener() {
                      @Override public void onResult(SHARE_MEDIA share_media) {
                        Log.d(TAG, "onResult() called with: share_media = [" + share_media + "]");
                      }

                      @Override
                      public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                      }

                      @Override public void onCancel(SHARE_MEDIA share_media) {
                        Log.d(TAG, "onCancel() called with: share_media = [" + share_media + "]");
                      }
                    })
                    .share();
              }
            }

            @Override public void onError(Throwable e) {
              ProgressDialog.dismiss();
              Log.e(TAG, "onError: " + e);
            }

            @Override public void onComplete() {

            }
          });
    }
  }

  /**
   * Lists the account's media items and opens MediaMakerActivity with the current path only when
   * fewer than three exist. If a new login is needed, nothing opens and onComplete just dismisses
   * the dialog.
   */
  private void shareToMedia() {
    if (!TextUtils.isEmpty(filePath)) {
      ProgressDialog.show(getActivity());
      Map<String, Object> args = new HashMap<>();
      args.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid());
      ServiceBuilder.getService().listMedias(args)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Observer<String>() {
            @Override public void onSubscribe(Disposable d) {
              addDisposable(d);
            }

            @Override public void onNext(String value) {
              if (!((BaseActivity) getActivity()).shouldLoginAgain(value)) {
                Type type = new TypeToken<List<MediaEntity>>() {
                }.getType();
                List<MediaEntity> list = ((App) getActivity().getApplication()).getGson()
                    .fromJson(value, type);
                // For example, two existing items open the maker, while three or more show the
                // "full" toast.
                if (list.size() >= 3) {
                  Toast.makeText(getActivity(), "脸书已满", Toast.LENGTH_SHORT).show();
                } else {
                  Intent i = new Intent(getActivity(), MediaMakerActivity.class);
                  i.putExtra("const.extra.string", filePath);
                  startActivity(i);
                }
              }
            }

            @Override public void onError(Throwable e) {
              ProgressDialog.dismiss();
            }

            @Override public void onComplete() {
              ProgressDialog.dismiss();
            }
          });
    }
  }

  /**
   * Creates a fresh output file and opens a picker with the output and crop extras.
   * onActivityResult uses a returned Uri first and falls back to this file.
   */
  protected void getImageFromAlbum(int requestCode) {
    sdcardTempFile = createImageFile();
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
    intent.putExtra("crop", "true");
    startActivityForResult(intent, requestCode);
  }

  private void gotoARcamera() {
    sdcardTempFile = createImageFile();
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The authority is the package name plus ".provider", so it must match a FileProvider declared
    // under that name for getUriForFile to succeed.
    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
        getActivity().getApplicationContext().getPackageName() + ".provider", sdcardTempFile));
    startActivityForResult(takePictureIntent, REQUEST_CODE_CAPTURE_CAMERA);
  }

  /**
   * Builds a unique .jpg in the app's external Pictures directory; createTempFile adds random
   * characters after the timestamp prefix. If that throws, only a File object pointing into the
   * cache directory is returned, and nothing is created on disk.
   */
  private File createImageFile() {
    // Create an image file name
    String timeStamp = "" + System.currentTimeMillis();
    String imageFileName = "JPEG_" + timeStamp + "_";
    File file = null;
    File storageDir =
        getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    try {
      file = File.createTempFile(
          imageFileName,  /* prefix */
          ".jpg",         /* suffix */
          storageDir      /* directory */
      );
    } catch (IOException e) {
      file = new File(
          getActivity().getCacheDir().getAbsolutePath() + "/" + timeStamp + "_pic.jpg");
    }

    return file;
  }

  /**
   * Every new or re-edited picture goes through MergePicActivity, which receives the path in
   * "const.extra.string".
   */
  private void goToMerge(String path) {
    Intent i = new Intent(getActivity(), MergePicActivity.class);
    i.putExtra("const.extra.string", path);
    startActivity(i);
  }

  /**
   * Asks the media scanner to index the existing file so it shows up in the gallery; no copy is
   * made.
   */
  private void notifyGalleryAddPic() {
    if (!TextUtils.isEmpty(filePath)) {
      Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      mediaScanIntent.setData(Uri.fromFile(new File(filePath)));
      getActivity().sendBroadcast(mediaScanIntent);
      Toast.makeText(getActivity(), "保存到相册，请稍后", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Returns true for the two share items it handles and passes any other item to the superclass.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.menu_share_wx:
        sendPic(SHARE_MEDIA.WEIXIN);
        break;
      case R.id.menu_share_c:
        sendPic(SHARE_MEDIA.WEIXIN_CIRCLE);
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  /**
   * Inside this method, target is the share platform parameter, not the PhotoView field. The
   * WeChat install check runs before any network call, so no progress dialog is shown when WeChat
   * is missing.
   */
  private void sendPic(final SHARE_MEDIA target) {
    if (TextUtils.isEmpty(filePath)) {
      Toast.makeText(getActivity(), "请先合成照片", Toast.LENGTH_SHORT).show();
    } else {
      regWx();
      if (!mIWXAPI.isWXAppInstalled()) {
        Toast.makeText(getActivity(), "请安装微信", Toast.LENGTH_SHORT).show();
      } else {
        ProgressDialog.show(getActivity());
        ServiceBuilder.getService()
            .getAccount(UserManager.getInstance().getLoginEntity().getGuid() + "")
            .map(new Function<String, String>() {
              @Override public String apply(String s) throws Exception {
                return ((BaseActivity) getActivity()).shouldLoginAgain(s) ? null : s;
              }
            })
            .flatMap(new Function<String, ObservableSource<EntityT<String>>>() {
              @Override
              public ObservableSource<EntityT<String>> apply(String value) throws Exception {
                Log.d(TAG, "onNext() called with: value = [" + value + "]");
                Type type = new TypeToken<List<UserEntity>>() {
                }.getType();
                List<UserEntity> entity = App.get().getGson().fromJson(value, type);
                name = ShareUtil.getUTF8(ShareUtil.getUTF8(entity.get(0).getNickname()));
                return FileUtil.uploadSharePic(new File(filePath));
              }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<EntityT<String>>() {
              @Override public void onSubscribe(Disposable d) {
                addDisposable(d);
              }

              @Override public void onNext(EntityT<String> value) {
                ProgressDialog.dismiss();
                // A null upload result closes the dialog without sharing.
                if (value != null) actualShare(value, target);
              }

              @Override public void onError(Throwable e) {
                ProgressDialog.dismiss();
                Log.e(TAG, "onError: " + e);
              }

              @Override public void onComplete() {

              }
            });
      }
    }
  }

  /**
   * Builds the link from name, the user's guid and the trimmed upload content. It depends on name
   * having been set by the earlier flatMap step, so it is only called from that chain's onNext.
   */
  public void actualShare(EntityT<String> value, SHARE_MEDIA type) {
    UMImage m = new UMImage(getActivity(), new File(filePath));
    new ShareAction(getActivity()).setPlatform(type)
        .withTitle("来宝二次元")
        .withText("强悍的合成，相片内容不再有边界")
        .withMedia(m)
        .withTargetUrl(
            FileUtil.makeShareUrl(name, UserManager.getInstance().getLoginEntity().getGuid() + "",
                value.getContent().trim()))
        .setCallback(new UMShareListener() {
          @Override public void onResult(SHARE_MEDIA share_media) {
            Log.d(TAG, "onResult() called with: share_media = [" + share_media + "]");
          }

          @Override public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Log.d(TAG, "onError() called with: share_media = [" + share_media + "], throwable = ["
                + throwable
                + "]");
          }

          @Override public void onCancel(SHARE_MEDIA share_media) {
            Log.d(TAG, "onCancel() called with: share_media = [" + share_media + "]");
          }
        })
        .share();
  }

  @Override public void onResume() {
    super.onResume();
  }

  /**
   * Pairs with regWx: the WeChat registration is released each time the fragment pauses, and the
   * next share registers it again.
   */
  @Override public void onPause() {
    if (mIWXAPI != null) {
      mIWXAPI.unregisterApp();
    }
    super.onPause();
  }

  /**
   * Removes the receiver registered in afterCreate before the fragment is destroyed.
   */
  @Override public void onDestroy() {
    getActivity().unregisterReceiver(mBroadcastReceiver);
    super.onDestroy();
  }

  private void regWx() {
    //初始化微信
    mIWXAPI = WXAPIFactory.createWXAPI(getActivity(), APP_ID, true);
    //将应用的appid注册到微信
    mIWXAPI.registerApp(APP_ID);
  }

  /**
   * Only the CAMERA permission decides the path, although both CAMERA and WRITE_EXTERNAL_STORAGE
   * are requested together. If CAMERA is granted, the camera opens at once; otherwise a rationale
   * dialog or a direct request follows, and onRequestPermissionsResult continues from there.
   */
  private void checkPermission() {

    final String[] mPermissionList = new String[] {
        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
          Manifest.permission.CAMERA)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        new AlertDialog.Builder(getActivity()).setMessage("需要拍照功能")
            .setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(mPermissionList, MY_PERMISSIONS_REQUEST);
                  }
                })
            .show();
      } else {
        // No explanation needed, we can request the permission.
        requestPermissions(mPermissionList, MY_PERMISSIONS_REQUEST);
      }
    } else {
      gotoARcamera();
    }
  }

  /**
   * Only the first result, CAMERA, is checked. A denial shows a dialog that can request CAMERA
   * alone again, and a grant opens the camera. An empty result array, which happens when the
   * request is interrupted, does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST: {
        if (grantResults.length > 0
            && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          // Permission denied: explain and offer to ask again
          new AlertDialog.Builder(getActivity()).setMessage("程序将无法运作")
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  requestPermissions(new String[] { android.Manifest.permission.CAMERA },
                      MY_PERMISSIONS_REQUEST);
                }
              })
              .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              })
              .show();
        } else if (grantResults.length > 0) {
          gotoARcamera();
        }
        return;
      }
    }
  }
}
