/*
 * Tests the product grid of MyArCollectActivity and its helpers, which NewArCollectActivityTest
 * reuses. Products are added straight through the service with a red picture. The grid is opened
 * from the drawer and its tiles are read by adapter position. Position 0 is the add tile and
 * products start at 1. One test covers detail, edit and delete through the long-press dialog. The
 * other covers pick mode, which returns the tapped product's guid.
 */
package com.talnoto.laibao.ui.MyArCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyArCollectActivityTest {

    /** Stores a product with its picture for the user, as NewArCollectActivity does; answers its guid. */
    static String addProduct(String name) {
        Map<String, String> args = new HashMap<>();
        args.put("sname", name);
        args.put("description", "一个模型");
        // setProduct answers the new product's guid as a string. blockingFirst waits for it
        // because the picture's file name needs it.
        String guid = ServiceBuilder.getService().setProduct(args).blockingFirst();
        // A 60 by 40 solid red bitmap is saved as PNG under "Product_" plus the guid and uploaded.
        // blockingFirst ensures the picture is on the server before the grid loads.
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        FileUtil.uploadAR(FileUtil.saveInPng(picture, "Product_" + guid)).blockingFirst();
        return guid;
    }

    /** The drawer's 我的AR库 entry on the main screen. */
    static ActivityController<MyArCollectActivity> openMyProducts(Intent main) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navItem5, 0);
        // The controller is returned after setup so callers can pause and resume the grid to make
        // it reload.
        return Robolectric.buildActivity(MyArCollectActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    static View tile(Activity a, int position) {
        // Unbound positions have no view holder, so the result is null until the grid has laid out
        // that tile.
        RecyclerView.ViewHolder holder = ((RecyclerView) a.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String tileName(Activity a, int position) {
        View tile = tile(a, position);
        return tile == null ? null : ((TextView) tile.findViewById(R.id.tv_name)).getText().toString();
    }

    static void chooseItem(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog's list item at index which is clicked, with which used as both
        // position and id.
        dialog.getListView().performItemClick(null, which, which);
    }

    @Test
    public void myProductsShowTheirPicturesOpenDetailEditAndDelete() {
        Intent main = TestSupport.logInNewUser();
        String first = addProduct("魔方");
        addProduct("宝箱");
        ActivityController<MyArCollectActivity> controller = openMyProducts(main);
        final MyArCollectActivity list = controller.get();
        // 宝箱 was added second, so it appears at position 2. The wait also covers its picture,
        // because images load after the names.
        TestSupport.waitFor(() -> "宝箱".equals(tileName(list, 2))
                && ((ImageView) tile(list, 2).findViewById(R.id.img_pic)).getDrawable() != null);
        assertEquals("魔方", tileName(list, 1));

        // A picture opens its detail; a tap on the picture goes back.
        tile(list, 1).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        // The detail Intent carries the picture URL that FileUtil builds from the product's guid.
        assertEquals(FileUtil.makeArPicUrl(first), detail.getStringExtra("const.extra.string"));
        ArDetailActivity shown = Robolectric.buildActivity(ArDetailActivity.class, detail).setup().get();
        final ImageView photo = shown.findViewById(R.id.imageView);
        TestSupport.waitFor(() -> photo.getDrawable() != null);
        // The down and up events are 50 ms apart at the photo's centre, forming a tap. Idling the
        // main looper 500 ms lets any delayed tap handling run before isFinishing is checked.
        long now = SystemClock.uptimeMillis();
        float x = photo.getWidth() / 2f;
        float y = photo.getHeight() / 2f;
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shown.isFinishing());

        // 修改 opens the product in NewArCollectActivity; the list shows the new name on return.
        tile(list, 1).performLongClick();
        // Dialog item 0 is the edit entry. The int extra is 0 for the tile at grid position 1, one
        // less than its position.
        chooseItem(0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(0, edit.getIntExtra("const.extra.int", -1));
        NewArCollectActivity editor = Robolectric.buildActivity(NewArCollectActivity.class, edit).setup().get();
        assertEquals("魔方", ((EditText) editor.findViewById(R.id.ed_title)).getText().toString());
        TestSupport.fill(editor, R.id.ed_title, "红色魔方");
        editor.findViewById(R.id.btn_add).performClick();
        TestSupport.waitForToast("修改成功");
        assertTrue(editor.isFinishing());
        // Pausing and resuming the grid makes it load the list again, which shows the new name.
        controller.pause().resume();
        TestSupport.waitFor(() -> "红色魔方".equals(tileName(list, 1)));

        // 删除 removes it from the server and the grid.
        tile(list, 2).performLongClick();
        // Dialog item 1 deletes. The grid then holds the add tile and one product, and the
        // server's list keeps only the renamed one.
        chooseItem(1);
        TestSupport.waitForToast("删除成功");
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        String left = ServiceBuilder.getService().getListProduct().blockingFirst();
        assertTrue(left, left.contains("红色魔方") && !left.contains("宝箱"));
    }

    @Test
    public void pickModeAnswersTheTappedProductsGuid() {
        TestSupport.logInNewUser();
        String guid = addProduct("魔方");
        // As AddGoodActivity asks for a product.
        final MyArCollectActivity pick = Robolectric.buildActivity(MyArCollectActivity.class,
                new Intent().putExtra("const.extra.type", 1)).setup().get();
        TestSupport.waitFor(() -> tile(pick, 1) != null);
        tile(pick, 1).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(Integer.parseInt(guid), shadowOf(pick).getResultIntent().getIntExtra("const.extra.int", 0));
        assertNull(shadowOf(pick).getNextStartedActivity());
    }
}
