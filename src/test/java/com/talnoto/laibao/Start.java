package com.talnoto.laibao;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talnoto.laibao.ui.launch.LauncherActivity;
import com.talnoto.laibao.util.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start (README): runs the server stand-in on this machine, points the app at it, launches
 * the launcher activity as the device would and saves what the screen shows as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        server.StubServer.start();
        SpUtil.saveOrUpdate("const.server", server.StubServer.HOST);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Runs the work that setup posted to the main looper, so the drawing shows the screen
        // after that work is done.
        ShadowLooper.idleMainLooper();
        View root = controller.get().getWindow().getDecorView();
        // Measuring at exactly 1080 by 1920 and then laying out at the same bounds makes the view
        // tree match the bitmap below pixel for pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if no target folder exists there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
