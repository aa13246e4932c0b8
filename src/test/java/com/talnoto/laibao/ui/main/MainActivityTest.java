/*
 * Checks MainActivity's four bottom tabs, its chat red point, its navigation drawer and the shop
 * tab's page, with shownTab confirming both the highlighted label and the single visible fragment
 * after each switch. The long test walks these in sequence on one activity, so later steps depend
 * on earlier state: which tab is shown, the red point lit by a chat broadcast, and the drawer
 * header filled from UserManager.
 */
package com.talnoto.laibao.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.ui.MyArCollect.MyArCollectActivity;
import com.talnoto.laibao.ui.goods.GoodsActivity;
import com.talnoto.laibao.ui.goods.OtherGoodsActivity;
import com.talnoto.laibao.ui.media.MediaBookActivity;
import com.talnoto.laibao.ui.setting.SettingActivity;
import com.talnoto.laibao.ui.user.UserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The one tab fragment shown, after checking that exactly that tab's label is red. */
    private static Fragment shownTab(MainActivity a, int tab) {
        // Labels tv_1 to tv_4 belong to tabs 0 to 3; only the label of tab must be red, the other
        // three deep_gray.
        int[] labels = {R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4};
        for (int i = 0; i < 4; i++) {
            assertEquals(a.getResources().getColor(i == tab ? R.color.red : R.color.deep_gray),
                    ((TextView) a.findViewById(labels[i])).getCurrentTextColor());
        }
        Fragment shown = null;
        // Fails when a second visible fragment is found; returns null when none is visible.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }

    @Test
    public void tabsSwitchTheDrawerShowsTheUserAndOpensItsScreensAndChatsLightTheRedPoint() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, TestSupport.logInNewUser()).setup();
        MainActivity a = c.get();
        // Tab 0, the map, is shown when the screen opens.
        assertTrue(shownTab(a, 0) instanceof MapFragment);
        a.findViewById(R.id.group_4).performClick();
        assertTrue(shownTab(a, 3) instanceof CameraFragment);
        a.findViewById(R.id.group_3).performClick();
        assertTrue(shownTab(a, 2) instanceof ShopFragment);

        // Looked up once, so the same view is checked before and after the tab switch.
        View redPoint = a.findViewById(R.id.redpoint);
        // As ConnectService sends a new note.
        a.sendBroadcast(new Intent("ACTION_CHAT_MESSAGE").setPackage(a.getPackageName())
                .putExtra("const.extra.data", new com.talnoto.laibao.entity.ChatRecord()));
        // The receiver runs on the main looper, so it is idled before checking that the point
        // shows.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, redPoint.getVisibility());
        // Opening tab 1, the friends tab, hides the point again as INVISIBLE.
        a.findViewById(R.id.group_2).performClick();
        assertTrue(shownTab(a, 1) instanceof FriendCenterFragment);
        assertEquals(View.INVISIBLE, redPoint.getVisibility());

        // A new intent with const.extra.int 0 switches the running activity back to the first tab.
        c.newIntent(new Intent(a, MainActivity.class).putExtra("const.extra.int", 0));
        assertTrue(shownTab(a, 0) instanceof MapFragment);

        DrawerLayout drawer = a.findViewById(R.id.drawerlayout);
        // Opening without animation and idling lets the header bind the user's nickname and sex
        // icon before they are read.
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        assertEquals(UserManager.getInstance().getUserEntity().getNickname(), ((TextView) a.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(R.drawable.ic_sex_female, shadowOf(((ImageView) a.findViewById(R.id.sex)).getDrawable()).getCreatedFromResId());

        // Drops earlier intents so each menu item's intent is read in turn; items and screens are
        // parallel arrays, matched by index.
        shadowOf(a).clearNextStartedActivities();
        NavigationView nav = a.findViewById(R.id.navigation);
        int[] items = {R.id.navItem1, R.id.navItem2, R.id.navItem4, R.id.navItem5, R.id.navItem8};
        Class<?>[] screens = {GoodsActivity.class, OtherGoodsActivity.class, MediaBookActivity.class,
                MyArCollectActivity.class, SettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        nav.getHeaderView(0).findViewById(R.id.img_head).performClick();
        assertEquals(UserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // As a log-in whose account answer held no row leaves it: the drawer opens all the same.
        String name = UserManager.getInstance().getUserEntity().getNickname();
        // With the user entity cleared, reopening the drawer must still show the name read before,
        // not fail or go blank.
        UserManager.getInstance().setUserEntity(null);
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        assertEquals(name, ((TextView) a.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void shopTabShowsItsOwnPage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, TestSupport.logInNewUser()).setup().get();
        a.findViewById(R.id.group_3).performClick();
        // The title and the empty-shop message are read by child index 0 and 1, so a view added
        // before them changes what is checked.
        ViewGroup page = (ViewGroup) shownTab(a, 2).getView();
        assertEquals("商城", ((TextView) page.getChildAt(0)).getText().toString());
        assertEquals("商城里还没有商品", ((TextView) page.getChildAt(1)).getText().toString());
    }
}
