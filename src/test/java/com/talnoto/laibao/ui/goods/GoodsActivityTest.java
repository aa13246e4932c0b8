/*
 * Tests the user's own goods list and holds helpers the other goods tests import. catchGoods
 * catches through the service and checks the answer is the goods guid, me gives the logged-in guid
 * as text, broadcast searches the sent broadcasts, openMain resets the goods list and grants
 * location before building the main screen, onMap looks a guid up in that list, openFromDrawer
 * runs a drawer entry and builds the screen it starts, and row lays a list out until a row exists.
 * The test places a goods, sees it on the map and in the list, deletes it by long press, and waits
 * for the list, a broadcast and the map to drop it.
 */
package com.talnoto.laibao.ui.goods;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.manager.GoodsManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.service.ConnectService;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.ui.main.MapFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoodsActivityTest {

    /** Catches a goods for the logged-in user as GoodsDetectActivity does. */
    static void catchGoods(String guid, String account, String status) {
        Map<String, Object> args = new HashMap<>();
        args.put("AccountID", account);
        args.put("status", status);
        // blockingFirst waits for the service; the assertion fails if it answers anything but the
        // guid asked for.
        assertEquals(guid, ServiceBuilder.getService().catchGoods(guid, args).blockingFirst());
    }

    static String me() {
        // Appending "" gives the numeric guid as text, the form the service arguments and guid
        // comparisons use.
        return UserManager.getInstance().getLoginEntity().getGuid() + "";
    }

    static boolean broadcast(String action, String key, Object value) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // A null key matches any broadcast of the action; otherwise the extra must equal value
            // by equals, so an Integer 5 does not match a String "5", and value must not be null
            // when a key is given.
            if (action.equals(i.getAction()) && (key == null || value.equals(i.getExtras().get(key)))) {
                return true;
            }
        }
        return false;
    }

    /** The main screen of a freshly started app, allowed to locate: its map lists the goods. */
    static MainActivity openMain(ActivityController<MainActivity> main) {
        // Clearing the list means goods found on it afterwards come from this start, not from an
        // earlier test.
        GoodsManager.getInstance().setList(null);
        // Permission is granted before setup so the screen can locate as it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return main.setup().get();
    }

    static boolean onMap(String guid) {
        List<GoodsEntity> map = GoodsManager.getInstance().getList();
        for (int i = 0; map != null && i < map.size(); i++) {
            // The goods guid is compared in text form, so a numeric guid 12 matches the argument
            // "12".
            if (String.valueOf(map.get(i).getGuid()).equals(guid)) {
                return true;
            }
        }
        return false;
    }

    /** Opens a drawer entry of the main screen and builds the screen it starts. */
    static <T extends android.app.Activity> T openFromDrawer(MainActivity main, int item, Class<T> screen) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        // The started screen must be the expected class before it is built, or the test fails
        // here.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The row at that position, laid out. */
    static RecyclerView.ViewHolder row(final RecyclerView list, final int position) {
        TestSupport.waitFor(() -> {
            // Measuring with 0, an unspecified spec of size 0, and laying out at 1080 by 1920
            // binds the visible rows; it is retried until the row at that position has a holder.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void myGoodsListsThePlacedGoodsAndALongPressDeletesIt() {
        Intent intent = TestSupport.logInNewUser();
        final String guid = MapFragmentTest.place(39.9087, 116.3975, "我的魔方");
        MainActivity main = openMain(Robolectric.buildActivity(MainActivity.class, intent));
        ServiceController<ConnectService> chat = TestSupport.connect();
        try {
            // The placed goods must first reach the map, since the delete is later checked by its
            // leaving it.
            TestSupport.waitFor(() -> onMap(guid));
            GoodsActivity goods = openFromDrawer(main, R.id.navItem1, GoodsActivity.class);
            final RecyclerView list = goods.findViewById(R.id.recyclerview);
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);

            row(list, 0).itemView.performLongClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's message is 删除 followed by the goods name.
            assertEquals("删除我的魔方", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.waitForToast("true");
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 0);
            // Every map hears that the goods is gone.
            TestSupport.waitFor(() -> broadcast("ACTION_DETELE_GOOD", "const.extra.int", Integer.valueOf(guid)));
            TestSupport.waitFor(() -> !onMap(guid));
        } finally {
            chat.destroy();
        }
    }
}
