/*
 * Logs a new account in and checks the dashboard as a whole. Every drawer section and the
 * account's email are shown, the chat list is the first screen, the shared XMPP connection is
 * authenticated as this account, and the presence service is bound. Tapping the account name in
 * the drawer opens the profile.
 */
package com.qualatix.hellowchat;

import android.view.View;

import com.qualatix.hellowchat.fragments.ChatListFragment;
import com.qualatix.hellowchat.fragments.ProfileViewFragment;
import com.qualatix.hellowchat.util.XmppTool;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The dashboard's drawer, XMPP login and presence service. */
public class DashboardTest extends AppTestBase {

    @Test
    public void drawerAndSession() throws Exception {
        Account a = newAccount("dee");
        DashbordActivity dashboard = loginAs(a);
        View root = dashboard.getWindow().getDecorView();
        for (String section : new String[] { "Chats", "Friends", "Incoming Request", "Outgoing Request",
                "Profile", "Settings", "About", "Logout" }) {
            assertNotNull(section, withText(root, section));
        }
        assertNotNull(withText(root, a.email));
        await(() -> shown(dashboard) instanceof ChatListFragment);
        assertEquals("Chats", dashboard.getToolbar().getTitle());

        XMPPConnection con = XmppTool.getInstance().getCon();
        assertTrue(con.isAuthenticated());
        // The full JID carries a resource after the slash, so only the bare JID with the slash is
        // matched as the prefix.
        assertTrue(con.getUser().startsWith(a.jid + "/"));
        assertTrue(dashboard.mService instanceof PresenceService);

        withText(root, a.name).performClick();
        await(() -> shown(dashboard) instanceof ProfileViewFragment);
        assertEquals("Profile", dashboard.getToolbar().getTitle());
    }
}
