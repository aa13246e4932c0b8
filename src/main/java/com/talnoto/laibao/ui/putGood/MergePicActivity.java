/*
 * Composes an image: a local picture named in the intent becomes the background, and the user
 * layers stickers and text bubbles over it inside mContentRootView. The sticker action opens
 * ChoicePicDialog, and a URL that later arrives as a local const.action.url broadcast is loaded
 * into a new StickerView; the bubble action adds a BubbleTextView whose text comes from
 * BubbleInputDialog. mViews records the overlays, while mCurrentView and mCurrentEditTextView hold
 * the selected sticker and bubble. The complete menu item clears edit mode and calls
 * generateBitmap, which needs storage permission, renders and crops the root view, saves it to
 * MediaStore, stamps the EXIF time, broadcasts the URI and leaves.
 */
package com.talnoto.laibao.ui.putGood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.ui.dialog.ChoicePicDialog;
import com.talnoto.laibao.util.DataUtil;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.PicUtil;
import com.talnoto.laibao.view.addview.view.BubbleInputDialog;
import com.talnoto.laibao.view.addview.view.BubbleTextView;
import com.talnoto.laibao.view.addview.view.StickerView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;

public class MergePicActivity extends ToolbarActivity {

    private static final String TAG = "MergePicActivity";
    /**
     * Holds the background and every overlay; it is the view generateBitmap draws.
     */
    private RelativeLayout mContentRootView;
    private ImageView mBackground;
    private FloatingActionsMenu mMultipleActions;
    /**
     * Overlays in the order they were added; onTop moves one to the end and the delete callbacks
     * remove it.
     */
    private ArrayList<View> mViews;
    /**
     * Selected text bubble; with mCurrentView, its edit mode is switched off before the output is
     * drawn.
     */
    private BubbleTextView mCurrentEditTextView;
    private StickerView mCurrentView;
    private BubbleInputDialog mBubbleInputDialog;

    @Override
    protected void afterCreate(final Bundle savedInstanceState) {
        final FrameLayout layout = findViewById(R.id.fragment_container);
        layout.addView(View.inflate(this, R.layout.activity_merge_pic, null)
                , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        mBackground = findViewById(R.id.source);
        // The extra holds a file path that PicUtil.getBitmap reads.
        final String path = getIntent().getStringExtra("const.extra.string");
        // A null or empty path shows a message and finishes the activity once the dialog is
        // dismissed; the setup below still runs because show does not block.
        if (!TextUtils.isEmpty(path)) {
            try {
                // A null bitmap or an IOException leaves the background empty without closing the
                // screen.
                final Bitmap bitmap = PicUtil.getBitmap(path);
                if (bitmap != null) {
                    mBackground.setImageBitmap(bitmap);
                }
            } catch (final IOException e) {
                Log.e(TAG, "afterCreate: ", e);
            }
        }else {
            new AlertDialog.Builder(this)
                    .setMessage("未找到图片")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    finish();
                }
            }).show();
        }
        mContentRootView = findViewById(R.id.rl_content_root);
        mMultipleActions = findViewById(R.id.multiple_actions);
        final View addSticker = findViewById(R.id.action_add_sticker);
        final View addBubble = findViewById(R.id.action_add_bubble);
        addSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The sticker is not added here; it arrives later through the const.action.url
                // broadcast that mBroadcastReceiver handles.
                openChoiceDialog();

                mMultipleActions.collapse();
            }
        });
        addBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addBubble();
                mMultipleActions.collapse();
            }
        });
        mViews = new ArrayList<>();
        mBubbleInputDialog = new BubbleInputDialog(this);
        // The dialog hands back the bubble it was opened for, the entered text and a color
        // resource id, which is resolved through getResources before it is applied.
        mBubbleInputDialog.setCompleteCallBack(new BubbleInputDialog.CompleteCallBack() {
            @Override
            public void onComplete(final View bubbleTextView, final String str, final int color) {
                ((BubbleTextView) bubbleTextView).setText(str);
                ((BubbleTextView) bubbleTextView)
                        .setTextColor(
                        MergePicActivity.this.getResources().getColor(color));
            }
        });


        final IntentFilter filter = new IntentFilter();
        filter.addAction("const.action.url");
        // Registered with LocalBroadcastManager and removed in onDestroy, so only in-process local
        // broadcasts reach it while this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);

    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Loads the URL carried by the broadcast as a bitmap. The progress indicator is hidden
            // once the sticker has been added, or when the load fails.
            if (intent.getAction().equals("const.action.url")) {
                // The indicator is shown before the asynchronous Glide load starts.
                showProgress(true);
                Glide.with(MergePicActivity.this)
                        .load(intent.getStringExtra("const.extra.string"))
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(final Bitmap resource,
                                                        final GlideAnimation<? super Bitmap> glideAnimation) {
                                // Each successful load adds a new sticker, so two broadcasts give
                                // two stickers.
                                addStickerView(resource);
                                showProgress(false);
                            }

                            @Override
                            public void onLoadFailed(final Exception e, final Drawable errorDrawable) {
                                showProgress(false);
                            }
                        });
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters before the base teardown so no broadcast reaches the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void openChoiceDialog() {
        final DialogFragment newFragment = new ChoicePicDialog();
        newFragment.show(getSupportFragmentManager(), "dialog");
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.complite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The complete item is consumed here; every other item is passed to the base class.
        boolean ret = false;
        final int id = item.getItemId();


        if (id == R.id.menu_complite) {
            // Edit mode is cleared on both selected overlays first so they are drawn in their
            // normal state into the saved bitmap.
            if (mCurrentEditTextView != null) {
                mCurrentEditTextView.setInEdit(false);
            }
            if (mCurrentView != null) {
                mCurrentView.setInEdit(false);
            }
            generateBitmap();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Sends the saved image's URI string under the same action and extra key that
     * mBroadcastReceiver reads, through the context's global sendBroadcast.
     */
    private void notifyObtainPic(final String path) {
        final Intent i = new Intent("const.action.url");
        i.putExtra("const.extra.string", path);
        sendBroadcast(i);
    }

    /**
     * Each sticker fills the whole content root, is stacked above earlier overlays and then
     * becomes the selected one.
     */
    private void addStickerView(final Bitmap bitmap) {

        final StickerView stickerView = new StickerView(this);
        stickerView.setBitmap(bitmap);
        stickerView.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDeleteClick() {
                // Removal touches both the list and the layout so mViews keeps matching the views
                // on screen.
                MergePicActivity.this.mViews.remove(stickerView);
                mContentRootView.removeView(stickerView);
            }

            @Override
            public void onEdit(final StickerView stickerView) {
                // Moves edit mode from the previously selected overlays to the sticker that
                // reported the edit.
                if (mCurrentEditTextView != null) {
                    mCurrentEditTextView.setInEdit(false);
                }
                mCurrentView.setInEdit(false);
                mCurrentView = stickerView;
                mCurrentView.setInEdit(true);
            }

            @Override
            public void onTop(final StickerView stickerView) {
                // Reorders mViews only: a sticker already last is left alone, otherwise it goes to
                // the end; with three entries, the one at index 0 is removed and appended, ending
                // at index 2.
                final int position = MergePicActivity.this.mViews.indexOf(stickerView);
                if (position == MergePicActivity.this.mViews.size() - 1) {
                    return;
                }
                final StickerView stickerTemp = (StickerView) MergePicActivity.this.mViews
                        .remove(position);
                MergePicActivity.this.mViews.add(MergePicActivity.this.mViews.size(), stickerTemp);
            }
        });
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mContentRootView.addView(stickerView, lp);
        mViews.add(stickerView);
        setCurrentEdit(stickerView);
    }

    private void addBubble() {
        // New bubbles start with white text and the bubble_7_rb image.
        final BubbleTextView bubbleTextView = new BubbleTextView(this, Color.WHITE, 0);
        bubbleTextView.setImageResource(R.mipmap.bubble_7_rb);
        bubbleTextView.setOperationListener(new BubbleTextView.OperationListener() {
            @Override
            public void onDeleteClick() {
                MergePicActivity.this.mViews.remove(bubbleTextView);
                mContentRootView.removeView(bubbleTextView);
            }

            @Override
            public void onEdit(final BubbleTextView bubbleTextView) {
                if (mCurrentView != null) {
                    mCurrentView.setInEdit(false);
                }
                mCurrentEditTextView.setInEdit(false);
                mCurrentEditTextView = bubbleTextView;
                mCurrentEditTextView.setInEdit(true);
            }

            @Override
            public void onClick(final BubbleTextView bubbleTextView) {
                // Tapping a bubble binds it to the shared input dialog, whose completion callback
                // then sets that bubble's text and color.
                mBubbleInputDialog.setBubbleTextView(bubbleTextView);
                mBubbleInputDialog.show();
            }

            @Override
            public void onTop(final BubbleTextView bubbleTextView) {
                // Same reordering as for stickers: the bubble moves to the end of mViews unless it
                // is already last.
                final int position = MergePicActivity.this.mViews.indexOf(bubbleTextView);
                if (position == MergePicActivity.this.mViews.size() - 1) {
                    return;
                }
                final BubbleTextView bubbleTemp = (BubbleTextView) MergePicActivity.this.mViews
                        .remove(position);
                MergePicActivity.this.mViews.add(MergePicActivity.this.mViews.size(), bubbleTemp);
            }
        });
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mContentRootView.addView(bubbleTextView, lp);
        mViews.add(bubbleTextView);
        setCurrentEdit(bubbleTextView);
    }

    /**
     * Both selection slots are cleared before the new sticker is selected, so after the call only
     * this sticker is in edit mode.
     */
    private void setCurrentEdit(final StickerView stickerView) {
        if (mCurrentView != null) {
            mCurrentView.setInEdit(false);
        }
        if (mCurrentEditTextView != null) {
            mCurrentEditTextView.setInEdit(false);
        }
        mCurrentView = stickerView;
        stickerView.setInEdit(true);
    }

    /**
     * Counterpart for bubbles with the same rule: both slots are cleared, then only the new bubble
     * is in edit mode.
     */
    private void setCurrentEdit(final BubbleTextView bubbleTextView) {
        if (mCurrentView != null) {
            mCurrentView.setInEdit(false);
        }
        if (mCurrentEditTextView != null) {
            mCurrentEditTextView.setInEdit(false);
        }
        mCurrentEditTextView = bubbleTextView;
        mCurrentEditTextView.setInEdit(true);
    }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1;

    private void generateBitmap() {
        // Without write permission this only requests it and returns; the permission callback
        // calls generateBitmap again.
        if (ContextCompat.checkSelfPermission(this ,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST);
        } else {
            final Matrix matrix = mBackground.getImageMatrix();
            final float[] values = new float[9];
            matrix.getValues(values);
            // Indices 2 and 5 of the image matrix are its x and y translations, the margins
            // between the ImageView's edge and the displayed background.
            final float tranX = values[2];
            final float tranY = values[5];

            final int w = mContentRootView.getWidth();
            final int h = mContentRootView.getHeight();
            // The bitmap has the root's size; the crop below removes equal margins on both sides,
            // so with w 1080, h 1920 and translations 0 and 300 it keeps the region from (0, 300),
            // 1080 by 1320.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);

            // Draws the root view, background plus overlays, into the bitmap.
            mContentRootView.draw(canvas);

            // crop away the margins around the displayed background image
            bitmap = Bitmap
                    .createBitmap(bitmap, (int) tranX, (int) tranY, (int) (w - 2 * tranX),
                            (int) (h - 2 * tranY));

            // The image title is a number from 0 to 999 built from Math.random.
            int random = (int) (Math.random() * 1000);
            if (random == Integer.MIN_VALUE) {
                random = 0;
            } else {
                random = Math.abs(random);
            }
            // insertImage stores the bitmap in the shared image collection and returns the new
            // entry's content URI as a string.
            final String path = MediaStore.Images.Media
                    .insertImage(getContentResolver(), bitmap, Integer.toString(random),
                            " ");

            try {
                // FileUtil.getPath turns that URI into a file path for ExifInterface; a failure
                // here is logged, and the broadcast and navigation still happen.
                saveExif(FileUtil.getPath(this, path));
            } catch (final IOException e) {
                Log.e(TAG, "generateBitmap: ", e);
            }

            notifyObtainPic(path);
            goToMainCleanUp();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            // Denial finishes the activity; a cancelled request, with empty results, falls to the
            // else branch, where generateBitmap checks the permission again.
            case MY_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                } else {
                    generateBitmap();
                }
                return;
            }

            default:
                break;
        }
    }

    /**
     * Stamps the image's EXIF DateTime with DataUtil.getYYMMDDhhmmss. Observable.create has no
     * subscribeOn, so the ExifInterface read and write run on the calling thread during subscribe,
     * and observeOn only moves the callbacks to the io scheduler. An exception thrown in subscribe
     * reaches onError, where it is logged.
     */
    public void saveExif(final String path) throws IOException {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @SuppressWarnings ("ResultOfMethodCallIgnored")
            @Override
            public void subscribe(final ObservableEmitter<Boolean> e) throws Exception {
                final ExifInterface exifInterface = new ExifInterface(path);
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, DataUtil.getYYMMDDhhmmss());
                exifInterface.saveAttributes();
                e.onNext(true);
                e.onComplete();
            }
        }).observeOn(Schedulers.io()).subscribe(new Observer<Boolean>() {

            @Override
            public void onSubscribe(final Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(final Boolean value) {
                Log.d(TAG, "onNext() called with: chanage exif info  = [" + value + "]");
            }

            @Override
            public void onError(final Throwable e) {
                Log.e(TAG, "onError: ", e);
            }

            @Override
            public void onComplete() {

            }
        });


    }
}
