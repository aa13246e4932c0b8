/*
 * Creates a new AR collection item or edits an existing one, chosen by the int extra
 * "const.extra.int": -1 means create, and any other value indexes the list held by
 * ArCollectManager. In create mode a picture is taken from the gallery or the camera and handed to
 * MakerActivity. The path MakerActivity returns is stored in pathName and decoded into target. The
 * add button checks the name and description and sends them to the server. When a picture is
 * involved, the returned product id goes into id, the bitmap is saved as a PNG named after it and
 * uploaded, and a failed save removes the product again through justDelete.
 */
package com.talnoto.laibao.ui.MyArCollect;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.EntityT;
import com.talnoto.laibao.manager.ArCollectManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.cv.MakerActivity;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.ProgressDialog;
import com.talnoto.laibao.util.rx.RxUtil;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * afterCreate, showToolbar, shouldLoginAgain and addDisposable are inherited from ToolbarActivity;
 * every network subscription in this class is handed to addDisposable.
 */
public class NewArCollectActivity extends ToolbarActivity {

    /**
     * ARcollect新建页面
     */
    private static final int GET_CAMERA = 0,
            REQUEST_CODE_PICK_IMAGE = 1,
            REQUEST_CODE_CAPTURE_CAMERA = 2,
            MY_PERMISSIONS_REQUEST = 1,
            MAKE_ICON = 3;
    private static final String TAG = "NewArCollectActivity";
    private Button mBtnAdd;
    private EditText mEdname;
    private EditText mEdDesc;
    private ImageView mImgPic;
    /**
     * Filled only from the MAKE_ICON result; while it is empty, create mode refuses to save and
     * edit mode takes the text-only branch.
     */
    private String pathName;
    /**
     * Target file for the camera or gallery output; replaced with a fresh file on each pick, and
     * read back in onActivityResult when the result carries no usable Uri.
     */
    private File sdcardTempFile;

    /**
     * Two entries, refilled each time the chooser opens; index 0 is the gallery and index 1 is the
     * camera, matching the which value in showChoiceDialog.
     */
    private CharSequence[] menus = new CharSequence[2];
    /**
     * Position in ArCollectManager's list of the item being edited, or -1 when a new item is being
     * created.
     */
    private int mIndex;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        ((FrameLayout) findViewById(R.id.fragment_container))
                .addView(View.inflate(this, R.layout.activity_new_collect,
                        null), new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        showToolbar();

        // Any extra other than -1 is used directly as a list index below, so the caller must pass
        // a position that exists in ArCollectManager's list.
        mIndex = getIntent().getIntExtra("const.extra.int", -1);
        // The camera writes into this file, and the screen may be recreated before it returns.
        if (savedInstanceState != null) sdcardTempFile = (File) savedInstanceState.getSerializable("const.pic.temp");
        mEdDesc = findViewById(R.id.ed_content);
        mEdname = findViewById(R.id.ed_title);
        mImgPic = findViewById(R.id.img_pic);
        // Tapping the picture opens the source chooser only in create mode; in edit mode the tap
        // does nothing.
        mImgPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIndex == -1) {
                    showChoiceDialog();
                }
            }
        });
        mBtnAdd = findViewById(R.id.btn_add);
        // Create mode needs a picture before posting. Edit mode sends only the text when no new
        // picture was made, and text plus image otherwise.
        mBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIndex == -1) {
                    if (TextUtils.isEmpty(pathName)) {
                        Toast.makeText(NewArCollectActivity.this, "请先添加模型", Toast.LENGTH_SHORT).show();
                    } else {
                        postNewAr();
                    }
                } else {
                    if (TextUtils.isEmpty(pathName)) {
                        modifyArStr();
                    } else {
                        modifyArAll();
                    }

                }
            }
        });

        // Edit mode: prefills the fields from the stored entry, leaving a field untouched when the
        // stored value is empty, and relabels the button as "save".
        if (mIndex != -1) {
            if (!TextUtils.isEmpty(ArCollectManager.getInstance().getList().get(mIndex).getSname())) {
                mEdname.setText(ArCollectManager.getInstance().getList().get(mIndex).getSname());
            }
            if (!TextUtils.isEmpty(ArCollectManager.getInstance().getList().get(mIndex).getDescription())) {
                mEdDesc.setText(ArCollectManager.getInstance().getList().get(mIndex).getDescription());
            }
            mBtnAdd.setText("保存");
            // The picture is loaded from a URL built from the entry's guid, with R.drawable.th
            // shown until it arrives.
            Glide.with(this).load(FileUtil.makeArPicUrl(ArCollectManager.getInstance().getList().get(mIndex).getGuid() + ""))
                    .placeholder(R.drawable.th).into(mImgPic);
        }
    }


    /**
     * Updates name and description of the edited product, then saves target as a PNG under the
     * returned id and uploads it. A failure toasts and calls justDelete.
     */
    private void modifyArAll() {
        // Every whitespace character is removed, inner ones included, so "my model" is sent as
        // "mymodel" and a name of only spaces counts as empty.
        String name = mEdname.getText().toString().replaceAll("\\s", "");
        String content = mEdDesc.getText().toString().replaceAll("\\s", "");
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请填完整信息", Toast.LENGTH_SHORT).show();
        } else if (name.length() >= 10) {
            Toast.makeText(this, "名字不能多于10个字", Toast.LENGTH_SHORT).show();
        } else {
            ProgressDialog.show(this);
            Map<String, String> args = new HashMap<>();
            args.put("sname", name);
            args.put("description", content);
            // The guid is turned into a string by concatenation because modifyProduct takes the id
            // as a String path argument.
            ServiceBuilder.getService().modifyProduct(ArCollectManager.getInstance().getList().get(mIndex).getGuid() + "", args)
                    .map(new Function<String, String>() {
                        @Override
                        public String apply(String s) throws Exception {
                            // Returning null from an RxJava 2 map makes the stream fail with a
                            // NullPointerException, so a reply that needs a fresh login ends in
                            // onError instead of reaching the upload.
                            return shouldLoginAgain(s) ? null : s;
                        }
                    })
                    .flatMap(new Function<String, ObservableSource<EntityT<String>>>() {
                        @Override
                        public ObservableSource<EntityT<String>> apply(String s) throws Exception {
                            // The server's reply is kept as the product id so that justDelete can
                            // remove it if the upload fails.
                            id = s;
                            // The PNG is named "Product_" plus the id; for a reply of "42" the
                            // file is Product_42.
                            File temp = FileUtil.saveInPng(target, "Product_" + s);
                            return FileUtil.uploadAR(temp);
                        }
                    }).compose(RxUtil.ioToMain()).subscribeWith(new Observer<EntityT<String>>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposable(d);
                        }

                        @Override
                        public void onNext(EntityT<String> value) {
                            ProgressDialog.dismiss();
                            // Only code 200 counts as success; any other code shows the failure
                            // toast and deletes the product under id.
                            if (value.getCode() == 200) {
                                Toast.makeText(NewArCollectActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(NewArCollectActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                justDelete();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // id is not cleared before this call, so justDelete here removes
                            // whatever product id holds when the error arrives.
                            Toast.makeText(NewArCollectActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                            ProgressDialog.dismiss();
                            justDelete();
                        }

                        @Override
                        public void onComplete() {

                        }

                    });
        }
    }

    /**
     * Lets the user pick the picture source; both choices end in onActivityResult and from there
     * in gotoMaker.
     */
    private void showChoiceDialog() {
        menus[0] = "从照片库取";
        menus[1] = "从相机拍照";
        new AlertDialog.Builder(this)
                .setItems(menus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                getImageFromAlbum(REQUEST_CODE_PICK_IMAGE);
                                dialog.dismiss();
                                break;
                            case 1:
                                // Only the camera path goes through the permission check; the
                                // gallery pick starts at once.
                                checkPermission(REQUEST_CODE_CAPTURE_CAMERA);
                                dialog.dismiss();
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Only CAMERA is checked, but CAMERA and storage are requested together. id is used only when
     * the permission is already granted. After a prompt, onRequestPermissionsResult opens the
     * camera with REQUEST_CODE_CAPTURE_CAMERA directly.
     */
    private void checkPermission(final int id) {
        // Both permissions are asked for in one request, so grantResults in
        // onRequestPermissionsResult has CAMERA first.
        final String[] mPermissionList = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                // Shown when the user refused before; the request is sent only after OK is
                // pressed, and dismissing the dialog sends nothing.
                new AlertDialog.Builder(this)
                        .setMessage("需要拍照功能")
                        .setPositiveButton(getString(android.R.string.ok), new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(NewArCollectActivity.this,
                                                mPermissionList,
                                                MY_PERMISSIONS_REQUEST);
                                    }
                                })
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        mPermissionList,
                        MY_PERMISSIONS_REQUEST);
            }
        } else {
            // Camera permission is already held, so the camera starts with the caller's request
            // code.
            getImageFromCamera(id);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending output file across recreation so onActivityResult can still find the
        // photo.
        outState.putSerializable("const.pic.temp", sdcardTempFile);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Check which request we're responding to
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // CAMERA was refused: "yes" asks again for CAMERA alone under the same code,
                    // so the answer returns to this method; "cancel" only closes the dialog.
                    new AlertDialog.Builder(this)
                            .setMessage("程序将无法运作")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener
                                    () {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(NewArCollectActivity.this,
                                            new String[]{Manifest.permission.CAMERA},
                                            MY_PERMISSIONS_REQUEST);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else if (grantResults.length > 0) {
                    // Reached when CAMERA was granted; the storage result in the second slot is
                    // not looked at.
                    getImageFromCamera(REQUEST_CODE_CAPTURE_CAMERA);
                }
                // An empty grantResults array, which means the request was cancelled, falls
                // through both branches and nothing happens.
                return;
            }
        }
    }

    protected void getImageFromAlbum(int request) {
        // The output file is created before the picker starts, so it is in place when the picker
        // returns.
        sdcardTempFile = createImageFile();
        Intent intent = new Intent(Intent.ACTION_PICK); //图库选择图片
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // A plain file Uri is offered as the output location; if the gallery writes there, the
        // result carries extras without a Uri and the temp file is used.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
        // Asks gallery apps that honour the "crop" extra to let the user crop before returning.
        intent.putExtra("crop", "true");
        startActivityForResult(intent, request);
    }

    /**
     * Starts the system camera, which writes the photo into a fresh temp file shared through a
     * content Uri.
     */
    protected void getImageFromCamera(int request) {
        sdcardTempFile = createImageFile();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name plus ".provider"; getUriForFile throws unless a
        // FileProvider with that authority covers the file's directory.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getApplicationContext()
                        .getPackageName() + ".provider", sdcardTempFile));
        startActivityForResult(takePictureIntent, request);
    }

    /**
     * Makes a unique .jpg file in the app's external pictures directory and falls back to the
     * cache directory when that fails.
     */
    private File createImageFile() {
        String timeStamp = System.currentTimeMillis() + "";
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            // createTempFile adds random digits between prefix and suffix and creates the empty
            // file, e.g. JPEG_1700000000000_123456.jpg.
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            // Only a path is built here; unlike createTempFile, the file itself is not created.
            image = new File(getCacheDir().getAbsolutePath() + "/" + timeStamp + "_pic.jpg");
        }
        return image;
    }

    /**
     * Updates only name and description of the edited product. Unlike the other two senders, the
     * text is sent as typed, without removing whitespace.
     */
    private void modifyArStr() {
        String name = mEdname.getText().toString();
        String content = mEdDesc.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请填完整信息", Toast.LENGTH_SHORT).show();
        } else if (name.length() >= 10) {
            Toast.makeText(this, "名字不能多于10个字", Toast.LENGTH_SHORT).show();
        } else {
            ProgressDialog.show(this);
            Map<String, String> args = new HashMap<>();
            args.put("sname", name);
            args.put("description", content);
            ServiceBuilder.getService().modifyProduct(ArCollectManager.getInstance().getList().get(mIndex).getGuid() + "", args)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new Observer<String>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposable(d);
                        }

                        @Override
                        public void onNext(String value) {
                            ProgressDialog.dismiss();
                            // A reply that asks for a new login gets no toast here. Otherwise an
                            // all-digit reply is taken as success and anything else as failure.
                            if (!shouldLoginAgain(value)) {
                                if (TextUtils.isDigitsOnly(value)) {
                                    Toast.makeText(NewArCollectActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Toast.makeText(NewArCollectActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Toast.makeText(NewArCollectActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                            ProgressDialog.dismiss();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Server id of the product made by the current save; shared between the upload chain and
     * justDelete.
     */
    String id;

    /**
     * Creates a product from the text, saves target as a PNG named after the returned id, and
     * uploads it. The product is deleted again if the upload fails.
     */
    private void postNewAr() {
        String name = mEdname.getText().toString().replaceAll("\\s", "");
        String content = mEdDesc.getText().toString().replaceAll("\\s", "");
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请填完整信息", Toast.LENGTH_SHORT).show();
        } else if (name.length() >= 10) {
            Toast.makeText(this, "名字不能多于10个字", Toast.LENGTH_SHORT).show();
        } else {
            ProgressDialog.show(this);
            Map<String, String> args = new HashMap<>();
            args.put("sname", name);
            args.put("description", content);
            // Set again only once this attempt's product exists.
            id = null;
            // setProduct replies with the new product's id as a string, which flatMap then uses
            // for the file name.
            ServiceBuilder.getService().setProduct(args).map(new Function<String, String>() {
                @Override
                public String apply(String s) throws Exception {
                    // A login-expired reply becomes null, which RxJava 2 turns into a
                    // NullPointerException, so the chain stops before any file is written.
                    return shouldLoginAgain(s) ? null : s;
                }
            }).flatMap(new Function<String, ObservableSource<EntityT<String>>>() {
                @Override
                public ObservableSource<EntityT<String>> apply(String s) throws Exception {
                    // Recording the id here is what tells onError that a server product now exists
                    // and must be removed.
                    id = s;
                    File temp = FileUtil.saveInPng(target, "Product_" + s);
                    return FileUtil.uploadAR(temp);
                }
            }).compose(RxUtil.ioToMain()).subscribeWith(new Observer<EntityT<String>>() {

                @Override
                public void onSubscribe(Disposable d) {
                    addDisposable(d);
                }

                @Override
                public void onNext(EntityT<String> value) {
                    ProgressDialog.dismiss();
                    // A non-200 upload reply leaves a product with no picture on the server, so it
                    // is deleted again.
                    if (value.getCode() == 200) {
                        Toast.makeText(NewArCollectActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(NewArCollectActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        justDelete();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(NewArCollectActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    ProgressDialog.dismiss();
                    // Deletes only when setProduct got as far as returning an id; errors before
                    // that leave nothing to remove.
                    if (id != null) {
                        justDelete();
                    }
                }

                @Override
                public void onComplete() {

                }

            });
        }
    }


    /**
     * Asks the server to delete the product stored in id; the reply and any error are only logged,
     * and no progress dialog is shown.
     */
    public void justDelete() {
        ServiceBuilder.getService()
                .deleteProduct(id)
                .compose(RxUtil.ioToMain())
                .subscribe(new Observer<String>() {

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(@NonNull String value) {
                        Log.d(TAG, "justDelete onNext() called with: value = [" + value + "]");
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.e(TAG, "justDelete onError: ", e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: ");
        // Cancelled or failed results are ignored, so sdcardTempFile and pathName keep their
        // previous values.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_IMAGE:
                    // A returned Uri is resolved to a file path; without one, extras in the result
                    // mean the picker wrote into the temp file.
                    if (data != null && data.getData() != null) {
                        String path = FileUtil.getPath(this, data.getData());
                        gotoMaker(path);
                    } else if (data != null && data.getExtras() != null) {
                        gotoMaker(sdcardTempFile.getAbsolutePath());
                    }
                    break;
                case REQUEST_CODE_CAPTURE_CAMERA:
                    // Prefers a path resolved from a returned Uri; the camera normally returns
                    // none when EXTRA_OUTPUT was given, so the temp file is used.
                    if (data != null && !TextUtils.isEmpty(FileUtil.getPath(this, data.getData()))) {
                        gotoMaker(FileUtil.getPath(this, data.getData()));
                    } else if (new File(sdcardTempFile.getAbsolutePath()).exists()) {
                        gotoMaker(sdcardTempFile.getAbsolutePath());
                    }

                    break;
                // MakerActivity returns its result path under "const.extra.string"; storing it in
                // pathName is what enables saving.
                case MAKE_ICON:
                    pathName = data.getStringExtra("const.extra.string");
                    setDetail(pathName);
                    break;
            }
        }
    }

    /**
     * Bitmap shown in mImgPic and written to the PNG by the save chains; null until a MAKE_ICON
     * result decodes.
     */
    Bitmap target;



    /**
     * Passes the source picture path to MakerActivity, whose result comes back under MAKE_ICON.
     */
    private void gotoMaker(String path) {
        final Intent i = new Intent(this, MakerActivity.class);
        i.putExtra("const.extra.string", path);
        startActivityForResult(i, MAKE_ICON);

    }

    private void setDetail(String path) {
        // decodeFile returns null for a missing or unreadable file; the preview then stays as it
        // was, but pathName is already set.
        target = BitmapFactory.decodeFile(path);
        if (target != null)
            mImgPic.setImageBitmap(target);
    }
}
