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

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The media jobs' steps as a user takes them, shared by the media tests. */
public class MediaSteps {

    /** Each test is a new start of the app: the map's media list an earlier test left goes. */
    public static void freshStart() {
        MediaManager.getInstance().setMaplist(null);
    }

    public static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** GPS fixes at one place, a second apart, until the condition holds. */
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

    /** The activity of that type the app starts next (the last started comes first), built. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        TestSupport.waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
        });
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    public static MediaBookActivity openBook(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navItem4, 0);
        return follow(main, MediaBookActivity.class);
    }

    /** A real JPEG, width × 48, as the camera app or the gallery leaves it. */
    public static File photo(File file, int width) {
        try {
            ImageIO.write(new BufferedImage(width, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static File photo(String name) {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return photo(new File(dir, name + ".jpg"), 64);
    }

    public static byte[] served(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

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

    /** Taps a row's 放置 until the book has a position fix (it asks to wait before); its menu shows. */
    public static void push(MediaBookActivity book, int position) {
        final View push = row((RecyclerView) book.findViewById(R.id.recyclerview), position).findViewById(R.id.push);
        locate(() -> {
            push.performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
    }

    /** 朋友场景: status 2 at once. */
    public static void placeForFriends(MediaBookActivity book, int position) {
        push(book, position);
        chooseItem(0);
        TestSupport.waitForToast("已放置到当前的位置上");
    }

    /**
     * 实地场景: the scene photo through BackgroundCameraActivity (the user allows the camera, the
     * camera app writes a 96×48 JPEG where EXTRA_OUTPUT points), then status 1. Answers the photo.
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
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // content://…/external_files/…
        photo(new File(camera.getExternalFilesDir(null), output.getPath().substring(16)), 96);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(book).receiveResult(scene, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        TestSupport.waitForToast("放置到当前位置，并更新匹配图片");
        return new File(shadowOf(camera).getResultIntent().getStringExtra("const.extra.string"));
    }

    /** A book row's media, as its picture hands it to the maker. */
    public static MediaEntity media(MediaBookActivity book, int position) {
        row((RecyclerView) book.findViewById(R.id.recyclerview), position).findViewById(R.id.img_target).performClick();
        return shadowOf(book).getNextStartedActivity().getParcelableExtra("const.extra.data");
    }

    public static void showMediaTab(Activity main) {
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
    }

    /** The media's marker on the map, or null. */
    public static View marker(Activity main, int guid) {
        ViewGroup map = main.findViewById(R.id.mapview);
        for (int i = 0; i < map.getChildCount(); i++) {
            Object tag = map.getChildAt(i).getTag();
            Object o = tag instanceof Marker ? ((Marker) tag).getObject() : null;
            if (o instanceof MediaEntity && ((MediaEntity) o).getGuid() == guid) {
                return map.getChildAt(i);
            }
        }
        return null;
    }

    public static boolean onMap(Activity main, int guid) {
        return marker(main, guid) != null;
    }

    /** Taps the media's marker, then its info window. */
    public static void openOnMap(Activity main, int guid) {
        TestSupport.waitFor(() -> onMap(main, guid));
        marker(main, guid).performClick();
        ViewGroup map = main.findViewById(R.id.mapview);
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof TextView) {
                map.getChildAt(i).performClick();
            }
        }
    }

    /** A row of a list in its place on the screen (layout passes come as the clock moves on). */
    public static View row(RecyclerView list, int position) {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getLayoutManager().findViewByPosition(position) != null;
        });
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A finger put on the view at (x, y), moved by dx in ten steps over holdMs, and lifted. */
    private static void touch(View v, float x, float y, float dx, long holdMs) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10 && dx != 0; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * holdMs / 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        if (dx == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A long press (PhotoView hears it through its gesture detector, not performLongClick). */
    public static void longPress(View v) {
        touch(v, v.getWidth() / 2f, v.getHeight() / 2f, 0, 1000);
    }

    /** A row swiped away to the left. */
    public static void swipe(RecyclerView list, int position) {
        View child = row(list, position);
        touch(list, list.getWidth() * 0.9f, child.getTop() + child.getHeight() / 2f, -list.getWidth() * 0.8f, 160);
    }
}
