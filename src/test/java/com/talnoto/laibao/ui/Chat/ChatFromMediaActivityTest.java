/*
 * Drives the media chat screens with two accounts made by TwoAccounts. Notes are written through
 * the server, and the on-screen rows are read back. One test covers loading history, sending, a
 * live answer over the chat socket and ignoring an empty send. The other requires ChatActivity to
 * list both sides' notes in the order they were written.
 */
package com.talnoto.laibao.ui.Chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.TwoAccounts;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.friend.FriendsTabTest;
import com.talnoto.laibao.ui.friend.MyMediaFriendFragment;
import com.talnoto.laibao.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatFromMediaActivityTest {

    /**
     * Returns the text of the last chat row. The first layout measures the list. Scrolling then
     * moves to the last position, and the second layout binds that row; without it,
     * findViewHolderForAdapterPosition returns null for the unbound position.
     */
    static String lastText(ChatFromMediaActivity chat) {
        TwoAccounts.layout(chat.getWindow().getDecorView());
        chat.recyclerViewChat.scrollToPosition(chat.mChatAdapter.getItemCount() - 1);
        TwoAccounts.layout(chat.getWindow().getDecorView());
        TextView last = chat.recyclerViewChat.findViewHolderForAdapterPosition(chat.mChatAdapter.getItemCount() - 1)
                .itemView.findViewById(R.id.tv_content);
        return last.getText().toString();
    }

    @Test
    public void loadsTheNotesOfTheMediaSendsOneAndGetsTheFriendsAnswer() throws Exception {
        TwoAccounts t = TwoAccounts.make();
        // The note is written before the owner's screen opens, so it has to come from the loaded
        // history.
        t.note(t.friendLogin, t.ownerLogin, "你好");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, t.logIn(t.owner)).setup().get();
        // The chat socket is connected only after MainActivity is built, and the finally block
        // disconnects it.
        t.connect();
        try {
            MyMediaFriendFragment page = FriendsTabTest.openTab(main, 0);
            ((RecyclerView) page.getView().findViewById(R.id.recyclerview)).getChildAt(0).performClick();
            ChatFromMediaActivity chat = Robolectric.buildActivity(ChatFromMediaActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            // The chat opened from the first row of tab 0 must be titled with the friend's
            // nickname.
            assertEquals(t.friend, chat.getTitle().toString());
            TestSupport.waitFor(() -> chat.mChatAdapter.getItemCount() == 1);
            assertEquals("你好", lastText(chat));

            chat.input.setText("在的");
            chat.findViewById(R.id.send).performClick();
            // The sent note is asserted without waiting, so it must be added to the list at once.
            // The server copy is then checked by querying, as the friend, the chat for this media
            // with the owner.
            assertEquals("在的", lastText(chat));
            Map<String, Object> talk = new HashMap<>();
            talk.put("ScenID", t.media);
            talk.put("oAccID", t.ownerLogin.getGuid());
            TestSupport.waitFor(() -> TwoAccounts.as(t.friendLogin,
                    () -> ServiceBuilder.getService().getChat(talk)).contains("在的"));

            // The friend's answer arrives on the chat socket while the screen is open.
            t.note(t.friendLogin, t.ownerLogin, "好的");
            // The live answer makes three rows: the history note, the sent note and this answer.
            TestSupport.waitFor(() -> chat.mChatAdapter.getItemCount() == 3);
            assertEquals("好的", lastText(chat));

            chat.input.setText("");
            chat.findViewById(R.id.send).performClick();
            // Sending an empty input must add nothing, so the count stays at 3.
            assertEquals(3, chat.mChatAdapter.getItemCount());
        } finally {
            t.disconnect();
        }
    }

    @Test
    public void chatActivityShowsBothSidesNotesInTheOrderTheyWereWritten() throws Exception {
        TwoAccounts t = TwoAccounts.make();
        // The stand-in stamps notes to the second.
        t.note(t.friendLogin, t.ownerLogin, "一");
        // Each pause exceeds one second, so the three notes get distinct second-resolution stamps
        // and their order cannot tie.
        Thread.sleep(1100);
        t.note(t.ownerLogin, t.friendLogin, "二");
        Thread.sleep(1100);
        t.note(t.friendLogin, t.ownerLogin, "三");

        // The friend, logged in, chats with the owner on the owner's media.
        Friend owner = new Friend();
        owner.setOGuid(t.ownerLogin.getGuid());
        owner.setNickname(t.owner);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("const.extra.data", owner)).setup().get();
        TestSupport.waitFor(() -> chat.mChatAdapter.getItemCount() == 3);
        TwoAccounts.layout(chat.getWindow().getDecorView());
        List<String> shown = new ArrayList<>();
        // The children are read in layout order and must read 一, 二, 三, whichever account wrote
        // each note.
        for (int i = 0; i < chat.recyclerViewChat.getChildCount(); i++) {
            shown.add(((TextView) chat.recyclerViewChat.getChildAt(i).findViewById(R.id.tv_content)).getText().toString());
        }
        assertEquals(Arrays.asList("一", "二", "三"), shown);
    }
}
