/*
 * Exercises the friends screens through the dashboard: a friend list that comes from the server
 * and is then cached in SQLite, the dialog shown when a friend row is tapped, and searching people
 * to send requests. The static helpers open a drawer section, find the list shown, and tap a row
 * the way a finger would; OwnProfileTest reuses open.
 */
package com.qualatix.hellowchat;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatix.hellowchat.db.MySQLiteHelper;
import com.qualatix.hellowchat.fragments.FragmentChatView;
import com.qualatix.hellowchat.fragments.FriendsListFragment;
import com.qualatix.hellowchat.fragments.outgoingFriendsListFragment;
import com.qualatix.hellowchat.fragments.searchFriendsListFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Friends from the server then from SQLite, and searching people to send requests. */
public class FriendsTest extends AppTestBase {

    /**
     * The list screens used here all keep their ListView under the list id, so one lookup serves
     * them all.
     */
    static ListView list(DashbordActivity dashboard) {
        return (ListView) shown(dashboard).getView().findViewById(R.id.list);
    }

    /**
     * Takes the fragment class to wait for, because the click only starts the fragment switch.
     */
    static void open(DashbordActivity dashboard, String section, Class<?> fragment) throws Exception {
        withText(dashboard.getWindow().getDecorView(), section).performClick();
        await(() -> fragment.isInstance(shown(dashboard)));
    }

    /** Taps the list row showing text, as a finger would. */
    static void tapRow(DashbordActivity dashboard, String text) throws Exception {
        // Waits for the text first, because the rows fill in after the screen appears.
        await(() -> withText(list(dashboard), text) != null);
        View row = withText(list(dashboard), text);
        while (row.getId() != R.id.LayoutRipple1) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    @Test
    public void friendsComeFromServerThenCache() throws Exception {
        // One friendship starts from this user and one from the third account, and both have to be
        // listed, giving two friends.
        Account a = newAccount("fay"), b = newAccount("gus"), c = newAccount("hal");
        befriend(a, b);
        befriend(c, a);
        DashbordActivity dashboard = loginAs(a);
        open(dashboard, "Friends", FriendsListFragment.class);
        await(() -> list(dashboard).getCount() == 2);
        assertEquals(2, new MySQLiteHelper(dashboard).fetchAllUsers().size());

        // The third account rejects the friendship by its f_id, which is read from the user's
        // profile view of that account.
        api(c, "user/reject", "f_id", api(a, "user/profile", "f_j_id", a.jid, "t_j_id", c.jid)
                .getJSONObject("data").getString("f_id"));
        open(dashboard, "Chats", com.qualatix.hellowchat.fragments.ChatListFragment.class);
        // Reopening Friends still lists two rows after the server has dropped one, so this second
        // opening reads the SQLite cache.
        open(dashboard, "Friends", FriendsListFragment.class);
        await(() -> list(dashboard).getCount() == 2);

        tapRow(dashboard, b.name);
        tapInDialog("Start Chat");
        await(() -> shown(dashboard) instanceof FragmentChatView);
        assertEquals(b.name, dashboard.getToolbar().getTitle());
        // Back returns to the friends list, from which the profile route is tried next.
        dashboard.onBackPressed();
        await(() -> shown(dashboard) instanceof FriendsListFragment);
        tapRow(dashboard, b.name);
        tapInDialog("View Profile");
        ActivityProfileNewUser profile = next(ActivityProfileNewUser.class);
        // The profile's action button reads Unfriend, which shows the profile was opened for an
        // existing friend.
        await(() -> "Unfriend".equals(((TextView) profile.findViewById(R.id.layer1text)).getText().toString()));
        assertEquals(b.name, ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void searchAndSendRequest() throws Exception {
        Account a = newAccount("ida"), b = newAccount("jon");
        DashbordActivity dashboard = loginAs(a);
        open(dashboard, "Friends", FriendsListFragment.class);
        shown(dashboard).getView().findViewById(R.id.add_people).performClick();
        await(() -> shown(dashboard) instanceof searchFriendsListFragment);

        View search = shown(dashboard).getView();
        // An empty search does nothing: after half a second no loading dialog has appeared.
        search.findViewById(R.id.search_go).performClick();
        waitUntil(() -> false, 500);
        assertEquals(0, timesShown("Loading...!"));

        ((TextView) search.findViewById(R.id.search)).setText(b.name);
        search.findViewById(R.id.search_go).performClick();
        tapRow(dashboard, b.name);
        tapInDialog("Send Request");
        await(() -> dialogShows("Resquest sent succesfully. check out going request."));
        // The request is checked on the server: the other account's first incoming request comes
        // from this user.
        assertEquals(a.jid, api(b, "user/incoming", "j_id", b.jid).getJSONArray("data")
                .getJSONObject(0).getString("jid"));

        // Sending the same request again is refused with the already-friend dialog.
        tapRow(dashboard, b.name);
        tapInDialog("Send Request");
        await(() -> dialogShows("Error! You are already friend."));

        ((TextView) search.findViewById(R.id.search)).setText("no such name");
        search.findViewById(R.id.search_go).performClick();
        await(() -> list(dashboard).getCount() == 0);

        // The request just sent is then listed under Outgoing Request.
        open(dashboard, "Outgoing Request", outgoingFriendsListFragment.class);
        await(() -> withText(list(dashboard), b.name) != null);
    }
}
