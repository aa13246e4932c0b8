package com.talnoto.laibao.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.TwoAccounts;
import com.talnoto.laibao.entity.ChatRecord;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.entity.LoginEntity;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.manager.ChatManager;
import com.talnoto.laibao.manager.FriendManager;
import com.talnoto.laibao.manager.MediaManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.ui.friend.FriendsTabTest;
import com.talnoto.laibao.ui.friend.MyMediaFriendFragment;
import com.talnoto.laibao.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChatReceiverTest {

    @Test
    public void aNoteWhileOnTheMapMarksTheFriendAndTheMediaAndShowsTheRedPoint() throws Exception {
        TwoAccounts t = TwoAccounts.make();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, t.logIn(t.owner)).setup().get();
        t.connect();
        try {
            MyMediaFriendFragment page = FriendsTabTest.openTab(main, 0);
            main.findViewById(R.id.group_1).performClick();
            View redPoint = main.findViewById(R.id.group_2).findViewById(R.id.redpoint);
            t.note(t.friendLogin, t.ownerLogin, "在吗");
            // Polls until all three effects of the one note show: the red point is visible, the
            // first friend who likes the owner is marked, and the owner's first media counts one
            // new note.
            TestSupport.waitFor(() -> redPoint.getVisibility() == View.VISIBLE
                    && FriendManager.getInstance().getFriendsLikeMe().get(0).isGotMessage()
                    && MediaManager.getInstance().getMyList().get(0).getNewMessage() == 1);
            assertEquals("在吗", ChatManager.getInstance().getNewMessage(t.media).get(0).getData());

            // After the friends tab is opened again, the red point is hidden, while the first row
            // of each list keeps its own point.
            FriendsTabTest.openTab(main, 0);
            assertEquals(View.INVISIBLE, redPoint.getVisibility());
            for (int list : new int[]{R.id.recyclerview_head, R.id.recyclerview}) {
                RecyclerView rows = page.getView().findViewById(list);
                assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.redpoint).getVisibility());
            }
        } finally {
            // Destroys the service even when an assertion fails, so its connection does not
            // outlive the test.
            t.disconnect();
        }
    }

    /**
     * The guid packs both sides, so friend(7002, 7001) gets 70027001, one guid for each ordered
     * pair.
     */
    private static Friend friend(int iGuid, int oGuid) {
        Friend f = new Friend();
        f.setGuid(iGuid * 10000 + oGuid);
        f.setIGuid(iGuid);
        f.setOGuid(oGuid);
        return f;
    }

    /**
     * Hands a note from the given sender on the given scene directly to the receiver, with no
     * connection involved.
     */
    private static void note(int from, int scene) {
        ChatRecord record = new ChatRecord();
        record.setIAccID(from);
        record.setScenID(scene);
        new ChatReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("ACTION_CHAT_MESSAGE").putExtra("const.extra.data", record));
    }

    @Test
    public void aNoteOnMyMediaMarksTheFriendWhoLikesMeElseTheFriendILike() {
        LoginEntity me = new LoginEntity();
        me.setGuid(7001);
        // Makes 7001 the logged-in account, so media 8001 is mine and fan's oGuid points at me.
        UserManager.getInstance().setLoginEntity(me);
        MediaEntity mine = new MediaEntity();
        mine.setGuid(8001);
        MediaManager.getInstance().setMyList(new ArrayList<>(Arrays.asList(mine)));
        Friend fan = friend(7002, 7001), liked = friend(7001, 7002), other = friend(7001, 7003);
        // Who likes me keeps each relation once and never myself, also when a log-in loads it again.
        FriendManager.getInstance().getFriendsLikeMe().clear();
        // Of these three relations only fan is kept: (7001, 7009) has me as the liker and (7006,
        // 7006) points at itself. The second call, with fan again, adds no copy.
        FriendManager.getInstance().setFriendsLikeMe(Arrays.asList(fan, friend(7001, 7009), friend(7006, 7006)));
        FriendManager.getInstance().setFriendsLikeMe(Arrays.asList(fan));
        assertEquals(Arrays.asList(fan), FriendManager.getInstance().getFriendsLikeMe());
        FriendManager.getInstance().setFriendsMyLike(Arrays.asList(liked, other));

        // 7002 likes me and I like 7002: on my media only the first pass marks.
        note(7002, 8001);
        assertTrue(fan.isGotMessage());
        assertFalse(liked.isGotMessage());
        // On 7002's own media the second pass marks the friend I like.
        note(7002, 8002);
        assertTrue(liked.isGotMessage());
        // 7003 does not like me: the second pass marks it, even on my media.
        note(7003, 8001);
        assertTrue(other.isGotMessage());
        // Every note is kept.
        assertEquals(2, ChatManager.getInstance().getNewMessage(8001).size());
        assertEquals(1, ChatManager.getInstance().getNewMessage(8002).size());
    }
}
