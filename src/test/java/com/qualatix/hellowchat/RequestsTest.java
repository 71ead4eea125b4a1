/*
 * Sets up friend requests directly through the API, logs in as receiver or sender, and answers or
 * cancels them from the dashboard's request lists. FriendsTest's helpers open a drawer section and
 * tap a row. ProfileTest's helpers tap actions and read the server's relationship data, which each
 * check uses after an action has closed the screen.
 */
package com.qualatix.hellowchat;

import com.qualatix.hellowchat.fragments.incomingFriendsListFragment;
import com.qualatix.hellowchat.fragments.outgoingFriendsListFragment;
import com.qualatix.hellowchat.util.TinyDB;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Incoming requests answered on ActivityProfileView, outgoing ones cancelled. */
public class RequestsTest extends AppTestBase {

    @Test
    public void incomingAcceptRejectBlock() throws Exception {
        Account a = newAccount("max"), b = newAccount("ned"), c = newAccount("oli"), d = newAccount("pam");
        // b, c and d each ask a, giving the three rows awaited below; each is then answered
        // differently.
        for (Account sender : new Account[] { b, c, d }) {
            api(sender, "user/add", "f_j_id", sender.jid, "t_j_id", a.jid);
        }
        DashbordActivity dashboard = loginAs(a);
        FriendsTest.open(dashboard, "Incoming Request", incomingFriendsListFragment.class);
        await(() -> FriendsTest.list(dashboard).getCount() == 3);

        // A key that the server no longer knows is refused with an error status.
        TinyDB session = new TinyDB(dashboard);
        String key = session.getString("token");
        session.putString("token", "expired");
        FriendsTest.tapRow(dashboard, b.name);
        ProfileTest.tap(next(ActivityProfileView.class), R.id.layer1button);
        await(() -> dialogShows("oops Problem, Please try later!"));
        // After the refusal the loading dialog must be gone, not left over the error.
        assertFalse(dialogShows("Loading..."));
        // The real key is put back so the following actions succeed.
        session.putString("token", key);

        FriendsTest.tapRow(dashboard, b.name);
        ProfileTest.act(next(ActivityProfileView.class), R.id.layer1button);
        // Accepting b makes is_friend the string "true".
        assertTrue(ProfileTest.state(a, b).contains("\"is_friend\":\"true\""));

        FriendsTest.tapRow(dashboard, c.name);
        ActivityProfileView profile = next(ActivityProfileView.class);
        // For c, layer2button with Ok in the confirm dialog removes the request, which the server
        // then reports as f_id -1.
        profile.findViewById(R.id.layer2button).performClick();
        tapInDialog("Ok");
        await(profile::isFinishing);
        assertTrue(ProfileTest.state(a, c).contains("\"f_id\":-1"));

        FriendsTest.tapRow(dashboard, d.name);
        profile = next(ActivityProfileView.class);
        profile.findViewById(R.id.layer2button).performClick();
        // For d, the dialog offers Block; choosing it and confirming leaves is_block "true".
        tapInDialog("Block");
        tapInDialog("Ok");
        await(profile::isFinishing);
        assertTrue(ProfileTest.state(a, d).contains("\"is_block\":\"true\""));
    }

    @Test
    public void outgoingListAndCancel() throws Exception {
        Account a = newAccount("quin"), b = newAccount("rey"), c = newAccount("sid");
        api(a, "user/add", "f_j_id", a.jid, "t_j_id", b.jid);
        api(a, "user/add", "f_j_id", a.jid, "t_j_id", c.jid);
        DashbordActivity dashboard = loginAs(a);
        FriendsTest.open(dashboard, "Outgoing Request", outgoingFriendsListFragment.class);
        await(() -> FriendsTest.list(dashboard).getCount() == 2);

        FriendsTest.tapRow(dashboard, b.name);
        ActivityProfileNewUser profile = next(ActivityProfileNewUser.class);
        // The label is awaited because the relationship loads after the screen opens.
        await(() -> "Cancel Request".equals(ProfileTest.text(profile, R.id.layer1text)));
        ProfileTest.act(profile, R.id.layer1button);
        // Once a cancels, b has no incoming request left, which the API reports as the string
        // NO_REQUEST_FOUND.
        assertEquals("NO_REQUEST_FOUND", api(b, "user/incoming", "j_id", b.jid).getString("data"));
    }
}
