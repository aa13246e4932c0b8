/*
 * Lets the user cut the subject out of a picture whose file path arrives in the intent extra
 * const.extra.string. The shown image can be cropped to a drawn box, shrunk to 300 or 600 pixels
 * wide depending on the chosen mode, and passed to OpenCV grabCut on a worker thread, which posts
 * the transparent-background result back through mHandler. The image can also be rotated or
 * reloaded from the file. Confirming saves the shown bitmap, deletes the source file and returns
 * the saved path in the same extra.
 */
package com.talnoto.laibao.ui.cv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.util.Display;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.PicUtil;
import com.talnoto.laibao.view.BoxView;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.io.IOException;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class MakerActivity extends ToolbarActivity {
    private static final String TAG = "MakerActivity";
    public static final int WIDTH_300 = 300;
    public static final int WIDTH_600 = 600;
    /**
     * Source file: it is reloaded on reset and on a mode change, and deleted after a successful
     * save.
     */
    String picPath;
    BoxView mBoxView;
    ImageView target;
    /**
     * Crop box in bitmap pixels; getChoiceRect sets it and preWork clears it after cropping.
     */
    Rect mRect;
    View again;
    View rotate;
    View progress;
    /**
     * Written by the worker thread and read on the main thread once message 1 arrives.
     */
    Bitmap dealwithBitmap;
    /**
     * Volatile because the worker clears it while the main thread reads it to refuse a second
     * worker.
     */
    volatile boolean isProgress;
    Thread progressThread;
    RadioGroup mRadioGroup;
    View btnGroup;


    /**
     * In preWork, 0 caps the cut input at 300 pixels wide and 1 caps it at 600.
     */
    int progressMode;//Imgproc.grabcut 的效率；

    // start opencv
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // SUCCESS needs no further work; every other status goes to the base class handling.
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    /**
     * Created on the main thread, so handleMessage runs there and may touch views. The worker
     * sends what 1 when a cut is ready.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    showProgress(false);
                    target.setImageBitmap(dealwithBitmap);
                    break;
            }
        }
    };

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        ((FrameLayout)findViewById(R.id.fragment_container)).addView(View.inflate(this,R.layout.activity_maker,null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        // Views must be found before initData sets the picture on target.
        initView();
        initData();
        // initDebug loads the library packed in the app. If that fails, initAsync asks OpenCV
        // Manager and reports through mLoaderCallback; otherwise the callback is told SUCCESS at
        // once.
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_again:
                // Reading the file again discards crops, cuts and rotation. A read failure closes
                // the activity.
                try {
                    target.setImageBitmap(PicUtil.getBitmap(picPath));
                } catch (IOException e) {
                    Log.e(TAG, "initData: ",e);
                    BuglyLog.e(TAG,e.getMessage());
                    Toast.makeText(this,"无法打开文件",Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case R.id.menu_ok:
                // Assumes the target drawable is a BitmapDrawable. The shown bitmap, including any
                // cut, is what gets saved.
                if (   ((BitmapDrawable)target.getDrawable()).getBitmap() != null){
                    returnResult(((BitmapDrawable)target.getDrawable()).getBitmap());
                }else { finish(); }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        mBoxView = findViewById(R.id.boxview);
        target = findViewById(R.id.target);
        mRadioGroup = findViewById(R.id.group_top);
        // The default is checked before the listener is attached, so it does not trigger
        // resetSource while picPath is still unset.
        mRadioGroup.check(R.id.quick);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.quick:
                        progressMode = 0;
                        // Switching mode reloads the original file and drops any cut made at the
                        // other size.
                        resetSource();
                        break;
                    case R.id.slow:
                        progressMode = 1;
                        resetSource();
                        break;
                }
            }
        });
        again = findViewById(R.id.menu_again);
        again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view with the menu_again id runs a cut: preWork prepares the input and
                // dealAgain processes it.
                dealAgain(preWork());
            }
        });
        rotate = findViewById(R.id.rotate);
        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotatePic();
            }
        });
        progress = findViewById(R.id.progress);
        btnGroup = findViewById(R.id.btn_group);
    }


    public Bitmap preWork() {
        mRect = getChoiceRect(); //根据选框的得到处理的范围
        Bitmap bitmap = ((BitmapDrawable) target.getDrawable()).getBitmap();
        if (mRect != null) {
            int w;
            int h;
            // Clamps the box so it ends at the bitmap's right and bottom edges. For example, a
            // bitmap 500 wide with x 400 and width 200 gives w 100.
            if (mRect.x + mRect.width > bitmap.getWidth()) {
                w = bitmap.getWidth() - mRect.x;
            } else {
                w = mRect.width;
            }

            if (mRect.y + mRect.height > bitmap.getHeight()) {
                h = bitmap.getHeight() - mRect.y;
            } else {
                h = mRect.height;
            }

            bitmap = Bitmap.createBitmap(bitmap, mRect.x, mRect.y, w, h);
            // One crop uses up the box, so the next cut takes the whole shown image unless a new
            // box is drawn.
            mRect = null;
            mBoxView.reset();
        }
        int width;
        if (progressMode == 0) {
            width = WIDTH_300;
        } else {
            width = WIDTH_600;
        }
        // Only wider images go to PicUtil.reSize with the limit; narrower ones keep their size.
        if (bitmap.getWidth() > width) {
            bitmap = PicUtil.reSize(bitmap, width);
        }
        return bitmap;
    }
    private void resetSource() {
        try {
            // Unlike initData, a failed read here only logs and leaves the current picture shown.
            target.setImageBitmap(PicUtil.getBitmap(picPath));
        } catch (IOException e) {
            Log.e(TAG, "resetSource: ",e);
        }
    }
    private void initData(){
        // The same extra key carries the path in and the saved path out.
        picPath = getIntent().getStringExtra("const.extra.string");
        try {
            target.setImageBitmap(PicUtil.getBitmap(picPath));
        } catch (IOException e) {
            Log.e(TAG, "initData: ",e);
            BuglyLog.e(TAG,e.getMessage());
            Toast.makeText(this,"无法打开文件",Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    private void rotatePic(){
        target.setImageBitmap(PicUtil.rotate(((BitmapDrawable) target.getDrawable()).getBitmap(),90));
    }
    private void returnResult(Bitmap bitmap) {
        // The width test reads the shown bitmap, which is also the one passed in from the menu.
        if (((BitmapDrawable) target.getDrawable()).getBitmap().getWidth() > Display.getWidth()){
            bitmap = PicUtil.reSize(bitmap,Display.getWidth());
        }
        // The result is stored under the name "newProduct". On failure the activity stays open
        // with the picture, and the original is kept.
        FileUtil.SaveResult result = FileUtil.saveBitmap(bitmap, "newProduct");
        if (result.isSuccess) {
            // The source file is removed only after the save succeeded.
            new File(picPath).delete();
            Intent i = new Intent();
            i.putExtra("const.extra.string", result.path);
            setResult(Activity.RESULT_OK, i);
            finish();
        } else {
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }
    private void dealAgain(final Bitmap bitmap) {
        // The progress view is shown on every call, but the flag lets only one worker run at a
        // time.
        showProgress(true);
        if (!isProgress){
            isProgress = true;
            progressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long start = SystemClock.currentThreadTimeMillis();
                    Mat mat = new Mat();
                    Utils.bitmapToMat(bitmap,mat,true);
                    // sourceMat keeps the four-channel copy, with alpha, for the final composite.
                    Mat sourceMat = new Mat(mat.size(), CvType.CV_8UC4,new Scalar(255,255,255,255));
                    mat.copyTo(sourceMat);
                    // grabCut needs a three-channel 8-bit image, so the alpha channel is dropped
                    // from mat.
                    Imgproc.cvtColor(mat,mat,Imgproc.COLOR_BGRA2BGR);
                    int r = mat.rows();
                    int c = mat.cols();
                    // The seed box is inset by a fortieth of each side using integer division. For
                    // 300 by 200, p1 is (7,5) and p2 is (293,195), so the border strip starts as
                    // background.
                    Point p1 = new Point(c/40 ,r/40);
                    Point p2 = new Point(c -c/40,r-r/40);
                    Rect rect = new Rect(p1,p2);
                    Mat mask = new Mat();
                    mask.setTo(new Scalar(125));
                    // GC_PR_FGD (3) is grabCut's probable-foreground label. The compare turns the
                    // mask into 255 for those pixels and 0 elsewhere.
                    Mat probableForeground = new Mat(1,1,CvType.CV_8U,new Scalar(Imgproc.GC_PR_FGD));
                    // Each interrupt check ends the worker without posting a result if the thread
                    // has been interrupted.
                    if(progressThread.isInterrupted()){return;}
                    // Three iterations, starting from the rectangle; grabCut writes its labels
                    // into mask.
                    Imgproc.grabCut(mat,mask,rect,new Mat(),new Mat(),3,Imgproc.GC_INIT_WITH_RECT);
                    if(progressThread.isInterrupted()){return;}
                    Core.compare(mask,probableForeground,mask, Core.CMP_EQ);
                    if(progressThread.isInterrupted()){return;}
                    Mat foreground = new Mat(mat.size(),CvType.CV_8UC4, new Scalar(0,0,0,0));
                    if(progressThread.isInterrupted()){return;}
                    // Only masked pixels are copied, with their alpha, onto a fully transparent
                    // canvas.
                    sourceMat.copyTo(foreground,mask);
                    if(progressThread.isInterrupted()){return;}
                    Bitmap temp = Bitmap.createBitmap(foreground.width(),foreground.height(), Bitmap.Config.ARGB_8888);
                    if(progressThread.isInterrupted()){return;}
                    Utils.matToBitmap(foreground,temp);
                    if(progressThread.isInterrupted()){return;}
                    // Cropping to the seed box removes the border strip, which grabCut labelled
                    // background.
                    dealwithBitmap = Bitmap.createBitmap(temp,rect.x,rect.y,rect.width,rect.height);
                    mat.release(); sourceMat.release(); mask.release(); probableForeground.release(); foreground.release();
                    // Cleared before the result is shown, so a tap on the shown result starts a worker.
                    isProgress = false;
                    // The bitmap is handed to the main thread through the handler instead of being
                    // set here.
                    Message message = mHandler.obtainMessage(1);
                    mHandler.sendMessage(message);
                    // currentThreadTimeMillis counts this thread's CPU time, and the log shows
                    // whole seconds.
                    long end = SystemClock.currentThreadTimeMillis();
                    Log.e(TAG, "processImg: end  "+(end-start)/1000 );
                }
            });
            progressThread.start();
        }
    }
    public Rect getChoiceRect() {
        // Without a drawn box, the stored mRect is returned, and preWork leaves that null after
        // each crop.
        if (mBoxView.getPoint() != null) {
            float[] value = new float[9];
            // Maps the box corners from view to bitmap pixels by undoing the image matrix: index 0
            // is the x scale, and 2 and 5 are the translations. Both axes divide by the x scale;
            // for example, scale 0.5, offset 20 and screen x 120 give bitmap x 200.
            Matrix m = target.getImageMatrix();
            m.getValues(value);
            float[] points = mBoxView.getPoint();
            Point p1 = new Point((points[0] - value[2]) / value[0],
                    (points[1] - value[5]) / value[0]);
            Point p2 = new Point((points[2] - value[2]) / value[0],
                    (points[3] - value[5]) / value[0]);
            mRect = new Rect(p1, p2);
        }
        return mRect;
    }
}
