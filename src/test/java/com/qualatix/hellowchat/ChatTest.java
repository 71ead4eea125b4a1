/*
 * Drives the chat features end to end against a second live XMPP connection. The setup logs the
 * first account in, fills the friends cache by opening Friends, returns to Chats, and connects as
 * the befriended account. Every message the peer receives goes into the shared received queue,
 * whether it arrives on the chat the peer opened or on a chat reported to the peer later. The
 * tests send from the peer and check the SQLite summary row, the notifications, the unread badges
 * and the open chat screen against the rows the assertions fetch themselves.
 */
package com.qualatix.hellowchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatix.hellowchat.db.MySQLiteHelper;
import com.qualatix.hellowchat.fragments.ChatListFragment;
import com.qualatix.hellowchat.fragments.FragmentChatView;
import com.qualatix.hellowchat.fragments.FriendsListFragment;
import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.XmppTool;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat list, a chat with a second XMPP client, and messages received in the background. */
public class ChatTest extends AppTestBase {

    /**
     * Set again before each test by twoFriends; a logs in through the dashboard and b is used only
     * by the peer connection.
     */
    Account a, b;
    DashbordActivity dashboard;
    XMPPConnection peer;
    /**
     * Filled from the peer connection's listeners and drained with a timed poll, so a blocking
     * queue is used rather than a plain list.
     */
    final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
    /**
     * Replaced whenever the peer's chat manager reports a chat, so later sendMessage calls go
     * through the newest chat thread.
     */
    Chat peerChat;

    /**
     * befriend must run before loginAs, and Friends must be opened before Chats, because a
     * conversation only gets a summary row once its peer is in the friends table (see
     * summaryRowPerFriendWithUnreadCount).
     */
    @Before
    public void twoFriends() throws Exception {
        a = newAccount("amy");
        b = newAccount("ben");
        befriend(a, b);
        dashboard = loginAs(a);
        // Friends are cached first; the chat list joins them with the conversations.
        withText(dashboard.getWindow().getDecorView(), "Friends").performClick();
        // Waits until exactly one friend is cached, which is the befriended account, so the join
        // below has a friend to match.
        await(() -> new MySQLiteHelper(dashboard).fetchAllUsers().size() == 1);
        withText(dashboard.getWindow().getDecorView(), "Chats").performClick();
        await(() -> shown(dashboard) instanceof ChatListFragment);
        peer = peer(b);
        // The peer creates its own chat first so that it can send at once, and its messages are
        // collected in received.
        peerChat = peer.getChatManager().createChat(a.jid, (chat, message) -> received.add(message));
        // The local flag is ignored, so any chat reported after this point also feeds its messages
        // into received.
        peer.getChatManager().addChatListener((chat, local) -> {
            peerChat = chat;
            chat.addMessageListener((c, message) -> received.add(message));
        });
    }

    /**
     * Returns the first conversation summary, or null until one has been stored; the await calls
     * poll on this null.
     */
    private User chatRow() {
        List<User> rows = new MySQLiteHelper(dashboard).fetchAllChatUsers();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Returns the latest notification posted through the shadowed NotificationManager, or null if
     * none has been posted.
     */
    private Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) dashboard.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void backgroundMessagesAreStoredAndNotified() throws Exception {
        // A service stopped earlier (its dashboard closed) no longer takes messages.
        ServiceController<PresenceService> stopped = Robolectric.buildService(PresenceService.class).create();
        // Waits until the extra service holds a connection, so that destroying it tears down a
        // live one.
        await(() -> stopped.get().con != null);
        // The condition never holds, so this only lets 200 ms pass before the service is
        // destroyed.
        waitUntil(() -> false, 200);
        stopped.destroy();

        // Sent while no chat screen is open, so the message is stored, counted as unread and
        // announced.
        peerChat.sendMessage("hello amy");
        await(() -> chatRow() != null);
        assertEquals("hello amy", chatRow().getLast_msg());
        // Unread counts are strings; one stored message gives "1".
        assertEquals("1", chatRow().getUnread());
        assertEquals("hello amy", lastNotification().extras.getString(Notification.EXTRA_TEXT));

        // With settings_noty off, the next message is still stored and counted, but it posts no
        // newer notification, so the latest one still shows the first text.
        new TinyDB(dashboard).putBoolean("settings_noty", false);
        peerChat.sendMessage("are you there");
        await(() -> "2".equals(chatRow().getUnread()));
        assertEquals("hello amy", lastNotification().extras.getString(Notification.EXTRA_TEXT));
        // The badge in the list has to refresh to 2 without the screen being reopened, and the
        // view showing "2" has to be the unread badge rather than other text.
        await(() -> withText(dashboard.getWindow().getDecorView(), "2") != null);
        assertEquals(R.id.unread, withText(dashboard.getWindow().getDecorView(), "2").getId());
        // Both background messages are also in the history for this peer and self, so the summary
        // and the history agree.
        assertEquals(2, new MySQLiteHelper(dashboard).getChatHistory(b.jid, a.jid).size());

        // Friends opens once the button has shrunk: frames run only as time passes.
        ShadowChoreographer.setPaused(true);
        // The scale is checked only after the fragment has switched, so a scale under 0.6 shows
        // that the switch followed the animation.
        View add = shown(dashboard).getView().findViewById(R.id.add_people);
        add.performClick();
        await(() -> shown(dashboard) instanceof FriendsListFragment);
        assertTrue(add.getScaleX() < 0.6f);
        // The pause is set through a static call, so it is lifted here to give later code normal
        // frame timing.
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void recycledChatRowsShowTheirOwnUnreadState() throws Exception {
        MySQLiteHelper db = new MySQLiteHelper(dashboard);
        // Keeps the cached friend in the list, because addUsers replaces the whole table (see
        // friendsTableIsReplacedWhole).
        List<User> friends = new ArrayList<User>(db.fetchAllUsers());
        // Sixteen extra friends plus the peer give seventeen conversations, enough rows for
        // scrolling to reuse row views.
        for (int i = 0; i < 16; i++) {
            User friend = new User();
            friend.setJid("pal" + i + "@chat.example");
            friend.setName("pal" + i);
            friends.add(friend);
        }
        db.addUsers(friends);
        // The first eight chats are read, the next eight unread.
        for (int i = 0; i < 16; i++) {
            // Times run from 1000 to 1015, so each message is distinct; each message first counts
            // as one unread.
            db.addMessage(new com.qualatix.hellowchat.model.Message("pal" + i + "@chat.example", a.jid,
                    String.valueOf(1000 + i), "1", "chat", "text " + i, false));
            if (i < 8) {
                // resetCount sets the first eight back to "0", so the list mixes read and unread
                // rows.
                db.resetCount("pal" + i + "@chat.example");
            }
        }
        // The peer's message adds the seventeenth conversation, which the count check below waits
        // for.
        peerChat.sendMessage("hello amy");
        ListView list = (ListView) shown(dashboard).getView().findViewById(R.id.list);
        await(() -> list.getCount() == 17);

        // Scrolling down, then up, row by row: rows leaving the screen are reused for the next ones.
        int row = list.getChildAt(0).getHeight();
        // Steps -12 to -1 scroll down one row height each and steps 0 to 11 scroll back up the
        // same twelve rows, so reused rows are checked in both directions.
        for (int step = -12; step < 12; step++) {
            list.scrollListBy(step < 0 ? row : -row);
            assertRowsMatchUnread(list, db);
        }
    }

    /**
     * For each visible row, finds the conversation by its shown name and counts it as unread when
     * its count is not "0". The badge must then be visible and the message text must be in the
     * accent colour, and neither may hold otherwise. Names are distinct here, so the OR matches at
     * most one conversation.
     */
    private void assertRowsMatchUnread(ListView list, MySQLiteHelper db) {
        List<User> chats = db.fetchAllChatUsers();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.username)).getText().toString();
            boolean unread = false;
            for (User chat : chats) {
                unread |= chat.getName().equals(name) && !"0".equals(chat.getUnread());
            }
            assertEquals(name, unread, row.findViewById(R.id.unread).getVisibility() == View.VISIBLE);
            assertEquals(name, unread, ((TextView) row.findViewById(R.id.msg)).getCurrentTextColor()
                    == dashboard.getResources().getColor(R.color.colorAccent));
        }
    }

    @Test
    public void chatWithPeer() throws Exception {
        // This first message creates the conversation row that is tapped below.
        peerChat.sendMessage("hi amy");
        await(() -> withText(dashboard.getWindow().getDecorView(), b.name) != null);
        View row = withText(dashboard.getWindow().getDecorView(), b.name);
        // Climbs from the name's text view to the row container with the ripple id, which is the
        // view that gets clicked.
        while (row.getId() != R.id.LayoutRipple1) {
            row = (View) row.getParent();
        }
        row.performClick();
        await(() -> shown(dashboard) instanceof FragmentChatView);
        assertEquals(b.name, dashboard.getToolbar().getTitle());
        FragmentChatView chat = (FragmentChatView) shown(dashboard);
        ListView history = (ListView) chat.getView().findViewById(R.id.listview);
        // Opening the chat shows the one stored message and resets the unread count to "0".
        await(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
        assertEquals("0", chatRow().getUnread());

        ((TextView) chat.getView().findViewById(R.id.replyContent)).setText("hello ben");
        chat.getView().findViewById(R.id.send).performClick();
        // poll returns null after ten seconds with nothing received; messages without a body, such
        // as chat state notices, are skipped until the text arrives.
        Message got = received.poll(10, TimeUnit.SECONDS);
        while (got != null && got.getBody() == null) {
            got = received.poll(10, TimeUnit.SECONDS);
        }
        assertEquals("hello ben", got.getBody());
        // The reply just sent joins the history as its second entry.
        assertEquals(2, history.getAdapter().getCount());

        // With the chat open, the incoming message goes straight into the history as the third
        // entry.
        peerChat.sendMessage("how are you");
        await(() -> history.getAdapter().getCount() == 3);
        // The peer's composing state has to appear as the toolbar subtitle.
        ChatStateManager.getInstance(peer).setCurrentState(ChatState.composing, peerChat);
        await(() -> "typing...".equals(dashboard.getToolbar().getSubtitle()));

        // The peer adds the user to its roster, and the test waits until the entry also shows on
        // the app's own roster before it uses the remove menu item.
        peer.getRoster().createEntry(a.jid, a.name, null);
        await(() -> XmppTool.getInstance().getCon().getRoster().getEntry(b.jid) != null);
        // Menu item 0 removes the friend and item 1 logs out, which clears is_logged.
        shadowOf(dashboard).clickMenuItem(0);
        await(() -> "Remove Friend success".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(dashboard).clickMenuItem(1);
        assertEquals(false, new TinyDB(dashboard).getBoolean("is_logged"));

        // Leaving the chat for another section: the peer's messages are stored again.
        withText(dashboard.getWindow().getDecorView(), "About").performClick();
        await(() -> !(shown(dashboard) instanceof FragmentChatView));
        peerChat.sendMessage("still there?");
        // After the earlier reset to "0", the new message has to count again as one unread.
        await(() -> "1".equals(chatRow().getUnread()));
    }
}
