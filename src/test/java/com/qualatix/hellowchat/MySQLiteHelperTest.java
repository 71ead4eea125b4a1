/*
 * Checks the SQLite helper's rules directly, without the UI: which messages give a conversation
 * summary, how unread counts and resets behave, what the history returns for one peer, and that
 * saving friends replaces the whole table. ME stands for the local user, and from builds an
 * incoming message from a peer to ME.
 */
package com.qualatix.hellowchat;

import com.qualatix.hellowchat.db.MySQLiteHelper;
import com.qualatix.hellowchat.model.Message;
import com.qualatix.hellowchat.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The conversation summary, unread and history rules that the chat screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class MySQLiteHelperTest {

    static final String ME = "me@chat.example", BEN = "ben@chat.example", CY = "cy@chat.example";
    final MySQLiteHelper db = new MySQLiteHelper(RuntimeEnvironment.getApplication());

    static User friend(String jid, String name) {
        User user = new User();
        user.setJid(jid);
        user.setName(name);
        return user;
    }

    /**
     * Argument order, as the tests read it back: sender, receiver, time, a fixed "1", the type,
     * the text, and whether the message is mine.
     */
    static Message from(String peer, String text, String time) {
        return new Message(peer, ME, time, "1", "chat", text, false);
    }

    @Test
    public void summaryRowPerFriendWithUnreadCount() {
        db.addUsers(Arrays.asList(friend(BEN, "Ben"), friend(CY, "Cy")));
        db.addMessage(from(BEN, "hi", "1000"));
        db.addMessage(from(BEN, "you there?", "2000"));
        // A message from someone who is not in the friends table gets no summary row, so only one
        // chat is listed.
        db.addMessage(from("stranger@chat.example", "spam", "3000"));

        List<User> chats = db.fetchAllChatUsers();
        assertEquals(1, chats.size());
        assertEquals("Ben", chats.get(0).getName());
        assertEquals("you there?", chats.get(0).getLast_msg());
        assertEquals("2000", chats.get(0).getLast_seen());
        // Both incoming messages count as unread, and the row shows the latest text and time.
        assertEquals("2", chats.get(0).getUnread());

        db.resetCount(BEN);
        assertEquals("0", db.fetchAllChatUsers().get(0).getUnread());

        // An outgoing message updates the same row's last text without adding a second row.
        Message mine = new Message(ME, BEN, "4000", "1", "", "fine", true);
        db.addMessage(mine);
        assertEquals(1, db.fetchAllChatUsers().size());
        assertEquals("fine", db.fetchAllChatUsers().get(0).getLast_msg());
    }

    @Test
    public void historyHoldsBothDirectionsOfOnePeer() {
        db.addMessage(from(BEN, "hi", "1000"));
        db.addMessage(new Message(ME, BEN, "2000", "1", "", "hello", true));
        db.addMessage(from(CY, "other chat", "3000"));

        // Only messages between BEN and ME come back, oldest first; the message from CY is left
        // out.
        List<Message> history = db.getChatHistory(BEN, ME);
        assertEquals(2, history.size());
        assertEquals("hi", history.get(0).getMessage());
        assertFalse(history.get(0).isMine());
        assertEquals("hello", history.get(1).getMessage());
        assertEquals("2000", history.get(1).getTime());
        assertTrue(history.get(1).isMine());
    }

    @Test
    public void friendsTableIsReplacedWhole() {
        db.addUsers(Arrays.asList(friend(BEN, "Ben"), friend(CY, "Cy")));
        // The single-user overload also replaces the whole table, so only CY is left.
        db.addUsers(friend(CY, "Cy"));
        List<User> friends = db.fetchAllUsers();
        assertEquals(1, friends.size());
        assertEquals(CY, friends.get(0).getJid());
    }
}
