package com.talnoto.laibao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.model.Marker;
import com.talnoto.laibao.entity.MediaEntity;

import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.ui.media.MediaBookActivity;
import com.talnoto.laibao.ui.media.MediaMakerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Steps of the media jobs as a user takes them, shared by the media tests. */
public class MediaSteps {

    /** Location allowed, as the user grants it. */
    public static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** GPS fixes at (lat, lng), a second apart, until the AMap location client has one. */
    public static void locate(final double lat, final double lng, final Callable<Boolean> located) {
        TestSupport.waitFor(() -> {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Context c = RuntimeEnvironment.getApplication();
            shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return located.call();
        });
    }

    /** The next activity the given one starts, checked and built. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    public static MediaBookActivity openBook(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navItem4, 0);
        MediaBookActivity book = follow(main, MediaBookActivity.class);
        TestSupport.waitFor(() -> true);
        return book;
    }

    /** A real JPEG in the app's pictures folder, as the camera app or the gallery leaves it. */
    public static File photo(File file, Color color, int width) {
        try {
            BufferedImage image = new BufferedImage(width, 48, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, 48);
            ImageIO.write(image, "jpg", file);
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static File photo(String name) {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return photo(new File(dir, name + ".jpg"), Color.ORANGE, 64);
    }

    /** The file a FileProvider Uri of the app (paths of res/xml/file_paths.xml) points at. */
    public static File providerFile(Uri uri) {
        Context c = RuntimeEnvironment.getApplication();
        String path = uri.getPath().substring(1);
        String root = path.substring(0, path.indexOf('/'));
        File base = root.equals("external_files") ? c.getExternalFilesDir(null)
                : root.equals("cache") ? c.getCacheDir() : c.getFilesDir();
        return new File(base, path.substring(root.length() + 1));
    }

    /** The camera app takes a picture into EXTRA_OUTPUT and answers RESULT_OK. */
    public static void answerCamera(Activity a) {
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        photo(providerFile((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), Color.GREEN, 64);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Chooses an item of the support AlertDialog shown last. */
    public static void chooseItem(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        TestSupport.waitFor(() -> true);
    }

    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A new media from the book's add menu, its picture from the gallery. */
    public static void makeMedia(MediaBookActivity book, String name) {
        shadowOf(book).clickMenuItem(R.id.item_add);
        MediaMakerActivity maker = follow(book, MediaMakerActivity.class);
        maker.findViewById(R.id.img_target).performClick();
        chooseItem(0);
        Intent pick = shadowOf(maker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(maker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(name))));
        TestSupport.fill(maker, R.id.ed_title, name);
        TestSupport.fill(maker, R.id.ed_content, name + "的介绍");
        maker.findViewById(R.id.save).performClick();
        TestSupport.waitFor(maker::isFinishing);
    }

    /** The media the map view shows as markers. */
    public static List<MediaEntity> mediaOnMap(Activity main) {
        ViewGroup map = main.findViewById(R.id.mapview);
        List<MediaEntity> shown = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            Object tag = map.getChildAt(i).getTag();
            if (tag instanceof Marker && ((Marker) tag).getObject() instanceof MediaEntity) {
                shown.add((MediaEntity) ((Marker) tag).getObject());
            }
        }
        return shown;
    }

    public static boolean onMap(Activity main, int guid) {
        for (MediaEntity m : mediaOnMap(main)) {
            if (m.getGuid() == guid) {
                return true;
            }
        }
        return false;
    }

    /** A row of a list, in its place on the screen. */
    public static View row(RecyclerView list, int position) {
        TestSupport.waitFor(() -> {
            // Frames (layout passes) come as the clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getLayoutManager().findViewByPosition(position) != null;
        });
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A finger held on the view (PhotoView hears long presses through its gesture detector). */
    public static void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Drags a row to the left across the list, as a finger swipes it away. */
    public static void swipe(RecyclerView list, int position) {
        View child = row(list, position);
        float y = child.getTop() + child.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= list.getWidth() * 0.08f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
