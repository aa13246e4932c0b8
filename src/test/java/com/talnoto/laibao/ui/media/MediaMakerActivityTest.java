/*
 * Robolectric tests of MediaMakerActivity, the screen that creates and edits a media. The first
 * test follows one media from creation off the camera tab's saved picture, through a rename and a
 * sticker swap, to its deletion. After each save it compares the PNG the maker wrote under the
 * guid with the bytes the server serves for it. The second test checks the failure paths: saving
 * with no picture, a sticker whose picture is not on the server, and an upload refused after
 * logout. openFromBook reopens the book's first media once its picture has loaded.
 */
package com.talnoto.laibao.ui.media;

import static com.talnoto.laibao.MediaSteps.follow;
import static com.talnoto.laibao.MediaSteps.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.talnoto.laibao.MediaSteps;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.manager.ArCollectManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.MyArCollect.MyArCollectActivity;
import com.talnoto.laibao.ui.dialog.ChoicePicDialog;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaMakerActivityTest {

    @Test
    public void makerCreatesFromTheCameraTabPictureRenamesTakesAStickerAndDeletes() throws Exception {
        Intent start = TestSupport.logInNewUser();
        // The picture the camera tab keeps from an earlier merge.
        SpUtil.saveOrUpdate("const.pic.path", MediaSteps.photo("合成").getAbsolutePath());
        // The path is saved before the main screen is built, so the camera tab has it when it
        // opens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        main.findViewById(R.id.group_4).performClick();
        // Clicking group_4 is expected to bring up img_show, the picture that is long-pressed
        // next.
        TestSupport.waitFor(() -> main.findViewById(R.id.img_show) != null);
        MediaSteps.longPress(main.findViewById(R.id.img_show));
        MediaSteps.chooseItem(0); // 创建脸书
        MediaMakerActivity maker = follow(main, MediaMakerActivity.class);
        // For a new media the delete button reads 取消.
        assertEquals("取消", ((TextView) maker.findViewById(R.id.delete)).getText().toString());
        TestSupport.fill(maker, R.id.ed_title, "合影");
        TestSupport.fill(maker, R.id.ed_content, "大家的合影");
        maker.findViewById(R.id.save).performClick();
        TestSupport.waitForToast("新增成功");
        // The guid is read from the maker after the save and is reused for every later check of
        // the same media.
        int guid = maker.guid;
        // "" + guid turns the int into the string that makeMediaUrl takes.
        assertArrayEquals(saved(maker, guid), MediaSteps.served(FileUtil.makeMediaUrl("" + guid)));

        // The book holds only this media, so its first row is the one just made.
        MediaMakerActivity edit = openFromBook(main);
        assertEquals("合影", ((TextView) edit.findViewById(R.id.ed_title)).getText().toString());
        TestSupport.fill(edit, R.id.ed_title, "全家福");
        edit.findViewById(R.id.save).performClick();
        // Unlike a new media, an edit is checked by the activity finishing.
        TestSupport.waitFor(edit::isFinishing);

        // A sticker: an AR product of the user's (made with 我的AR模型's cut-out, stored here as it
        // stores one), listed once the user has looked at 我的AR模型.
        Map<String, String> product = new HashMap<>();
        // setProduct returns the new product's id, which names the picture file Product_<id>.jpg.
        product.put("sname", "小熊");
        product.put("description", "贴纸");
        String id = ServiceBuilder.getService().setProduct(product).blockingFirst();
        File picture = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Product_" + id + ".jpg");
        // The photo is made 96 wide, which is the width the sticker bitmap is later expected to
        // have.
        FileUtil.uploadAR(MediaSteps.photo(picture, 96)).blockingFirst();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navItem5, 0);
        // Opening the AR collection loads the product list, and the wait ends once it holds the
        // one product.
        follow(main, MyArCollectActivity.class);
        TestSupport.waitFor(() -> ArCollectManager.getInstance().getList().size() == 1);

        final MediaMakerActivity sticker = openFromBook(main);
        // The title read back confirms that the rename was saved.
        assertEquals("全家福", ((TextView) sticker.findViewById(R.id.ed_title)).getText().toString());
        sticker.findViewById(R.id.img_target).performClick();
        // Item 2 opens the sticker choice, a dialog fragment tagged "MediaMakerActivity".
        MediaSteps.chooseItem(2);
        ChoicePicDialog dialog = (ChoicePicDialog) sticker.getSupportFragmentManager().findFragmentByTag("MediaMakerActivity");
        // Sized as a phone sizes the dialog (Robolectric leaves wrap_content windows small).
        View window = dialog.getDialog().getWindow().getDecorView();
        // An exact 600 by 800 measure and layout give the list room, so row 0 has a view to click.
        window.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        window.layout(0, 0, 600, 800);
        row((RecyclerView) dialog.getView().findViewById(R.id.recyclerview), 0).performClick();
        TestSupport.waitFor(() -> sticker.mBitmap != null);
        assertEquals(96, sticker.mBitmap.getWidth());
        sticker.findViewById(R.id.save).performClick();
        TestSupport.waitFor(sticker::isFinishing);
        // The guid is the same, so the saved file and the served picture are both replaced by the
        // sticker.
        assertArrayEquals(saved(sticker, guid), MediaSteps.served(FileUtil.makeMediaUrl("" + guid)));

        MediaMakerActivity delete = openFromBook(main);
        // On an existing media the delete button deletes it, and the book is then expected to be
        // empty.
        delete.findViewById(R.id.delete).performClick();
        TestSupport.waitFor(delete::isFinishing);
        final RecyclerView list = MediaSteps.openBook(main).findViewById(R.id.recyclerview);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void makerAsksForAPictureAndShowsItsFormAgainWhenAStickerOrTheUploadFails() throws Exception {
        // A new user has no media, so the book opens empty.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.logInNewUser()).setup().get();
        MediaBookActivity book = MediaSteps.openBook(main);
        shadowOf(book).clickMenuItem(R.id.item_add);
        MediaMakerActivity maker = follow(book, MediaMakerActivity.class);
        maker.findViewById(R.id.img_target).performClick();
        // Item 0 starts a gallery pick for a result; cancelling it leaves the maker without a
        // picture.
        MediaSteps.chooseItem(0);
        Intent pick = shadowOf(maker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(maker).receiveResult(pick, Activity.RESULT_CANCELED, null);
        TestSupport.fill(maker, R.id.ed_title, "门口");
        TestSupport.fill(maker, R.id.ed_content, "门口的介绍");
        maker.findViewById(R.id.save).performClick();
        // A save without a picture is refused with a toast.
        TestSupport.waitForToast("请添加图片");

        // A sticker whose picture never reached the server.
        Map<String, String> product = new HashMap<>();
        product.put("sname", "空");
        product.put("description", "没有图");
        // No picture is uploaded for this product.
        ServiceBuilder.getService().setProduct(product).blockingFirst();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navItem5, 0);
        follow(main, MyArCollectActivity.class);
        TestSupport.waitFor(() -> ArCollectManager.getInstance().getList().size() == 1);
        maker.findViewById(R.id.img_target).performClick();
        MediaSteps.chooseItem(2);
        View window = ((ChoicePicDialog) maker.getSupportFragmentManager().findFragmentByTag("MediaMakerActivity")).getDialog().getWindow().getDecorView();
        window.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        window.layout(0, 0, 600, 800);
        row((RecyclerView) window.findViewById(R.id.recyclerview), 0).performClick();
        // After the failed sticker the form is shown again and the progress view is hidden.
        TestSupport.waitFor(() -> maker.form.getVisibility() == View.VISIBLE && maker.progress.getVisibility() == View.GONE);

        // The session ends between the new name and the new picture: the upload is refused.
        MediaSteps.makeMedia(MediaSteps.openBook(main), "后院");
        // The maker is reopened on 后院, and only its title is changed before the save.
        MediaMakerActivity edit = openFromBook(main);
        TestSupport.fill(edit, R.id.ed_title, "后门");
        edit.findViewById(R.id.save).performClick();
        Map<String, Object> mine = new HashMap<>();
        mine.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid());
        // The listing is polled up to 500 times, 20 ms apart (about 10 seconds at most), until the
        // new title reaches the server, so the logout falls between the rename and the picture
        // upload.
        for (int i = 0; i < 500 && !ServiceBuilder.getService().listMedias(mine).blockingFirst().contains("后门"); i++) {
            Thread.sleep(20);
        }
        ServiceBuilder.getService().loginOut().blockingFirst();
        TestSupport.waitForToast("上传失败");
        // When the upload fails, the form is shown again.
        assertEquals(View.VISIBLE, edit.form.getVisibility());
    }

    /** The maker of the book's first media, its picture loaded. */
    private static MediaMakerActivity openFromBook(MainActivity main) {
        MediaBookActivity book = MediaSteps.openBook(main);
        row((RecyclerView) book.findViewById(R.id.recyclerview), 0).findViewById(R.id.img_target).performClick();
        final MediaMakerActivity maker = follow(book, MediaMakerActivity.class);
        // The wait lets callers use the maker only once its target picture has loaded.
        TestSupport.waitFor(() -> maker.target.getDrawable() != null);
        return maker;
    }

    /** The picture the maker saved for the media, named after its guid. */
    private static byte[] saved(MediaMakerActivity maker, int guid) throws Exception {
        // The file is named after the guid, so guid 17 is read from 17.png in the app's pictures
        // directory.
        return Files.readAllBytes(new File(maker.getExternalFilesDir(Environment.DIRECTORY_PICTURES), guid + ".png").toPath());
    }
}
