/*
 * Shows one picture full-screen from the URL in the intent's string extra, loading it with Glide
 * as a bitmap, and goes back to the previous screen when the picture is tapped.
 */
package com.talnoto.laibao.ui.MyArCollect;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ArDetailActivity extends BaseActivity {

    private static final String TAG = "ArDetailActivity";
    @Override
    protected int getLayoutId() {
        return R.layout.imageview;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

         // The progress indicator is hidden in both the ready and the failed callback, so it is
         // turned off whichever way the load ends.
         Glide.with(this).load(getIntent().getStringExtra("const.extra.string"))
                .asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                ((ImageView) findViewById(R.id.imageView)).setImageBitmap(resource);
                showProgress(false);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                showProgress(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tap listener is set on each resume, not in afterCreate. A single tap anywhere on the
        // photo acts like the back button.
        PhotoView photoView = findViewById(R.id.imageView);
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                onBackPressed();
            }
        });
    }
}
