/*
 * Checks how the chat manager keeps notes by scene. Inserted notes reach the registered observers
 * and are held as new for their scene until read. Reading them moves them into that scene's
 * history, and the next read is empty.
 */
package com.talnoto.laibao.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoto.laibao.entity.ChatRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {

    /**
     * Joins the records' data in list order, so each assertion also checks the order in which the
     * notes were kept.
     */
    private static String texts(List<ChatRecord> records) {
        StringBuilder texts = new StringBuilder();
        for (ChatRecord r : records) {
            texts.append(r.getData());
        }
        return texts.toString();
    }

    @Test
    public void newNotesOfAMediaMoveToItsHistoryWhenRead() {
        ChatManager chats = ChatManager.getInstance();
        List<ChatRecord> heard = new ArrayList<>();
        ChatManager.Observer observer = heard::add;
        chats.register(observer);
        // Each entry is a one-letter text followed by its scene ID, so "a-101" becomes text "a" on
        // scene -101.
        for (String note : new String[]{"a-101", "b-102", "c-101", "d-101"}) {
            ChatRecord record = new ChatRecord();
            record.setData(note.substring(0, 1));
            record.setScenID(Integer.parseInt(note.substring(1)));
            chats.insert(record);
            // The unregister comes after c's insert, so c is still heard and d is not, which gives
            // "abc" below.
            if (note.startsWith("c")) {
                chats.unregister(observer);
            }
        }
        assertEquals("abc", texts(heard));
        assertTrue(chats.isNewArrive());

        assertEquals("", texts(chats.getHistory(-101)));
        assertEquals("acd", texts(chats.getNewMessage(-101)));
        assertEquals("", texts(chats.getNewMessage(-101)));
        assertEquals("acd", texts(chats.getHistory(-101)));
        assertEquals("", texts(chats.getHistory(-102)));
        assertEquals("b", texts(chats.getNewMessage(-102)));
        assertEquals("b", texts(chats.getHistory(-102)));
    }
}
