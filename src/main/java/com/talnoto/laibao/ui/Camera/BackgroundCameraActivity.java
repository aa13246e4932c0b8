/*
 * Gets camera permission if needed, then has the camera app write a photo into a new temp file
 * under the app's external Pictures directory. The file is shared through a FileProvider content
 * URI. When the camera returns OK, its absolute path goes back to the caller. On denial, a file
 * error or a cancel, the result is RESULT_CANCELED and any temp file is deleted.
 */
package com.talnoto.laibao.ui.Camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;

import java.io.File;
import java.io.IOException;

/**
 * Takes the scene photo of a media with the camera app and answers its path under
 * "const.extra.string", or RESULT_CANCELED.
 */
public class BackgroundCameraActivity extends BaseActivity {
    private static final String TAG = "BackgroundCameraActivity";
    private static final int MY_PERMISSIONS_REQUEST = 1;
    private static final int REQUEST_CODE_CAPTURE_CAMERA = 2;
    private File mPhoto;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_background_camera;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // With permission already granted the capture starts at once; otherwise
        // onRequestPermissionsResult continues the flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request was interrupted, which counts as a denial here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            Toast.makeText(this, "需要拍照功能", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void takePhoto() {
        try {
            // The time in the prefix and createTempFile's random part keep names unique, for
            // example JPEG_<millis>_<random>.jpg.
            mPhoto = File.createTempFile("JPEG_" + System.currentTimeMillis() + "_", ".jpg",
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            Log.e(TAG, "takePhoto: ", e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes straight into mPhoto. The authority must match the provider
        // declared as the package name plus ".provider".
        i.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", mPhoto));
        startActivityForResult(i, REQUEST_CODE_CAPTURE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With EXTRA_OUTPUT set, the returned intent may be null, so the path comes from mPhoto.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent().putExtra("const.extra.string", mPhoto.getAbsolutePath()));
        } else {
            // Removes the empty temp file left by a cancelled capture.
            mPhoto.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
