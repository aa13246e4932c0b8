package com.talnoto.laibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.manager.MediaManager;
import com.talnoto.laibao.ui.Camera.BackgroundCameraActivity;

import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.ui.media.MediaBookActivity;
import com.talnoto.laibao.ui.media.MediaMakerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Steps of the media jobs as a user takes them, shared by the media tests. */
public class MediaSteps {

    /**
     * Each test is a new start of the app; what the process kept from an earlier test in statics
     * goes: the map's media list and FileProvider's roots (they name the earlier test's folders).
     */
    public static void freshStart() {
        MediaManager.getInstance().setMaplist(null);
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Location allowed, as the user grants it. */
    public static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** GPS fixes at the place the tests stand, a second apart, until the condition holds. */
    public static void locate(final Callable<Boolean> located) {
        TestSupport.waitFor(() -> {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(31.2304);
            l.setLongitude(121.4737);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Context c = RuntimeEnvironment.getApplication();
            shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return located.call();
        });
    }

    /** Taps a row's 放置 until the book has its position fix (before, it asks to wait); its menu shows. */
    public static void push(MediaBookActivity book, int position) {
        final View push = row((RecyclerView) book.findViewById(R.id.recyclerview), position).findViewById(R.id.push);
        locate(() -> {
            push.performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
    }

    /** The activity of that type that the app starts next (the last started comes first), built. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        TestSupport.waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
        });
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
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

    /** The camera app takes a picture (96×48) into EXTRA_OUTPUT and answers RESULT_OK. */
    public static void answerCamera(Activity a) {
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        photo(providerFile((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), Color.GREEN, 96);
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

    /** Places a row of the book at the position fix as 朋友场景 (status 2). */
    public static void placeForFriends(MediaBookActivity book, int position) {
        push(book, position);
        chooseItem(0);
        TestSupport.waitForToast("已放置到当前的位置上");
    }

    /**
     * Places a row of the book as 实地场景 (status 1): the scene photo is taken with the camera app
     * through BackgroundCameraActivity, the camera permission allowed when asked. Answers the photo.
     */
    public static File placeWithScenePhoto(MediaBookActivity book, int position) {
        push(book, position);
        chooseItem(1);
        Intent scene = shadowOf(book).getNextStartedActivityForResult().intent;
        assertEquals(BackgroundCameraActivity.class.getName(), scene.getComponent().getClassName());
        assertTrue(scene.getBooleanExtra("const.extra.bool", false));
        BackgroundCameraActivity camera = Robolectric.buildActivity(BackgroundCameraActivity.class, scene).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(camera.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        answerCamera(camera);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(book).receiveResult(scene, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        TestSupport.waitForToast("放置到当前位置，并更新匹配图片");
        return new File(shadowOf(camera).getResultIntent().getStringExtra("const.extra.string"));
    }

    /** The media a row of the book shows, as its picture hands it to the maker. */
    public static MediaEntity media(MediaBookActivity book, int position) {
        row((RecyclerView) book.findViewById(R.id.recyclerview), position).findViewById(R.id.img_target).performClick();
        return shadowOf(book).getNextStartedActivity().getParcelableExtra("const.extra.data");
    }

    public static void showMediaTab(Activity main) {
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
    }

    /** Whether the map shows the my-location dot (the one plain View among its children). */
    public static boolean located(Activity main) {
        ViewGroup map = main.findViewById(R.id.mapview);
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getClass() == View.class) {
                return true;
            }
        }
        return false;
    }

    /** Taps the media's marker, then its info window. */
    public static void openOnMap(Activity main, int guid) {
        ViewGroup map = main.findViewById(R.id.mapview);
        TestSupport.waitFor(() -> onMap(main, guid));
        for (int i = 0; i < map.getChildCount(); i++) {
            Object tag = map.getChildAt(i).getTag();
            if (tag instanceof Marker && ((Marker) tag).getObject() instanceof MediaEntity
                    && ((MediaEntity) ((Marker) tag).getObject()).getGuid() == guid) {
                map.getChildAt(i).performClick();
                break;
            }
        }
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof TextView) {
                map.getChildAt(i).performClick();
            }
        }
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
