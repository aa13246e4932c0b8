/*
 * Robolectric tests, with native graphics, of MergePicActivity, the page that lays stickers and
 * text bubbles over a gallery picture and saves the result. The tests touch the page by
 * dispatching MotionEvents to its root view. They find where a sticker is drawn by mapping its
 * bitmap corners through its matrix, and they count red pixels to see a colour change. complete
 * taps the finish menu, grants the storage permission it asks for and returns the URI that was
 * broadcast. The tests then read the saved picture, its size and crop, and check that the camera
 * tab shows it.
 */
package com.talnoto.laibao.ui.putGood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoto.laibao.MediaStoreStandIn;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.manager.ArCollectManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.dialog.ChoicePicDialog;
import com.talnoto.laibao.ui.main.CameraFragmentTest;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.SpUtil;
import com.talnoto.laibao.view.addview.view.BubbleInputDialog;
import com.talnoto.laibao.view.addview.view.BubbleTextView;
import com.talnoto.laibao.view.addview.view.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MergePicActivityTest {

    @Before
    public void setUp() {
        // ArCollectManager is a shared singleton, so each test starts with an empty AR list rather
        // than one left by an earlier test.
        MediaStoreStandIn.install();
        ArCollectManager.getInstance().setList(new ArrayList<>());
    }

    /**
     * Each touch is a single event with the same down time and event time and no meta state. It is
     * dispatched to the root, which passes it to the child under the point.
     */
    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * There is one move straight to the target. When the start and the end are the same point,
     * this acts as a tap, which is how tapCentre uses it.
     */
    private static void drag(View root, float x, float y, float toX, float toY) {
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_MOVE, toX, toY);
        touch(root, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Corners of the picture in the view: top left, top right, bottom right, bottom left. */
    private static float[] corners(StickerView v) {
        // The array holds x, y pairs, so after mapPoints p[0], p[1] is the top left and p[4], p[5]
        // is the bottom right, in view coordinates.
        float w = v.getNewBitmap().getWidth(), h = v.getNewBitmap().getHeight();
        float[] p = {0, 0, w, 0, w, h, 0, h};
        v.getNewMatrix().mapPoints(p);
        return p;
    }

    /**
     * The centre is the midpoint of the diagonal: corners at (10, 20) and (110, 120) give a tap at
     * (60, 70).
     */
    private static void tapCentre(View root, StickerView v) {
        float[] p = corners(v);
        drag(root, (p[0] + p[4]) / 2, (p[1] + p[5]) / 2, (p[0] + p[4]) / 2, (p[1] + p[5]) / 2);
    }

    /**
     * A pixel counts as red when red is above 180 and green and blue are both below 110. Pure red
     * (255, 0, 0) counts, while the green stickers (0, 255, 0) do not.
     */
    private static int reds(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int c : px) {
            n += Color.red(c) > 180 && Color.green(c) < 110 && Color.blue(c) < 110 ? 1 : 0;
        }
        return n;
    }

    /** Completes the page, granting the storage permission it asks for; answers the broadcast URI. */
    public static String complete(MergePicActivity merge) {
        // The menu first asks for storage. The request is answered with the result 0
        // (PERMISSION_GRANTED) after the shadow application grants it, and the looper then lets
        // the save run.
        shadowOf(merge).clickMenuItem(R.id.menu_complite);
        ShadowActivity.PermissionsRequest ask = shadowOf(merge).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        shadowOf(merge.getApplication()).grantPermissions(ask.requestedPermissions);
        merge.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0});
        ShadowLooper.idleMainLooper();
        Intent sent = null;
        // The last broadcast with this action is kept. If none was sent, sent stays null and the
        // return line throws.
        for (Intent i : shadowOf(merge.getApplication()).getBroadcastIntents()) {
            sent = "const.action.url".equals(i.getAction()) ? i : sent;
        }
        assertTrue(merge.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(merge).getNextStartedActivity().getComponent().getClassName());
        // The started intents are cleared, so later checks on this activity see only new ones.
        shadowOf(merge).clearNextStartedActivities();
        return sent.getStringExtra("const.extra.string");
    }

    private static void pickSticker(MergePicActivity merge, int position) {
        merge.findViewById(R.id.action_add_sticker).performClick();
        // The looper is idled so the dialog fragment is attached before it is looked up by its
        // tag.
        ShadowLooper.idleMainLooper();
        ChoicePicDialog choice = (ChoicePicDialog) merge.getSupportFragmentManager().findFragmentByTag("dialog");
        final RecyclerView list = choice.getView().findViewById(R.id.recyclerview);
        TestSupport.waitFor(() -> {
            // The looper is run in 16 ms steps until the holder at the position exists.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); // a frame: the list lays out
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void stickersAndBubblesMergeIntoANewPictureThatTheCameraTabShows() throws Exception {
        MainActivity main = CameraFragmentTest.openCameraTab();
        // This product has no picture on the file server, and as the first product it sits at
        // position 0.
        ServiceBuilder.getService().setProduct(Collections.singletonMap("sname", "无图")).blockingFirst();
        // One AR product of the user, with its picture on the file server.
        String guid = ServiceBuilder.getService().setProduct(Collections.singletonMap("sname", "星星")).blockingFirst();
        Bitmap star = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        star.eraseColor(Color.GREEN);
        // The second product gets a 100 by 100 green PNG named Product_<guid>, and the upload is
        // expected to answer with code 200.
        assertEquals(200, FileUtil.uploadAR(FileUtil.saveInPng(star, "Product_" + guid)).blockingFirst().getCode());

        MergePicActivity merge = Robolectric.buildActivity(MergePicActivity.class,
                CameraFragmentTest.pickFromGallery(main, CameraFragmentTest.picture(400, 200))).setup().get();
        ShadowLooper.idleMainLooper();
        final ViewGroup root = merge.findViewById(R.id.rl_content_root);
        // The root's size is read after layout, and the drags and size checks below are scaled by
        // it.
        int w = root.getWidth(), h = root.getHeight();

        // The first product's picture is not on the file server: no sticker, and no progress left up.
        pickSticker(merge, 0);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        // Only the picture view is in the root.
        assertEquals(1, root.getChildCount());
        pickSticker(merge, 1);
        TestSupport.waitFor(() -> root.getChildCount() == 2);
        StickerView sticker = (StickerView) root.getChildAt(1);
        // The sticker bitmap keeps the 100 px width of the upload.
        assertEquals(100, sticker.getNewBitmap().getWidth());

        // drag it to the upper left quarter, then pull its scale handle outwards
        float[] p = corners(sticker);
        // A drag from the root's centre to its upper left quarter moves the sticker by the same
        // amount: with w = 400, its left edge moves 100 px left.
        drag(root, w / 2f, h / 2f, w / 4f, h / 4f);
        assertEquals(p[0] - w / 4f, corners(sticker)[0], 0.5f);
        p = corners(sticker);
        // A 10 px pull on the bottom right handle is expected to leave the top edge 120 wide, 20
        // more than the 100 px bitmap.
        drag(root, p[4], p[5], p[4] + 10, p[5] + 10);
        p = corners(sticker);
        assertEquals(120, p[2] - p[0], 1f);

        merge.findViewById(R.id.action_add_bubble).performClick();
        ShadowLooper.idleMainLooper();
        // The bubble is added as the third child, above the sticker.
        BubbleTextView bubble = (BubbleTextView) root.getChildAt(2);
        // A drag from the centre 80 px down, after which a tap on the bubble's centre opens its
        // input dialog.
        drag(root, w / 2f, h / 2f, w / 2f, h / 2f + 80);
        tapCentre(root, bubble);
        BubbleInputDialog input = (BubbleInputDialog) ShadowDialog.getLatestDialog();
        // In the dialog's form, child 0 is the text field, child 1 holds the colour choices and
        // child 2 confirms.
        ViewGroup form = (ViewGroup) ((ViewGroup) input.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("你好");
        int before = reds(bubble.getNewBitmap());
        ((ViewGroup) form.getChildAt(1)).getChildAt(2).performClick(); // R.color.red
        form.getChildAt(2).performClick();
        assertEquals("你好", bubble.getText());
        // The new text and the red colour must both reach the bubble's bitmap.
        assertTrue(reds(bubble.getNewBitmap()) > before);

        // Once the sticker is selected, a press and release on its top right corner moves it above
        // the bubble, to child 2.
        tapCentre(root, sticker);
        p = corners(sticker);
        touch(root, MotionEvent.ACTION_DOWN, p[2], p[3]);
        touch(root, MotionEvent.ACTION_UP, p[2], p[3]);
        assertSame(sticker, root.getChildAt(2));

        // Once the bubble is selected, a press on its top left corner removes it, and the sticker
        // falls back to index 1.
        tapCentre(root, bubble);
        p = corners(bubble);
        touch(root, MotionEvent.ACTION_DOWN, p[0], p[1]);
        assertEquals(2, root.getChildCount());
        assertSame(sticker, root.getChildAt(1));

        // complete returns the broadcast URI, which getPath turns into a file path. The saved file
        // is expected to carry an EXIF date and time.
        String path = FileUtil.getPath(merge, complete(merge));
        assertNotNull(new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(w / 2f, saved.getHeight(), 1f); // the 400 x 200 picture as shown, w wide

        // back on the camera tab
        ShadowLooper.idleMainLooper();
        // After the looper runs, the camera tab has stored the new path and shows a bitmap of the
        // same width.
        assertEquals(path, SpUtil.findString("const.pic.path"));
        ImageView shown = main.findViewById(R.id.img_show);
        assertEquals(saved.getWidth(), ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theRenderedPageIsCroppedToThePictureShownInIt() {
        MainActivity main = CameraFragmentTest.openCameraTab();
        MergePicActivity merge = Robolectric.buildActivity(MergePicActivity.class,
                CameraFragmentTest.pickFromGallery(main, CameraFragmentTest.picture(100, 300))).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup root = merge.findViewById(R.id.rl_content_root);
        // The page's height, against which the crop of the tall picture is checked.
        int h = root.getHeight();
        Bitmap saved = BitmapFactory.decodeFile(FileUtil.getPath(merge, complete(merge)));
        // a tall picture fills the height; the black bands at its sides are cut away
        assertEquals(h, saved.getHeight());
        assertEquals(h / 3f, saved.getWidth(), 1f);
        // Pixels one step in from each side are checked: the left one is expected blue and the
        // right one red, so the saved picture starts and ends inside the gallery picture.
        int left = saved.getPixel(1, h / 2), right = saved.getPixel(saved.getWidth() - 2, h / 2);
        assertTrue(Color.blue(left) > 200 && Color.red(left) < 60);
        assertTrue(Color.red(right) > 200 && Color.blue(right) < 60);
    }

    @Test
    public void aPictureThatCannotBeReadShowsNotFoundAndCloses() {
        MainActivity main = CameraFragmentTest.openCameraTab();
        // The gallery button starts a pick, and its result is given a media URI ending in /404.
        main.findViewById(R.id.ar_galley).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/404")));
        MergePicActivity merge = Robolectric.buildActivity(MergePicActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Building the page with that intent shows an alert whose message reads 未找到图片.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("未找到图片", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The positive button closes the alert, and once the looper runs the page is finishing.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(merge.isFinishing());
    }
}
