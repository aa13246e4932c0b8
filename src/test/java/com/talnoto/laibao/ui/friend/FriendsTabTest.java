/*
 * Exercises the two pages of the main screen's friends tab with two accounts from TwoAccounts:
 * 我的脸书 lists the friends who like the owner's media, and 我的好友 lists the people the user likes with
 * their media. openTab switches to the tab and page, lays the window out and hands back the page's
 * fragment; names lays a list out and reads each row's name text. Tests change data through the
 * service, call onRefresh, then wait on the page's isLoading flag and row counts before comparing
 * names, and check the chat intents a row tap starts.
 */
package com.talnoto.laibao.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.TwoAccounts;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.Chat.ChatFromMediaActivity;
import com.talnoto.laibao.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {

    /** Opens the friends tab on its page (0 我的脸书, 1 我的好友), laid out, and answers the page. */
    @SuppressWarnings("unchecked")
    public static <T> T openTab(MainActivity main, int page) {
        // Tapping group_2 switches the main screen to the friends tab before the pager inside it
        // is used.
        main.findViewById(R.id.group_2).performClick();
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(page);
        // waitFor is given a condition that already holds, once after the page switch and once
        // after layout, before the fragment is fetched.
        TestSupport.waitFor(() -> true);
        TwoAccounts.layout(main.getWindow().getDecorView());
        TestSupport.waitFor(() -> true);
        // The unchecked cast lets each caller assign the page to its own fragment type; a wrong
        // type fails at that assignment with a ClassCastException.
        return (T) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
    }

    public static List<String> names(RecyclerView list) {
        // Laying out the whole window attaches rows as children of the list; only attached
        // children are read, so rows that do not fit the laid-out size are not in the answer.
        TwoAccounts.layout(list.getRootView());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return texts;
    }

    @Test
    public void myMediaShowsTheFriendsWhoLikeMeOnceAndOpensTheChatOnTheMedia() {
        TwoAccounts t = TwoAccounts.make();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, t.logIn(t.owner)).setup().get();
        MyMediaFriendFragment page = openTab(main, 0);
        // The head list shows the owner's one media, 小店, and the body the one friend who likes it.
        assertEquals(Collections.singletonList("小店"), names(page.head));
        assertEquals(Collections.singletonList(t.friend), names(page.body));

        // The friend's second favourite and the owner's own: a pull lists the friend once.
        t.like(t.friendLogin, t.ownerLogin);
        t.like(t.ownerLogin, t.ownerLogin);
        page.onRefresh();
        // Both conditions are needed: the loading flag alone could clear before the head is filled
        // again.
        TestSupport.waitFor(() -> !page.isLoading && page.head.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singletonList(t.friend), names(page.body));

        // Tapping the friend starts ChatFromMediaActivity with the friend as a Friend parcel, the
        // media id as the int extra and the bool extra true; the other page sends false.
        page.body.getChildAt(0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatFromMediaActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(t.friendLogin.getGuid(), ((Friend) chat.getParcelableExtra("const.extra.data")).getIGuid());
        assertEquals(t.media, chat.getIntExtra("const.extra.int", -1));
        assertTrue(chat.getBooleanExtra("const.extra.bool", false));
    }

    @Test
    public void myFriendsShowsTheirMediaOpensTheChatReloadsAndDeletes() {
        TwoAccounts t = TwoAccounts.make();
        // Logged in as the friend, page 1 shows the owner in the head and the owner's media in the
        // body.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, t.logIn(t.friend)).setup().get();
        MyFriendFragment page = openTab(main, 1);
        TestSupport.waitFor(() -> page.body.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singletonList(t.owner), names(page.head));
        assertEquals(Collections.singletonList("小店"), names(page.body));

        page.body.getChildAt(0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        // From this side the owner's guid is the Friend's OGuid, where the first test reads the
        // friend's as IGuid.
        assertEquals(t.ownerLogin.getGuid(), ((Friend) chat.getParcelableExtra("const.extra.data")).getOGuid());
        assertEquals(t.media, chat.getIntExtra("const.extra.int", -1));
        assertFalse(chat.getBooleanExtra("const.extra.bool", true));

        // The owner makes a second media: a pull shows it.
        Map<String, Object> media = new HashMap<>();
        media.put("sname", "二店");
        // TwoAccounts.as makes the call as the owner, so the new media 二店 belongs to him and the
        // friend's list grows to two.
        TwoAccounts.as(t.ownerLogin, () -> ServiceBuilder.getService().newMedia(media));
        page.onRefresh();
        TestSupport.waitFor(() -> !page.isLoading && page.body.getAdapter().getItemCount() == 2);

        // A long press on the owner opens a confirm dialog; its positive button removes him,
        // leaving the head empty.
        page.head.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !page.isLoading && page.head.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aSecondTapBeforeTheFirstAnswerShowsOnlyTheSecondFriendsMedia() throws Exception {
        // A third user with media 二店 is liked by the friend, so the friend's head lists two people
        // and the body first shows one media.
        TwoAccounts t = TwoAccounts.make();
        TestSupport.logInNewUser();
        ServiceBuilder.getService().newMedia(Collections.singletonMap("sname", "二店")).blockingFirst();
        t.like(t.friendLogin, UserManager.getInstance().getLoginEntity());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, t.logIn(t.friend)).setup().get();
        MyFriendFragment page = openTab(main, 1);
        TestSupport.waitFor(() -> page.body.getAdapter().getItemCount() == 1);
        // Row 1 is tapped and then row 0 before the first answer comes back.
        page.head.getChildAt(1).performClick();
        page.head.getChildAt(0).performClick();
        TestSupport.waitFor(() -> page.body.getAdapter().getItemCount() > 0);
        // The sleep and idling the main looper give a late answer to the first tap time to arrive;
        // the body must still show only row 0's media 小店.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("小店"), names(page.body));
    }
}
