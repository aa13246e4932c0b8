/*
 * Shows the signed-in user's profile screen: a head image, a male/female choice, a settings
 * fragment and a log-out control. Tapping the head opens a two-item dialog. One item launches an
 * image-pick intent with crop extras and the other a camera intent, and both are aimed at a fresh
 * temp file kept in sdcardTempFile. onActivityResult then reads the picture from that file or from
 * the returned Intent, scales it, shows it, saves it as JPEG and uploads it. Changing the radio
 * choice updates the held user entity and posts the value. Log-out swaps the content for a
 * progress view, then either returns to the login screen or restores the views.
 */
package com.talnoto.laibao.ui.user;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.entity.EntityT;
import com.talnoto.laibao.manager.ActivityQueueManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.login.LoginActivity;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.PicUtil;
import com.talnoto.laibao.util.rx.RxUtil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UserActivity extends BaseActivity {

    private static final String TAG = "UserActivity";

    /**
     * Edge length in pixels of the head image. It serves as the crop output width and height for
     * the picker, as the width threshold for camera thumbnails, and as the size passed to
     * PicUtil.reSize.
     */
    public static final int HEAD_WIDTH = 150;

    Toolbar mToolbar;
    RadioGroup mRadioGroup;
    ImageView mHead;
    /**
     * mProgress replaces mLoginOut and mPreview during log-out; showProgress and hideProgress
     * toggle all three together.
     */
    View mLoginOut, mProgress, mPreview;

    /**
     * Holds the Glide request for the server head image, so onActivityResult can cancel it with
     * Glide.clear before showing a newly chosen picture; otherwise a slow server load could
     * replace it afterwards.
     */
    Target<GlideDrawable> mTarget;

    /**
     * onActivityResult takes the camera branch only for this code; any other successful result is
     * treated as an album pick.
     */
    private static final int REQUEST_CODE_CAPTURE_CAMERA = 2;
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    /**
     * Filled in showChoiceDialog; the index of each entry is the which value the dialog reports.
     */
    private CharSequence[] menus = new CharSequence[2];

    /**
     * Reassigned before every pick or camera launch and read back in onActivityResult, so it
     * always refers to the file of the latest launch.
     */
    private File sdcardTempFile;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        mHead = findViewById(R.id.img_head);
        mHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChoiceDialog();
            }
        });
        mRadioGroup = findViewById(R.id.radioGroup);
        RadioButton male = findViewById(R.id.male);
        RadioButton female = findViewById(R.id.female);
        // The saved sex is applied before the change listener is attached, so this initial
        // setChecked does not post anything to the server; isSex() true maps to the male button.
        if (UserManager.getInstance().getUserEntity().isSex()) {
            male.setChecked(true);
        } else {
            female.setChecked(true);
        }
        // Only the two known button ids trigger a post; any other checked id is ignored.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (group.getCheckedRadioButtonId() == R.id.male) {
                    postSex(true);
                } else if (group.getCheckedRadioButtonId() == R.id.female) {
                    postSex(false);
                }
            }
        });
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The toolbar shows no title, only the up arrow.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The settings fragment goes into the same container that mPreview refers to, so
        // showProgress hides it during log-out.
        Fragment fragment = new UserSettingFragment();
        getFragmentManager().beginTransaction()
                .add(R.id.framelayout, fragment).commit();
        mLoginOut = findViewById(R.id.loginout);
        mLoginOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress view is shown before the request starts so the log-out control
                // cannot be tapped again while it runs.
                showProgress();
                loginOut();
            }
        });
        mProgress = findViewById(R.id.progress);
        mPreview = findViewById(R.id.framelayout);
        // Loads the head image by login guid with both Glide caches bypassed, so each visit
        // fetches the current server image rather than a copy cached before an upload; the camera
        // placeholder shows until it arrives.
        mTarget = Glide.with(UserActivity.this).load(FileUtil.makeHeadUrl(UserManager.getInstance().getLoginEntity().getGuid() + ""))
                .placeholder(R.drawable.ic_camera_round)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        // The bitmap is copied into the view by hand because the request targets a
                        // SimpleTarget rather than the ImageView itself.
                        mHead.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                    }
                });
    }

    /**
     * Updates the held user entity before posting {"sex": value} for that entity's guid on the io
     * scheduler; the reply and any error are only logged.
     */
    private void postSex(boolean sex) {
        Map<String, Object> map = new HashMap<>();
        map.put("sex", sex);
        UserManager.getInstance().getUserEntity().setSex(sex);
        ServiceBuilder.getService()
                .setAccount(UserManager.getInstance().getUserEntity().getGuid() + "", map)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable.add(d);
                    }

                    @Override
                    public void onNext(String string) {
                        Log.e(TAG, "onNext: " + string);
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

    /**
     * Item 0 starts the album picker and item 1 the camera, each with its own request code for
     * onActivityResult to branch on.
     */
    private void showChoiceDialog() {
        menus[0] = "从照片库取";
        menus[1] = "从相机拍照";
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setItems(menus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                getImageFromAlbum(REQUEST_CODE_PICK_IMAGE);
                                dialog.dismiss();
                                break;

                            case 1:
                                getImageFromCamera(REQUEST_CODE_CAPTURE_CAMERA);
                                dialog.dismiss();
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * 开启图库
     */
    protected void getImageFromAlbum(int requestCode) {
        // Asks the picker to crop a 1:1 square of HEAD_WIDTH pixels and write it to the temp file
        // through a file Uri; if no file is written, onActivityResult decodes the returned Uri
        // instead.
        sdcardTempFile = createImageFile();
        Intent getAlbum = new Intent(Intent.ACTION_PICK);
        getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        getAlbum.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
        getAlbum.putExtra("crop", "true");
        getAlbum.putExtra("aspectX", 1);
        getAlbum.putExtra("aspectY", 1);
        getAlbum.putExtra("outputX", HEAD_WIDTH);
        getAlbum.putExtra("outputY", HEAD_WIDTH);
        startActivityForResult(getAlbum, requestCode);
    }

    /**
     * 开启相机拍照
     */
    protected void getImageFromCamera(int requestCode) {
        // The camera receives a content Uri from the FileProvider registered under the package
        // name plus ".provider", so it can write the full-size photo into the temp file.
        sdcardTempFile = createImageFile();
        Intent getImageByCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        getImageByCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", sdcardTempFile));
        startActivityForResult(getImageByCameraIntent, requestCode);
    }

    /**
     * Names the file from the current millis, e.g. 12345 gives the prefix JPEG_12345_, and
     * createTempFile adds a unique part and ".jpg" in the app's external Pictures directory. On
     * IOException the method falls back to a cache-dir path such as 12345_pic.jpg; that path is
     * only named here, not created.
     */
    private File createImageFile() {
        String timeStamp = System.currentTimeMillis() + "";
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            image = new File(getCacheDir().getAbsolutePath() + "/" + timeStamp + "_pic.jpg");
        }
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: ");
        // A cancelled result leaves the current head image and any pending Glide load untouched.
        if (resultCode == RESULT_OK) {
            // Drops Glide's memory cache and cancels the server head load, so neither can
            // overwrite the picture about to be shown.
            Glide.get(App.get()).clearMemory();
            Glide.clear(mTarget);
            //用户选择了图片，或拍摄了图片
            Bitmap head = null;
            try {
                if (requestCode == REQUEST_CODE_CAPTURE_CAMERA) {
                    // With EXTRA_OUTPUT set, the camera may return no Intent, or one with neither a
                    // Uri nor a bitmap; the photo is then only in the temp file.
                    if (data == null || data.getData() == null && data.getParcelableExtra("data") == null) {
                        head = PicUtil.getBitmap(sdcardTempFile.getAbsolutePath());
                        head = PicUtil.reSize(head, HEAD_WIDTH);
                    } else {
                        // Without a Uri, the camera returned only a thumbnail in the "data" extra.
                        // Only a thumbnail wider than HEAD_WIDTH is passed through reSize: a 200
                        // px image is resized, while a 120 px one is kept as is.
                        if (data.getData() == null) {
                            Bitmap img = (Bitmap) data.getExtras().get("data");
                            if (img.getWidth() > HEAD_WIDTH) {
                                head = PicUtil.reSize(img, HEAD_WIDTH);
                            } else {
                                head = img;
                            }
                        } else {
                            // FileUtil.getPath turns the returned Uri into a file path for
                            // BitmapFactory.
                            head = BitmapFactory.decodeFile(FileUtil.getPath(this, data.getData()));
                        }
                    }
                } else {
                    // The album branch prefers the cropped temp file. If that file is missing or
                    // does not decode, it resolves the Uri returned by the picker instead.
                    if (sdcardTempFile.exists()) {
                        head = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
                    }
                    if (head == null) {
                        head = BitmapFactory.decodeFile(FileUtil.getPath(this, data.getData()));
                    }
                }
                // A null bitmap means nothing decodable came back, so the shown head, the saved
                // file and the server copy stay as they were.
                if (head == null) {
                    return;
                }
            } catch (IOException e) {
                Log.e(TAG, "onActivityResult: ", e);
                return;
            }
            // Every branch is resized to HEAD_WIDTH here before the bitmap is displayed, saved and
            // uploaded.
            head = PicUtil.reSize(head, HEAD_WIDTH);
            mHead.setImageBitmap(head);
            // The JPEG is saved under photo_ plus the login guid, and that file is uploaded for
            // the same guid.
            File bf = FileUtil.saveInJpg(head, "photo_" + UserManager.getInstance().getLoginEntity().getGuid());
            // retry(3) resubscribes the upload up to three more times after an error.
            // doOnSubscribe sits below retry, so Glide's disk cache is cleared once per
            // subscription rather than once per attempt, which keeps later head loads from reusing
            // a stale file.
            FileUtil.uploadHead(UserManager.getInstance().getLoginEntity().getGuid() + "", bf)
                    .retry(3)
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            Glide.get(App.get()).clearDiskCache();
                        }
                    })
                    .compose(RxUtil.<EntityT<String>>ioToMain())
                    .subscribe(new Observer<EntityT<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposable(d);
                        }

                        @Override
                        public void onNext(EntityT<String> stringEntityT) {
                            // Only server code 200 counts as success; any other code shows the
                            // failure toast.
                            if (stringEntityT.getCode() == 200) {
                                Toast.makeText(UserActivity.this, "头像已上传", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(UserActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Reached only after retry has used up its three resubscriptions.
                            Toast.makeText(UserActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * hideProgress reverses exactly these three visibility changes.
     */
    private void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mLoginOut.setVisibility(View.INVISIBLE);
        mPreview.setVisibility(View.INVISIBLE);
    }

    /**
     * When the server replies, every queued activity is finished, the held user data is cleared,
     * LoginActivity is started and this activity finishes. On error the normal views come back so
     * log-out can be tried again.
     */
    private void loginOut() {
        ServiceBuilder.getService().loginOut()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String string) {
                        Log.e(TAG, "onNext: " + string);
                        ActivityQueueManager.getInstance().finishAll();
                        UserManager.getInstance().clean();
                        Intent i = new Intent(UserActivity.this, LoginActivity.class);
                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Restores the log-out control and settings that showProgress hid.
                        hideProgress();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void hideProgress() {
        mProgress.setVisibility(View.INVISIBLE);
        mLoginOut.setVisibility(View.VISIBLE);
        mPreview.setVisibility(View.VISIBLE);
    }
}
