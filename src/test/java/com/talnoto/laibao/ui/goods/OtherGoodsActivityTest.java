package com.talnoto.laibao.ui.goods;

import static com.talnoto.laibao.ui.goods.GoodsActivityTest.broadcast;
import static com.talnoto.laibao.ui.goods.GoodsActivityTest.catchGoods;
import static com.talnoto.laibao.ui.goods.GoodsActivityTest.me;
import static com.talnoto.laibao.ui.goods.GoodsActivityTest.openFromDrawer;
import static com.talnoto.laibao.ui.goods.GoodsActivityTest.openMain;
import static com.talnoto.laibao.ui.goods.GoodsActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.GoodsAdapter;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.ui.main.MapFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Tests the caught-goods screen reached from the main screen's drawer. tab selects a tab, waits
 * for the pager's fragment to have a view, then for its list to hold a row count; pick
 * long-presses a row, checks the two menu entries and clicks one by index, 0 to turn the goods
 * into the user's own AR model and 1 to delete. The first test checks listing by tab, deletion and
 * that tapping the owner's head sends the main screen to his media; the second fills the product
 * library to nine, turns one caught goods into a model, then sees a second try refused as full.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherGoodsActivityTest {

    /** Shows the tab and answers its list once it holds that many rows. */
    static RecyclerView tab(final OtherGoodsActivity a, final int index, final int rows) {
        ((TabLayout) a.findViewById(R.id.tablayout)).getTabAt(index).select();
        // The fragment's view is null until the pager creates it, so the list cannot be looked up
        // before.
        TestSupport.waitFor(() -> a.pagerAdapter.getItem(index).getView() != null);
        final RecyclerView list = a.pagerAdapter.getItem(index).getView().findViewById(R.id.recyclerview);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    /** Long-presses the row and picks that entry of its menu. */
    static void pick(RecyclerView list, int position, int entry) {
        row(list, position).itemView.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("转为自己的Ar模型", menu.getAdapter().getItem(0).toString());
        assertEquals("删除", menu.getAdapter().getItem(1).toString());
        // The item is clicked by position and id both equal to entry, with no row view.
        menu.performItemClick(null, entry, entry);
    }

    @Test
    public void caughtGoodsAreListedByTabAndTheOwnersHeadShowsHisMediaOnTheMap() {
        TestSupport.logInNewUser();
        // The owner's guid is kept before the second login replaces the logged-in user.
        final String owner = me();
        final String first = MapFragmentTest.place(39.9087, 116.3975, "绿宝石");
        final String second = MapFragmentTest.place(39.9087, 116.3975, "蓝宝石");
        Intent intent = TestSupport.logInNewUser();
        // The second user's own placed goods must not appear among the caught ones.
        MapFragmentTest.place(39.9087, 116.3975, "我的魔方");
        catchGoods(first, me(), "2");
        catchGoods(second, me(), "2");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent);
        openMain(main);
        OtherGoodsActivity goods = openFromDrawer(main.get(), R.id.navItem2, OtherGoodsActivity.class);

        // 可兑换 lists the caught goods (status 2), not the user's own placed one; 已兑换 none yet.
        RecyclerView caught = tab(goods, 0, 2);
        // Switching to the other tab and back must keep the first tab's two rows.
        tab(goods, 1, 0);
        tab(goods, 0, 2);
        // Entry 1 deletes the first row, leaving one.
        pick(caught, 0, 1);
        TestSupport.waitForToast("删除成功");
        TestSupport.waitFor(() -> caught.getAdapter().getItemCount() == 1);

        final GoodsAdapter.Item item = (GoodsAdapter.Item) row(caught, 0);
        // The head image must be loaded before it is tapped.
        TestSupport.waitFor(() -> item.head.getDrawable() != null);
        item.head.performClick();
        // The tap broadcasts ACTION_SHOW_MEDIA with the owner's guid as an Integer, finishes this
        // screen and starts the main screen.
        assertTrue(broadcast("ACTION_SHOW_MEDIA", "const.extra.int", Integer.valueOf(owner)));
        assertTrue(goods.isFinishing());
        Intent back = shadowOf(goods).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Delivering the started intent to the existing main screen must select its second tab.
        main.newIntent(back);
        TestSupport.waitFor(() -> ((TabLayout) main.get().findViewById(R.id.tablayout)).getSelectedTabPosition() == 1);
    }

    @Test
    public void aCaughtGoodsBecomesAnArModelUntilTheLibraryHoldsTen() {
        TestSupport.logInNewUser();
        final String placed = MapFragmentTest.place(39.9087, 116.3975, "绿宝石");
        Intent intent = TestSupport.logInNewUser();
        catchGoods(placed, me(), "2");
        // Nine products 模型1 to 模型9 with empty descriptions, so one conversion makes ten.
        for (int i = 1; i <= 9; i++) {
            Map<String, String> args = new HashMap<>();
            args.put("sname", "模型" + i);
            args.put("description", "");
            ServiceBuilder.getService().setProduct(args).blockingFirst();
        }
        OtherGoodsActivity goods = openFromDrawer(openMain(Robolectric.buildActivity(MainActivity.class, intent)),
                R.id.navItem2, OtherGoodsActivity.class);
        RecyclerView caught = tab(goods, 0, 1);
        final GoodsAdapter.Item item = (GoodsAdapter.Item) row(caught, 0);
        // The row's picture must be shown before the conversion is picked.
        TestSupport.waitFor(() -> item.pic.getDrawable() != null);

        pick(caught, 0, 0);
        TestSupport.waitForToast("保存成功");
        // The product list is read as text and must hold the converted goods by name.
        assertTrue(ServiceBuilder.getService().getListProduct().blockingFirst().contains("\"sname\":\"绿宝石\""));
        // The same goods again with ten products held is refused with the full-library toast.
        pick(caught, 0, 0);
        TestSupport.waitForToast("AR库已满，请删除后再增加");
    }
}
