package com.talnoto.laibao.ui.media;

import static com.talnoto.laibao.MediaSteps.chooseItem;
import static com.talnoto.laibao.MediaSteps.confirm;
import static com.talnoto.laibao.MediaSteps.follow;
import static com.talnoto.laibao.MediaSteps.row;
import static com.talnoto.laibao.MediaSteps.swipe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.talnoto.laibao.MediaSteps;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.Camera.BackgroundCameraActivity;
import com.talnoto.laibao.ui.Chat.ChatListActivity;
import com.talnoto.laibao.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaBookActivityTest {

    @Test
    public void bookListsMakesPlacesTakesDownDeletesAndChats() {
        Intent start = TestSupport.logInNewUser();
        MediaSteps.allowLocation();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        MediaBookActivity book = MediaSteps.openBook(main);
        MediaSteps.makeMedia(book, "花园");
        MediaSteps.makeMedia(book, "书房");

        book = MediaSteps.openBook(main);
        final RecyclerView list = book.findViewById(R.id.recyclerview);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("花园", ((TextView) row(list, 0).findViewById(R.id.tv_title)).getText().toString());

        row(list, 0).findViewById(R.id.img_target).performClick();
        Intent edit = shadowOf(book).getNextStartedActivity();
        assertEquals(MediaMakerActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("花园", ((MediaEntity) edit.getParcelableExtra("const.extra.data")).getSname());

        // 朋友场景: placed at once at the position fix, status 2.
        final MediaBookActivity b = book;
        MediaSteps.locate(39.9088, 116.3975, () -> b.lat != 0);
        row(list, 0).findViewById(R.id.push).performClick();
        chooseItem(0);
        TestSupport.waitForToast("已放置到当前的位置上");
        TestSupport.waitFor(() -> ((SwitchCompat) row(list, 0).findViewById(R.id.switch_)).isChecked());

        // A placed media cannot be deleted on the server: the row stays.
        swipe(list, 0);
        confirm();
        TestSupport.waitFor(() -> list.getVisibility() == android.view.View.VISIBLE);
        assertEquals(2, list.getAdapter().getItemCount());

        // The check box takes it down (status 0).
        row(list, 0).findViewById(R.id.switch_).performClick();
        TestSupport.waitForToast("已撤下");

        swipe(list, 1);
        confirm();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);

        row(list, 0).findViewById(R.id.chat).performClick();
        ChatListActivity chats = follow(book, ChatListActivity.class);
        assertEquals("花园", ((MediaEntity) chats.getIntent().getParcelableExtra("const.extra.data")).getSname());
    }

    @Test
    public void scenePhotoPlacesTheMediaWithStatus1WhichCannotBeDeletedAndShowsOnTheMap() throws Exception {
        Intent start = TestSupport.logInNewUser();
        MediaSteps.allowLocation();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        MediaSteps.makeMedia(MediaSteps.openBook(main), "客厅");
        final MediaBookActivity book = MediaSteps.openBook(main);
        final RecyclerView list = book.findViewById(R.id.recyclerview);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.push).performClick();
        TestSupport.waitForToast("请等待定位");

        MediaSteps.locate(39.9088, 116.3975, () -> book.lat != 0);
        row(list, 0).findViewById(R.id.push).performClick();
        chooseItem(1);
        Intent scene = shadowOf(book).getNextStartedActivityForResult().intent;
        assertEquals(BackgroundCameraActivity.class.getName(), scene.getComponent().getClassName());
        assertTrue(scene.getBooleanExtra("const.extra.bool", false));

        // It asks for the camera first; the user allows it, then the camera app takes the photo.
        BackgroundCameraActivity camera = Robolectric.buildActivity(BackgroundCameraActivity.class, scene).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(camera.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        MediaSteps.answerCamera(camera);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        File photo = new File(shadowOf(camera).getResultIntent().getStringExtra("const.extra.string"));

        shadowOf(book).receiveResult(scene, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        TestSupport.waitForToast("放置到当前位置，并更新匹配图片");
        TestSupport.waitFor(() -> ((SwitchCompat) row(list, 0).findViewById(R.id.switch_)).isChecked());
        row(list, 0).findViewById(R.id.img_target).performClick();
        MediaEntity placed = shadowOf(book).getNextStartedActivity().getParcelableExtra("const.extra.data");
        assertEquals(1, placed.getStatus());
        final int guid = placed.getGuid();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(ServiceBuilder.fileUrl() + "backimg/goodsID_" + guid));

        // Status 1 cannot be deleted: the swiped row comes back with a toast and no dialog.
        swipe(list, 0);
        TestSupport.waitForToast("正在放置的，不能删除");
        assertEquals(1, list.getAdapter().getItemCount());

        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
        TestSupport.waitFor(() -> MediaSteps.onMap(main, guid));
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
