/*
 * Follows caught goods to their exchange at a business. A first user places a goods at a spot, a
 * second user catches the two seeded goods "1" and "2" and the placed one, then the test goes from
 * the caught-goods screen's exchange menu through the business list to the business detail and
 * exchanges there. exchanged reads the broadcast that carries the exchange result. The finally
 * block stops the chat service and puts the seeded goods back with status "1" so other tests find
 * them on the map.
 */
package com.talnoto.laibao.ui.goods;

import static com.talnoto.laibao.ui.goods.GoodsActivityTest.catchGoods;
import static com.talnoto.laibao.ui.goods.GoodsActivityTest.me;
import static com.talnoto.laibao.ui.goods.GoodsActivityTest.openFromDrawer;
import static com.talnoto.laibao.ui.goods.GoodsActivityTest.openMain;
import static com.talnoto.laibao.ui.goods.GoodsActivityTest.row;
import static com.talnoto.laibao.ui.goods.OtherGoodsActivityTest.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.service.ConnectService;
import com.talnoto.laibao.service.bean.UserExchangeBean;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.ui.main.MapFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusinessDetailActivityTest {

    /**
     * Scans the broadcasts this application has sent for the user-exchange action and returns the
     * first one's data parcel, or null when there is none; sent broadcasts stay listed, so the
     * earliest match wins.
     */
    static UserExchangeBean exchanged() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.const.brocast_user_exchange".equals(i.getAction())) {
                return i.getParcelableExtra("const.extra.data");
            }
        }
        return null;
    }

    @Test
    public void theCaughtGoodsOfABusinessAreExchangedThere() {
        TestSupport.logInNewUser();
        // The first user's goods sits at a spot of no business; its guid is caught below.
        String other = MapFragmentTest.place(39.9087, 116.3975, "绿宝石");
        // The second user's login intent opens the main screen; from here every call runs as this
        // user.
        Intent intent = TestSupport.logInNewUser();
        // The business's two seeded goods of scene 1, and one of no business.
        catchGoods("1", me(), "2");
        catchGoods("2", me(), "2");
        catchGoods(other, me(), "2");
        // The connected service is destroyed in the finally block even when an assertion fails.
        ServiceController<ConnectService> chat = TestSupport.connect();
        try {
            OtherGoodsActivity goods = openFromDrawer(openMain(Robolectric.buildActivity(MainActivity.class, intent)),
                    R.id.navItem2, OtherGoodsActivity.class);
            // All three caught goods show on the first tab before the exchange menu is used.
            tab(goods, 0, 3);
            shadowOf(goods).clickMenuItem(R.id.menu_exchange);
            Intent next = shadowOf(goods).getNextStartedActivity();
            // Each scene once, in the order first seen.
            assertArrayEquals(new int[]{1, 0}, next.getIntArrayExtra("const.extra.data"));
            ExchangeListActivity businesses = Robolectric.buildActivity(ExchangeListActivity.class, next).setup().get();
            final RecyclerView list = businesses.findViewById(R.id.recyclerview);
            // Only one business is listed, the one of scene 1.
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
            row(list, 0).itemView.performClick();

            next = shadowOf(businesses).getNextStartedActivity();
            // The int extra is the tapped business's scene, 1.
            assertEquals(1, next.getIntExtra("const.extra.int", 0));
            BusinessDetailActivity business = Robolectric.buildActivity(BusinessDetailActivity.class, next).setup().get();
            final RecyclerView offered = business.findViewById(R.id.recyclerview);
            TestSupport.waitFor(() -> offered.getAdapter().getItemCount() == 2);
            // The toast count taken before the tap must not change, so a successful exchange shows
            // no toast.
            int toasts = ShadowToast.shownToastCount();
            business.findViewById(R.id.ok).performClick();
            TestSupport.waitFor(() -> exchanged() != null);
            assertEquals(toasts, ShadowToast.shownToastCount());
            // The broadcast carries scene 1 in its first cage and both of that business's goods.
            assertEquals(1, exchanged().getCages().get(0).getScenesID());
            assertEquals(2, exchanged().getGoods().size());

            // Nothing is left to exchange there.
            business.findViewById(R.id.ok).performClick();
            TestSupport.waitForToast("申请失败");
            // A scene where the user holds no goods.
            BusinessDetailActivity none = Robolectric.buildActivity(BusinessDetailActivity.class,
                    new Intent(next).putExtra("const.extra.int", 99)).setup().get();
            // The new detail screen's dialog must close, meaning its load is done, before the tap
            // is judged.
            TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            none.findViewById(R.id.ok).performClick();
            // With no goods of scene 99 the tap answers at once with a toast, read straight after
            // the click without waiting.
            assertEquals("没有可兑换的宝物", ShadowToast.getTextOfLatestToast());

            // After the exchange the second tab holds the two exchanged goods and the first only
            // the goods of no business.
            tab(goods, 1, 2);
            tab(goods, 0, 1);
        } finally {
            chat.destroy();
            // The business's goods go back on the map for the other tests.
            catchGoods("1", "1", "1");
            catchGoods("2", "1", "1");
        }
    }
}
