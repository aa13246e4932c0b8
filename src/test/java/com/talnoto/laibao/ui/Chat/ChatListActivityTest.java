/*
 * Checks the chat list reached from the owner's media book. A friend and a third account both
 * write to the owner, and the third also favourites the owner twice. The list must show each of
 * them exactly once. Tapping the friend opens ChatFromMediaActivity on the owner's side with that
 * friend's note. "All" opens every note on the media, with sending disabled.
 */
package com.talnoto.laibao.ui.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.TwoAccounts;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.entity.LoginEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.ui.friend.FriendsTabTest;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.ui.media.MediaBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest {

    @Test
    public void listsEachFriendWhoLikesMeOnceAndOpensTheMediasChat() {
        TwoAccounts t = TwoAccounts.make();
        t.note(t.friendLogin, t.ownerLogin, "你好");
        // A third account favourites the owner twice and writes too.
        TestSupport.logInNewUser();
        String third = UserManager.getInstance().getUserEntity().getNickname();
        LoginEntity thirdLogin = UserManager.getInstance().getLoginEntity();
        // The duplicate favourite sets up the "once" check: the list must still hold the third
        // account only once.
        t.like(thirdLogin, t.ownerLogin);
        t.like(thirdLogin, t.ownerLogin);
        t.note(thirdLogin, t.ownerLogin, "在吗");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, t.logIn(t.owner)).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navItem4, 0);
        MediaBookActivity book = Robolectric.buildActivity(MediaBookActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TwoAccounts.layout(book.getWindow().getDecorView());
        ((RecyclerView) book.findViewById(R.id.recyclerview)).getChildAt(0).findViewById(R.id.chat).performClick();
        ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class,
                shadowOf(book).getNextStartedActivity()).setup().get();
        // The list loads asynchronously, and it is complete once the swipe refresh indicator
        // stops.
        TestSupport.waitFor(() -> !list.mSwipeRefreshLayout.isRefreshing());
        List<String> names = FriendsTabTest.names(list.mRecyclerView);
        assertEquals(new HashSet<>(Arrays.asList(t.friend, third)), new HashSet<>(names));
        // Equal sets alone would hide a duplicate, so a size of 2 confirms each name appears once.
        assertEquals(2, names.size());

        // The friend's chat opens on the media, on the owner's side.
        list.mRecyclerView.getChildAt(names.indexOf(t.friend)).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(t.friendLogin.getGuid(), ((Friend) intent.getParcelableExtra("const.extra.data")).getIGuid());
        // The Friend extra carries the writer as iGuid, and the boolean extra is true for this
        // owner-side chat.
        assertTrue(intent.getBooleanExtra("const.extra.bool", false));
        ChatFromMediaActivity chat = Robolectric.buildActivity(ChatFromMediaActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> chat.mChatAdapter.getItemCount() == 1);
        assertEquals("你好", ChatFromMediaActivityTest.lastText(chat));

        // "All" opens every note on the media, with no one to send to.
        list.findViewById(R.id.all).performClick();
        intent = shadowOf(list).getNextStartedActivity();
        // The "All" Intent has no Friend extra, so the screen has no one to send to.
        assertNull(intent.getParcelableExtra("const.extra.data"));
        ChatFromMediaActivity all = Robolectric.buildActivity(ChatFromMediaActivity.class, intent).setup().get();
        assertEquals("全部对话", all.getTitle().toString());
        // Two rows, the friend's note and the third account's note.
        TestSupport.waitFor(() -> all.mChatAdapter.getItemCount() == 2);
        all.input.setText("大家好");
        all.findViewById(R.id.send).performClick();
        // The send on the "All" screen must add nothing, so the count stays at 2.
        assertEquals(2, all.mChatAdapter.getItemCount());
    }
}
