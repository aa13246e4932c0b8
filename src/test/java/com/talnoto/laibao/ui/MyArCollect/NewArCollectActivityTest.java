/*
 * Covers adding and editing a product in NewArCollectActivity, with MakerActivity in between, so
 * it runs under OpenCvTestRunner. One test picks a picture from the album, cuts out a square,
 * saves the product and checks the uploaded picture. The other goes through the camera after a
 * refused and then a granted permission, survives recreation, and checks the field rules. make()
 * must come right after the screen has started MakerActivity, because it consumes that started
 * Intent.
 */
package com.talnoto.laibao.ui.MyArCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.talnoto.laibao.OpenCvTestRunner;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.cv.MakerActivity;
import com.talnoto.laibao.ui.cv.MakerActivityTest;
import com.talnoto.laibao.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/** Reaches MakerActivity, hence OpenCV: see OpenCvTestRunner. */
@RunWith(OpenCvTestRunner.class)
public class NewArCollectActivityTest {

    /** Follows the started MakerActivity, lets the user's steps run and hands its result back. */
    static void make(Activity from, boolean cut) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The started Intent must name MakerActivity. Its result Intent is fed back to the caller
        // as RESULT_OK, as the system would deliver it.
        assertEquals(MakerActivity.class.getName(), intent.getComponent().getClassName());
        MakerActivity maker = Robolectric.buildActivity(MakerActivity.class, intent).setup().get();
        if (cut) {
            // With cut set, a box from (100, 60) to (220, 180) is drawn and cut out. Otherwise the
            // picture is accepted as it is.
            MakerActivityTest.drawBox(maker, 100, 60, 220, 180);
            MakerActivityTest.cutOut(maker);
        }
        shadowOf(maker).clickMenuItem(R.id.menu_ok);
        shadowOf(from).receiveResult(intent, Activity.RESULT_OK, shadowOf(maker).getResultIntent());
    }

    @Test
    public void newProductFromTheAlbumIsCutOutAndAdded() throws Exception {
        ActivityController<MyArCollectActivity> controller = MyArCollectActivityTest.openMyProducts(TestSupport.logInNewUser());
        final MyArCollectActivity list = controller.get();
        TestSupport.waitFor(() -> MyArCollectActivityTest.tile(list, 0) != null);
        // Tile 0 is the add tile, which starts NewArCollectActivity.
        MyArCollectActivityTest.tile(list, 0).performClick();
        NewArCollectActivity add = Robolectric.buildActivity(NewArCollectActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        // 从照片库取: the gallery answers a content Uri of a light picture with a dark square.
        add.findViewById(R.id.img_pic).performClick();
        // Picture dialog item 0 is the album, which must ask for ACTION_PICK on external images.
        MyArCollectActivityTest.chooseItem(0);
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        MakerActivityTest.writePicture(jpeg, 320, 240, 80);
        // The content Uri is registered with the shadow resolver to serve a 320 by 240 JPEG, so
        // the screen can read the picked picture.
        shadowOf(add.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        make(add, true);

        TestSupport.fill(add, R.id.ed_title, "蓝方块");
        TestSupport.fill(add, R.id.ed_content, "抠出来的方块");
        add.findViewById(R.id.btn_add).performClick();
        TestSupport.waitForToast("保存成功");
        assertTrue(add.isFinishing());

        // Resuming the grid reloads it, and the new product appears at position 1 after the add
        // tile.
        controller.pause().resume();
        TestSupport.waitFor(() -> "蓝方块".equals(MyArCollectActivityTest.tileName(list, 1)));
        // The greedy leading pattern keeps the last "guid": digits in the list. With this user's
        // single product, that is the new product's guid.
        String guid = ServiceBuilder.getService().getListProduct().blockingFirst().replaceAll(".*\"guid\":(\\d+).*", "$1");
        // The picture is downloaded from its URL and decoded. It must show the square kept and the
        // light ground cleared.
        MakerActivityTest.assertSquareKeptGroundCleared(
                BitmapFactory.decodeStream(new URL(FileUtil.makeArPicUrl(guid)).openStream()));
    }

    @Test
    public void cameraPictureAndTheFieldChecks() throws Exception {
        TestSupport.logInNewUser();
        // As the add tile of MyArCollectActivity opens it.
        ActivityController<NewArCollectActivity> screen = Robolectric.buildActivity(NewArCollectActivity.class,
                new Intent().putExtra("const.extra.int", -1)).setup();
        NewArCollectActivity add = screen.get();
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("请先添加模型", ShadowToast.getTextOfLatestToast());

        // 从相机拍照: the user first dismisses the prompt, then grants the camera, which writes its
        // picture where it was asked to while the screen is recreated.
        add.findViewById(R.id.img_pic).performClick();
        // Picture dialog item 1 is the camera. It must first request CAMERA, as the first element
        // of the requested permissions.
        MyArCollectActivityTest.chooseItem(1);
        String[] asked = shadowOf(add).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // An empty grant array, as when the prompt is dismissed, must not start the camera.
        add.onRequestPermissionsResult(1, asked, new int[0]);
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(add).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Once the permissions are granted, the result starts ACTION_IMAGE_CAPTURE with an output
        // Uri.
        add.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The screen is recreated before the picture arrives, so it must keep its output target
        // across recreation.
        add = screen.recreate().get();
        // (Through the resolver the provider's stream cannot be closed on this JVM: the file behind it.)
        File taken = new File(add.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // The file is named by the Uri's last path segment in the external pictures dir. It must
        // already exist before the test writes the picture into it.
        assertTrue(taken.exists());
        MakerActivityTest.writePicture(new FileOutputStream(taken), 320, 240, 80);
        // No data Intent is passed, since the camera wrote its picture to the output file.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        make(add, false);

        // Empty fields, then a name of 10 characters, are refused; blanks are dropped before the check.
        TestSupport.fill(add, R.id.ed_content, "红 的");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("请填完整信息", ShadowToast.getTextOfLatestToast());
        // Ten characters are refused, so a name must have at most 9 characters once blanks are
        // dropped.
        TestSupport.fill(add, R.id.ed_title, "一二三四五六七八九十");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("名字不能多于10个字", ShadowToast.getTextOfLatestToast());
        // With a blank, the name is 10 characters, but only 9 remain after blanks are dropped, so
        // it is accepted.
        TestSupport.fill(add, R.id.ed_title, "一二三 四五六七八九");
        add.findViewById(R.id.btn_add).performClick();
        TestSupport.waitForToast("保存成功");
        String stored = ServiceBuilder.getService().getListProduct().blockingFirst();
        // The stored JSON shows the blanks were removed from both fields: "一二三 四五六七八九" became
        // "一二三四五六七八九" and "红 的" became "红的".
        assertTrue(stored, stored.contains("\"sname\":\"一二三四五六七八九\",\"description\":\"红的\""));
    }
}
