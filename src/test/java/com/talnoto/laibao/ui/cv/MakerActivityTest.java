package com.talnoto.laibao.ui.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.talnoto.laibao.OpenCvTestRunner;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(OpenCvTestRunner.class)
public class MakerActivityTest {

    /** A light ground of w x h with a dark square of side s in its middle, as JPEG. */
    public static void writePicture(OutputStream out, int w, int h, int s) throws Exception {
        // (A Canvas draws nothing under Robolectric's default graphics; pixels set directly do.)
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(235, 235, 225));
        int[] square = new int[s * s];
        Arrays.fill(square, Color.rgb(30, 30, 60));
        b.setPixels(square, 0, s, (w - s) / 2, (h - s) / 2, s, s);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.target)).getDrawable()).getBitmap();
    }

    /** Drags a box on the BoxView over the picture's pixels (l, t) to (r, b). */
    public static void drawBox(Activity a, float l, float t, float r, float b) {
        float[] p = {l, t, r, b};
        ((ImageView) a.findViewById(R.id.target)).getImageMatrix().mapPoints(p);
        View box = a.findViewById(R.id.boxview);
        long now = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    /** Taps 抠图 (the button, not the menu item of the same id) and waits for the cut-out. */
    public static Bitmap cutOut(Activity a) {
        final Bitmap before = shown(a);
        a.findViewById(R.id.btn_group).findViewById(R.id.menu_again).performClick();
        TestSupport.waitFor(() -> shown(a) != before);
        return shown(a);
    }

    public static void assertSquareKeptGroundCleared(Bitmap b) {
        int centre = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        assertEquals(255, Color.alpha(centre));
        assertTrue(Color.red(centre) < 80);
        assertEquals(0, Color.alpha(b.getPixel(2, 2)));
        assertEquals(0, Color.alpha(b.getPixel(b.getWidth() - 3, b.getHeight() / 2)));
    }

    @Test
    public void cutOutKeepsTheDarkSquareAndClearsTheLightGround() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "source.jpg");
        writePicture(new FileOutputStream(source), 400, 300, 100);
        Bitmap picture = BitmapFactory.decodeFile(source.getPath());
        assertTrue(Color.red(picture.getPixel(2, 2)) > 200);
        assertTrue(Color.red(picture.getPixel(200, 150)) < 80);
        MakerActivity maker = Robolectric.buildActivity(MakerActivity.class,
                new Intent().putExtra("const.extra.string", source.getPath())).setup().get();
        assertFalse(maker.isFinishing());

        // Quick mode (the first), no box: the whole picture shrunk to 300 px, less grabCut's 1/40
        // border on each side.
        Bitmap quick = cutOut(maker);
        assertEquals(300 - 2 * 7, quick.getWidth());
        assertSquareKeptGroundCleared(quick);

        // 重来 brings the picture back; slow mode with a box round the square cuts that part.
        shadowOf(maker).clickMenuItem(R.id.menu_again);
        assertEquals(400, shown(maker).getWidth());
        ((RadioGroup) maker.findViewById(R.id.group_top)).check(R.id.slow);
        drawBox(maker, 130, 80, 270, 220);
        Bitmap slow = cutOut(maker);
        assertEquals(140 - 2 * 3, slow.getWidth(), 2);
        assertSquareKeptGroundCleared(slow);

        // 完成 saves the cut-out as PNG, answers its path and drops the source picture.
        shadowOf(maker).clickMenuItem(R.id.menu_ok);
        ShadowActivity shadow = shadowOf(maker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra("const.extra.string");
        assertTrue(path.endsWith("newProduct.png"));
        assertSquareKeptGroundCleared(BitmapFactory.decodeFile(path));
        assertFalse(source.exists());
        assertTrue(maker.isFinishing());
    }
}
