/*
 * Exercises the main screen's camera tab with native graphics, so real bitmaps are drawn, encoded
 * and decoded. Test pictures come from picture and are fed in through the gallery pick or the
 * camera capture intent, and each path must end with MergePicActivity started with a file path in
 * its string extra. mergedPicture completes such a merge so a picture sits in img_show for the
 * long-press menu tests. The main field holds the activity the private helpers act on, so
 * openCameraTab or mergedPicture must set it before shown, longPress or choose run.
 */
package com.talnoto.laibao.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.talnoto.laibao.MediaStoreStandIn;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.media.MediaMakerActivity;
import com.talnoto.laibao.ui.putGood.MergePicActivity;
import com.talnoto.laibao.ui.putGood.MergePicActivityTest;
import com.talnoto.laibao.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFragmentTest {
    /**
     * Null at the start of each test until openCameraTab or mergedPicture sets it; mergedPicture
     * reuses it when already set.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        MediaStoreStandIn.install();
    }

    /** A picture whose left half is blue and right half red. */
    public static Bitmap picture(int w, int h) {
        // Red fills the whole bitmap first, then x from 0 to w/2 is painted blue; for 40x20 that
        // makes columns 0 to 19 blue and 20 to 39 red. The EXIF test tells a turn by where this
        // split ends up.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(b).drawRect(0, 0, w / 2f, h, blue);
        return b;
    }

    /** Logs a new user in and opens the main screen's camera tab. */
    public static MainActivity openCameraTab() {
        return openCameraTab(TestSupport.logInNewUser());
    }

    private static MainActivity openCameraTab(Intent loggedIn) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, loggedIn).setup().get();
        // group_4 selects the camera tab, index 3 in MainActivityTest's shownTab.
        main.findViewById(R.id.group_4).performClick();
        return main;
    }

    /** The gallery button, answered with the picture put into the media store; the merge's intent. */
    public static Intent pickFromGallery(MainActivity main, Bitmap picture) {
        main.findViewById(R.id.ar_galley).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // The gallery button must ask to pick from external images; the test then answers the pick
        // itself by inserting the picture and returning its URI as the result data.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        String picked = MediaStore.Images.Media.insertImage(main.getContentResolver(), picture, "p", "");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
        return nextMerge(main);
    }

    private static Intent nextMerge(MainActivity main) {
        // Pops the next started activity, so each intent is read once; the assertion fails if some
        // other screen was started first.
        Intent merge = shadowOf(main).getNextStartedActivity();
        assertEquals(MergePicActivity.class.getName(), merge.getComponent().getClassName());
        return merge;
    }

    /** A merged picture on the camera tab, as the merge leaves it. */
    private void mergedPicture() {
        // Keeps an already opened camera tab, so a test that opened it before keeps the same
        // activity.
        main = main == null ? openCameraTab() : main;
        // An 80x60 picture goes through the gallery path, MergePicActivityTest.complete finishes
        // the merge, and idling the looper lets the camera tab show the result.
        MergePicActivityTest.complete(Robolectric.buildActivity(MergePicActivity.class,
                pickFromGallery(main, picture(80, 60))).setup().get());
        ShadowLooper.idleMainLooper();
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.img_show)).getDrawable()).getBitmap();
    }

    /** A finger held on the picture (PhotoView tells a long press by its gestures). */
    private void longPress() {
        View v = main.findViewById(R.id.img_show);
        // Down and up share one downTime, and the looper is advanced 100 ms past the long-press
        // timeout between them, so the gesture counts as a long press rather than a tap.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
    }

    private AlertDialog choose(int which) {
        longPress();
        // The long press opens an AlertDialog list; clicking position which and idling runs the
        // chosen action. The dialog is returned so callers can read it, such as its item count.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
        return menu;
    }

    private void madeMediaOf(String path) {
        // The maker may start only after an asynchronous step, so wait until an activity is
        // queued; it must receive the merged picture's path in the string extra.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent maker = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaMakerActivity.class.getName(), maker.getComponent().getClassName());
        assertEquals(path, maker.getStringExtra("const.extra.string"));
    }

    @Test
    public void galleryAndCameraAnswersOpenTheMergeWithThePicture() throws Exception {
        // Location already allowed: the map asks nothing, so the camera's is the one request shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = openCameraTab();
        Intent merge = pickFromGallery(main, picture(60, 40));
        // Decoding the file the merge received and finding width 60 shows the picked picture
        // arrived at its full size.
        assertEquals(60, BitmapFactory.decodeFile(merge.getStringExtra("const.extra.string")).getWidth());

        main.findViewById(R.id.ar_camera).performClick();
        // With location already granted, the last request is the camera's; granting it and passing
        // two zeros, the value of PERMISSION_GRANTED, lets the fragment start the capture.
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(ask.requestedPermissions);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0, 0});
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The test acts as the camera by writing a 30x50 JPEG to the capture's output URI and
        // returning RESULT_OK with no data, so the fragment has to read the picture from the URI
        // it chose.
        try (OutputStream out = main.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(30, 50).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(30, BitmapFactory.decodeFile(nextMerge(main).getStringExtra("const.extra.string")).getWidth());
    }

    @Test
    public void theCameraAnswerReachesTheScreenMadeAgainWhileTheCameraWasInFront() throws Exception {
        // Camera permission is granted up front, so the click starts the capture directly without
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, TestSupport.logInNewUser()).setup();
        c.get().findViewById(R.id.group_4).performClick();
        c.get().findViewById(R.id.ar_camera).performClick();
        Intent capture = shadowOf(c.get()).getNextStartedActivity();
        try (OutputStream out = c.get().getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(30, 50).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // recreate rebuilds the activity after the capture began; the result reaches the new
        // instance, which must still produce a merge of the 30-wide picture although the result
        // carries no data.
        c.recreate();
        shadowOf(c.get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(30, BitmapFactory.decodeFile(nextMerge(c.get()).getStringExtra("const.extra.string")).getWidth());
    }

    @Test
    public void longPressOnTheMergedPictureMakesAMediaSavesEditsAndDeletes() {
        mergedPicture();
        // The path is read before any action because the delete step later empties this
        // preference.
        String path = SpUtil.findString("const.pic.path");
        Bitmap merged = shown();
        // The menu has four items, used in order below: 0 makes a media, 1 saves, 2 edits, 3
        // deletes.
        assertEquals(4, choose(0).getListView().getAdapter().getCount());
        madeMediaOf(path);

        choose(1);
        assertEquals("保存到相册，请稍后", ShadowToast.getTextOfLatestToast());
        // The newest broadcast must be a media scanner request for the merged file.
        Intent scan = shadowOf(main.getApplication()).getBroadcastIntents().get(
                shadowOf(main.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());

        choose(2);
        // Editing restarts the merge with the same file path.
        assertEquals(path, nextMerge(main).getStringExtra("const.extra.string"));

        choose(3);
        // Deleting clears the saved path and replaces the shown bitmap; a long press afterwards
        // opens no new dialog, as the latest dialog stays the same.
        assertEquals("", SpUtil.findString("const.pic.path"));
        assertNotSame(merged, shown());
        Dialog last = ShadowDialog.getLatestDialog();
        longPress();
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aMediaIsMadeOnlyWhileTheUserHasFewerThanThree() {
        mergedPicture();
        // Two media made through the service leave the user below three, so the menu still starts
        // MediaMakerActivity; that screen is never run here, so the count stays at two.
        for (int i = 0; i < 2; i++) {
            ServiceBuilder.getService().newMedia(Collections.singletonMap("sname", "脸书" + i)).blockingFirst();
        }
        choose(0);
        madeMediaOf(SpUtil.findString("const.pic.path"));

        // A third media from the service reaches the limit, so the same item now only shows the
        // toast and starts nothing.
        ServiceBuilder.getService().newMedia(Collections.singletonMap("sname", "脸书3")).blockingFirst();
        choose(0);
        TestSupport.waitForToast("脸书已满");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theSavedPictureIsTurnedAsItsExifOrientationSays() throws Exception {
        Intent loggedIn = TestSupport.logInNewUser();
        String path = MediaStoreStandIn.writeJpeg(picture(40, 20),
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "turned.jpg")).getAbsolutePath();
        // orientation; whether blue is then at the top left (else red, and the other at the bottom right)
        int[][] cases = {{6, 1}, {3, 0}, {8, 0}};
        // Each case rewrites only the EXIF orientation of the same 40x20 JPEG and reopens the
        // camera tab, which loads the saved path. Tags 6 and 8 are quarter turns, giving width 20,
        // and 3 is a half turn, keeping 40; for 6 the clockwise turn moves the blue left half to
        // the top, so pixel (1,1) is blue and the bottom right red.
        for (int[] c : cases) {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            SpUtil.saveOrUpdate("const.pic.path", path);
            // Every case reuses the same logged-in intent, so one user serves all three.
            main = openCameraTab(loggedIn);
            Bitmap b = shown();
            assertEquals(c[0] == 3 ? 40 : 20, b.getWidth());
            assertEquals(c[1] == 1, Color.blue(b.getPixel(1, 1)) > Color.red(b.getPixel(1, 1)));
            assertEquals(c[1] == 1, Color.red(b.getPixel(b.getWidth() - 2, b.getHeight() - 2)) > 128);
        }
    }

    @Test
    public void shareNeedsAPictureAndWeChatThenHandsTheUploadedPictureToWeChat() throws Exception {
        main = openCameraTab();
        // With no merged picture yet, sharing only shows a toast.
        shadowOf(main).clickMenuItem(R.id.menu_share_wx);
        assertEquals("请先合成照片", ShadowToast.getTextOfLatestToast());

        mergedPicture();
        // With a picture but no WeChat package on the device, sharing shows a different toast.
        shadowOf(main).clickMenuItem(R.id.menu_share_wx);
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());

        // WeChat on the device: its package, signed with the certificate the opensdk checks
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) cert.get(null))};
        // Once this package is in the shadow package manager, the app finds WeChat installed.
        shadowOf(main.getPackageManager()).installPackage(wechat);

        // This share is asynchronous, so the test waits until an ACTION_SEND aimed at WeChat's
        // package is queued.
        shadowOf(main).clickMenuItem(R.id.menu_share_c);
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mm", send.getPackage());
        assertEquals("来宝二次元", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text is a fixed sentence, a space, then the share link built on
        // ServiceBuilder.fileUrl with name, guid and content parameters.
        assertTrue(text, text.startsWith("强悍的合成，相片内容不再有边界 " + ServiceBuilder.fileUrl() + "share?name="));
        assertTrue(text, text.contains("&guid=" + UserManager.getInstance().getLoginEntity().getGuid() + "&content="));
        // the link's page shows the nickname and the uploaded picture
        String page = new Scanner(new URL(text.substring(text.indexOf(' ') + 1)).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains(UserManager.getInstance().getUserEntity().getNickname()));
        // (?s) lets the dots cross line breaks, and the leading greedy .* makes the captured src
        // that of the last img tag; relative to fileUrl it must decode to a picture as wide as the
        // one shown.
        String pic = page.replaceAll("(?s).*<img src=\"([^\"]+)\".*", "$1");
        assertEquals(shown().getWidth(), BitmapFactory.decodeStream(new URL(ServiceBuilder.fileUrl() + pic).openStream()).getWidth());
        // The fragment's log under the CameraFragment tag must name WEIXIN_CIRCLE as the share
        // target.
        assertTrue(ShadowLog.getLogsForTag("CameraFragment").toString().contains("share_media = [WEIXIN_CIRCLE]"));
    }
}
