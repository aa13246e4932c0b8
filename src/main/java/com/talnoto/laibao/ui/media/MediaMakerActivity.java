/*
 * A screen for creating, editing or deleting one server-side media record, made of an image plus a
 * name and description. The intent extras pick the mode: a parcelable entity opens an existing
 * record, and a file path starts a new one with that picture shown. The guid field is the state
 * that decides the path: 0 sends save to newMedia and delete to a plain finish, while any other
 * value sends them to modifyMedia and deleteMedia. Saving first posts the text fields, then writes
 * the displayed bitmap as a PNG named after the server reply and uploads it, with network and file
 * work on io threads and view updates on the main thread. Images arrive through onActivityResult
 * from the gallery or camera, or as a URL in a local broadcast, and file decodes are subsampled to
 * the display width and rotated by their EXIF orientation.
 */
package com.talnoto.laibao.ui.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.EntityT;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.dialog.ChoicePicDialog;
import com.talnoto.laibao.util.Display;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.PicUtil;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates, edits or deletes a media item.
 * The operations could be as follows.
 * 1. Choose a local file, a picture from the AR library or take a photo
 * 2. input the name and description of the media
 * 3. Upload the media
 */

public class MediaMakerActivity extends ToolbarActivity {
    private static final String TAG = "MediaMakerActivity";
    /**
     * Server id of the record being edited; 0 means a new item. Set from the intent entity, from
     * the digits of a create or modify reply, and reset to 0 by justDelete.
     */
    int guid = 0;
    ImageView target;
    EditText name;
    EditText desc;
    View save;
    TextView delete;
    View progress;
    View form;
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    private static final int REQUEST_CODE_CAPTURE_CAMERA = 2;
    /**
     * Path shared between createImageFile and onActivityResult: the file handed to the picker or
     * camera is read back from here once the result arrives.
     */
    String mCurrentPhotoPath;
    Bitmap mBitmap;//the pic user want to upload

    /**
     * Filled with the three source labels each time showMenuDialog runs; the index the user taps
     * selects album, camera or AR picker.
     */
    private CharSequence[] menus = new CharSequence[3];

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // The layout is inflated into the base toolbar activity's container, so every findViewById
        // below only works after this addView.
        FrameLayout frameLayout = findViewById(R.id.fragment_container);
        frameLayout.addView(View.inflate(this, R.layout.activity_make_media, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        target = findViewById(R.id.img_target);
        name = findViewById(R.id.ed_title);
        desc = findViewById(R.id.ed_content);
        save = findViewById(R.id.save);
        delete = findViewById(R.id.delete);
        progress = findViewById(R.id.progress);
        form = findViewById(R.id.form);

        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenuDialog();
            }
        });

        // Save needs valid text fields and an image in the ImageView; the drawable check also
        // covers a gallery decode that failed and set a null bitmap.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDataAvail()) {
                    if (target.getDrawable() == null) {
                        Toast.makeText(MediaMakerActivity.this, "请添加图片", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showProgress(true);
                    // A new item gets a create call followed by an image upload; an existing one
                    // is updated in place.
                    if (guid == 0)
                        newMedia();
                    else
                        modifyMedia();
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no record on the server there is nothing to delete, so the button just
                // closes the screen, which is why it is relabelled as cancel when the screen opens
                // with a file path.
                if (guid == 0) {
                    finish();
                } else {
                    showProgress(true);
                    deleteMedia(mMediaEntity.getGuid());
                }
            }
        });


        String path = getIntent().getStringExtra("const.extra.string");
        mMediaEntity = getIntent().getParcelableExtra("const.extra.data");

        // The entity wins over the path if both extras are present; with neither, the form starts
        // empty with guid 0.
        if (mMediaEntity != null) {
            name.setText(mMediaEntity.getSname());
            desc.setText(mMediaEntity.getDescription());
            guid = mMediaEntity.getGuid();
            // Edit mode shows the current server image by its guid; the bitmap saved later is read
            // from this ImageView, so the unchanged image is uploaded again if the user picks
            // nothing new.
            Glide.with(this).load(FileUtil.makeMediaUrl("" + mMediaEntity.getGuid())).asBitmap().into(target);
        } else if (!TextUtils.isEmpty(path)) {
            mBitmap = getBitmapFromFile(path);
            target.setImageBitmap(mBitmap);
            delete.setText("取消");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("const.action.url");
        // Registered here and unregistered in onDestroy so the receiver never calls into a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any local broadcast with this action replaces the picture with the image at the URL
            // in its string extra, showing the spinner until the load ends either way.
            if (intent.getAction().equals("const.action.url")) {
                showProgress(true);
                // Cancels any earlier Glide load into the ImageView, such as the edit-mode server
                // image, so it cannot finish later and overwrite the new pick.
                Glide.clear(target);
                Glide.with(MediaMakerActivity.this).load(intent.getStringExtra("const.extra.string")).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        showProgress(false);
                        mBitmap = resource;
                        target.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        showProgress(false);
                    }
                });
            }
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Only set in edit mode; the delete button reads its guid, and that path is only reached when
     * guid is nonzero, which happens only after an entity was loaded or a create or modify reply
     * set it.
     */
    MediaEntity mMediaEntity;

    /**
     * Both length checks run before any return so each empty field shows its error at once; focus
     * ends on the last field flagged. Example: empty name and empty description both get errors,
     * focus lands on the description, result false. A name of 10 or more characters fails
     * regardless of the description; 1 to 9 characters plus a non-empty description passes.
     */
    private boolean isDataAvail() {
        String n = name.getText().toString();
        String s = desc.getText().toString();

        if (n.length() < 1) {
            name.setError("文字太短,不能小于1");
            name.requestFocus();
        }
        if (s.length() < 1) {
            desc.setError("文字太短,不能小于1");
            desc.requestFocus();
        }

        if (name.length() >= 10) {
            name.setError("名字不能多于10个字");
            name.requestFocus();
            return false;
        } else if (n.length() < 1 || s.length() < 1) {
            return false;
        }
        return true;
    }

    /**
     * Result strings decide the outcome: "true" closes the screen, "Access denied!" shows a toast
     * and also closes, any other reply keeps the screen open with a failure toast.
     */
    private void deleteMedia(int guid) {
        ServiceBuilder.getService().deleteMedia("" + guid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String value) {
                        Log.e(TAG, "onNext: " + value);
                        // When the base class decides the session needs a new login, the reply is
                        // not handled further here.
                        if (shouldLoginAgain(value)) {
                            return;
                        }
                        showProgress(false);
                        switch (value) {
                            case "true":
                                finish();
                                break;
                            case "Access denied!":
                                Toast.makeText(MediaMakerActivity.this, "正在放置的，不能删除", Toast.LENGTH_SHORT).show();
                                finish();
                                break;
                            default:
                                Toast.makeText(MediaMakerActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showProgress(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Two-step save: the create call returns the new id as a string, which names the PNG file that
     * is then uploaded. Any upload failure removes the just-created record through justDelete.
     */
    private void newMedia() {
        final Map<String, Object> maps = new HashMap<>();
        maps.put("sname", name.getText().toString());
        maps.put("description", desc.getText().toString());
        // The bitmap is always taken from what the ImageView shows, so mBitmap values set by
        // earlier picks are overwritten here; this cast assumes the drawable is a BitmapDrawable.
        mBitmap = ((BitmapDrawable) target.getDrawable()).getBitmap();


        ServiceBuilder.getService().newMedia(maps)
                .flatMap(new Function<String, ObservableSource<EntityT<String>>>() {
                    @Override
                    public ObservableSource<EntityT<String>> apply(String s) throws Exception {
                        // Only an all-digit reply is stored as the id; the file is named after the
                        // reply either way.
                        if (TextUtils.isDigitsOnly(s)) {
                            guid = Integer.valueOf(s);
                        }
                        File newPic;
                        // Width over 1000 is scaled down first, e.g. a 3000-pixel-wide pick is
                        // resized by PicUtil.reSize with 1000 before the PNG is written; narrower
                        // images are saved as they are.
                        if (mBitmap.getWidth() > 1000) {
                            newPic = FileUtil.saveInPng(PicUtil.reSize(mBitmap, 1000), s);
                        } else {
                            newPic = FileUtil.saveInPng(mBitmap, s);
                        }
                        Log.d(TAG, "apply: " + newPic.length() / 1024);
                        return FileUtil.uploadMedia(newPic);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<EntityT<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(EntityT<String> value) {
                        Log.e(TAG, "onNext: " + value);
                        showProgress(false);
                        // Any code other than 200 counts as a failed upload, and the record
                        // created in the first step is deleted.
                        if (value.getCode() == 200) {
                            Toast.makeText(MediaMakerActivity.this, "新增成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            justDelete(guid);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: " + e);
                        showProgress(false);
                        Toast.makeText(MediaMakerActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        justDelete(guid);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Only logs the result and touches no views, so no switch back to the main thread is needed.
     * The screen goes back to a new item, as the record is gone.
     */
    public void justDelete(int guid) {
        // guid is reset before the request is sent, so a later save on this screen goes through
        // newMedia again.
        MediaMakerActivity.this.guid = 0;
        ServiceBuilder.getService().deleteMedia("" + guid)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String value) {
                        Log.e(TAG, "onNext: " + value);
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
     * Same create-then-upload shape as newMedia, but the first call updates the text of record
     * guid, and a failed upload only shows a toast without deleting anything.
     */
    private void modifyMedia() {
        Map<String, Object> maps = new HashMap<>();
        maps.put("sname", name.getText().toString());
        maps.put("description", desc.getText().toString());

        mBitmap = ((BitmapDrawable) target.getDrawable()).getBitmap();

        ServiceBuilder.getService().modifyMedia("" + guid, maps)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) throws Exception {
                        return !shouldLoginAgain(s);
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Function<String, ObservableSource<EntityT<String>>>() {
                    @Override
                    public ObservableSource<EntityT<String>> apply(String guid) throws Exception {
                        // Clearing the disk cache lets the next load of this guid's URL fetch the
                        // new image rather than the cached old one.
                        Glide.get(MediaMakerActivity.this).clearDiskCache();

                        if (TextUtils.isDigitsOnly(guid)) {
                            MediaMakerActivity.this.guid = Integer.valueOf(guid);
                        }
                        File newPic;
                        if (mBitmap.getWidth() > 1000) {
                            newPic = FileUtil.saveInPng(PicUtil.reSize(mBitmap, 1000), guid);
                        } else {
                            newPic = FileUtil.saveInPng(mBitmap, guid);
                        }
                        Log.d(TAG, "apply: " + newPic.length() / 1024);
                        return FileUtil.uploadMedia(newPic);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<EntityT<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(EntityT<String> value) {
                        Log.e(TAG, "onNext: " + value);
                        if (value.getCode() == 200) {
                            finish();
                        } else {
                            showProgress(false);
                            Toast.makeText(MediaMakerActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showProgress(false);
                        Toast.makeText(MediaMakerActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        // Runs on the main thread right after subscribing, as Glide requires for clearMemory,
        // while the upload is still in flight.
        Glide.get(this).clearMemory();
    }

    @Override
    public void showProgress(boolean show) {
        if (show) {
            progress.setVisibility(View.VISIBLE);
            form.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
            form.setVisibility(View.VISIBLE);
        }
    }

    private void showMenuDialog() {
        menus[0] = "从照片库取";
        menus[1] = "从相机拍照";
        menus[2] = "从AR库取";
        new AlertDialog.Builder(this).setItems(menus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        getImageFromAlbum();
                        dialog.dismiss();
                        break;
                    case 1:
                        getImageFromCamera();
                        dialog.dismiss();
                        break;
                    case 2:
                        dialog.dismiss();
                        showChoiceDialog();
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    private void showChoiceDialog() {
        new ChoicePicDialog().show(getSupportFragmentManager(), TAG);
    }

    /**
     * Passes a new temp file as the output target with a crop request; a picker that honours these
     * writes the result there, which onActivityResult reads when no data URI comes back.
     */
    protected void getImageFromAlbum() {
        File photoFile = createImageFile();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        intent.putExtra("crop", "true");
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    protected void getImageFromCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles the capture action the menu choice silently does nothing,
        // avoiding an activity-not-found crash.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = createImageFile();
            if (photoFile != null) {
                // The camera app gets a content URI from FileProvider for the app's own file
                // rather than a raw file path, and writes the full-size photo there.
                Uri photoURI = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CODE_CAPTURE_CAMERA);
            }
        }
    }

    /**
     * The name is made unique by the millisecond timestamp, and createTempFile adds its own random
     * part. On IOException only a path in the cache directory is built; that file is not created
     * here.
     */
    private File createImageFile() {
        // Create an image file name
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
        mCurrentPhotoPath = image.getAbsolutePath();
        Log.e(TAG, "createImageFile: " + mCurrentPhotoPath);
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery results with a data URI are decoded from the resolved file path; results with
        // only extras are read from the temp file passed in getImageFromAlbum.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            if (data.getData() != null) {
                mBitmap = getBitmapFromIntent(data);
                target.setImageBitmap(mBitmap);
            } else if (data.getExtras() != null) {
                try {
                    target.setImageBitmap(PicUtil.getBitmap(mCurrentPhotoPath));
                } catch (IOException e) {
                    Log.e(TAG, "onActivityResult: ", e);
                }
            }
        } else if (requestCode == REQUEST_CODE_CAPTURE_CAMERA && resultCode == RESULT_OK && mCurrentPhotoPath != null) {
            // The path is cleared after use so a later camera result that failed cannot reuse an
            // old photo.
            mBitmap = getBitmapFromFile(mCurrentPhotoPath);
            target.setImageBitmap(mBitmap);
            mCurrentPhotoPath = null;
        }
    }

    /**
     * Reads only the bounds first, so the full image is not allocated just to learn its width,
     * then decodes with a sample size that brings the width near the screen width. Example: 3000
     * wide on a 1080 display gives ceil(2.78) = 3, which the decoder rounds down to the power of
     * two 2, so the bitmap is 1500 wide. An image narrower than the screen gets 1 and decodes at
     * full size.
     */
    private Bitmap getBitmapFromFile(String filePath) {
        // Get the dimensions of the View
        int targetW = Display.getWidth();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bmOptions);
        int photoW = bmOptions.outWidth;

        // Determine how much to scale down the image
        int scaleFactor = (int) Math.ceil(photoW / (double) targetW);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmOptions);

        return setImgOrientation(filePath, bitmap);
    }

    /**
     * Maps EXIF orientation codes to clockwise rotations: 3 is 180, 6 is 90, 8 is 270 degrees. Any
     * other code, a null orientation, which makes the switch throw, or any other exception returns
     * the bitmap unrotated.
     */
    private Bitmap setImgOrientation(String img, Bitmap bit) {
        try {
            String orientation = PicUtil.getOrientation(img);
            switch (orientation) {
                case "3":
                    bit = PicUtil.rotate(bit, 180);
                    break;
                case "6":
                    bit = PicUtil.rotate(bit, 90);
                    break;
                case "8":
                    bit = PicUtil.rotate(bit, 270);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bit;
    }

    private Bitmap getBitmapFromIntent(Intent data) {
        Bitmap b;
        Uri uri = data.getData();
        if (uri == null) {
            b = (Bitmap) data.getExtras().get("data");
        } else {
            try {
                mCurrentPhotoPath = FileUtil.getPath(this, uri);
                //取得图片的路径
                Log.e(TAG, "getBitmapFromIntent: " + mCurrentPhotoPath);
                //读到Bitmap对象里
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mCurrentPhotoPath, options);
                int width = options.outWidth;
                options.inJustDecodeBounds = false;
                // Only images wider than the display are subsampled: e.g. 2500 wide on a 1080
                // display gives ceil(2.31) = 3, decoded at 1250 because the decoder rounds the
                // sample size down to 2.
                if (width > Display.getWidth()) {
                    options.inSampleSize = (int) Math.ceil(width * 1.0 / Display.getWidth());
                }
                b = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
                Log.e(TAG, "getBitmapFromIntent: b.getwidth() : " + b.getWidth());

                try {
                    ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
                    String rotation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    // A missing orientation tag makes this switch throw, which the inner catch
                    // absorbs, keeping the decoded bitmap unrotated.
                    switch (rotation) {
                        case "1":
                            //图片不需要旋转
                            break;
                        case "3":
                            b = PicUtil.rotate(b, 180);
                            break;
                        case "6":
                            //90度顺时针旋转
                            b = PicUtil.rotate(b, 90);
                            break;
                        case "8":
                            b = PicUtil.rotate(b, 270);
                            //270度顺时针旋转
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, "目录为：" + uri);
                e.printStackTrace();
                b = null;
            }
        }

        return b;
    }
}
