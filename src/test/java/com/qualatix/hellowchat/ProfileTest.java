/*
 * Drives ActivityProfileNewUser as account a viewing account b through each relationship state. It
 * checks the labels shown and, once a screen has closed, the server's data. open posts b as a
 * sticky User before building the activity, so the event is delivered even if the screen
 * subscribes afterwards. tap clicks the avatar to reveal the action buttons. act also waits for
 * the screen to finish, which is why the test reopens it after every step.
 */
package com.qualatix.hellowchat;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.TinyDB;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Someone's profile offers what the relationship allows, and each action changes it. */
public class ProfileTest extends AppTestBase {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens b's profile as the lists do: the User posted sticky, then the screen. */
    static ActivityProfileNewUser open(Account b) throws Exception {
        User user = new User();
        user.setJid(b.jid);
        EventBus.getDefault().postSticky(user);
        ActivityProfileNewUser profile = Robolectric.buildActivity(ActivityProfileNewUser.class).setup().get();
        // A non-empty layer2text is taken as the sign that the relationship has loaded, so the
        // labels are read only after that.
        await(() -> text(profile, R.id.layer2text).length() > 0);
        assertEquals(b.name, text(profile, R.id.profile_name));
        return profile;
    }

    /** Shows the actions and taps one. */
    static void tap(Activity profile, int button) throws Exception {
        profile.findViewById(R.id.call_avatar).performClick();
        // The buttons stay hidden until the avatar is clicked; this waits up to 2000 ms for the
        // chosen one to show.
        waitUntil(() -> profile.findViewById(button).getVisibility() == View.VISIBLE, 2000);
        profile.findViewById(button).performClick();
    }

    /** Taps an action and waits for the screen to close on success. */
    static void act(Activity profile, int button) throws Exception {
        tap(profile, button);
        await(profile::isFinishing);
    }

    static String state(Account a, Account b) throws Exception {
        // Returns the relationship data as one JSON string, so callers check fields by substring,
        // e.g. "f_id":-1.
        return api(a, "user/profile", "f_j_id", a.jid, "t_j_id", b.jid).getJSONObject("data").toString();
    }

    @Test
    public void relationshipBranches() throws Exception {
        Account a = newAccount("kai"), b = newAccount("lou");
        // a's jid and key go under userid and token, so the screens make their requests as a.
        TinyDB db = new TinyDB(org.robolectric.RuntimeEnvironment.getApplication());
        db.putString("userid", a.jid);
        db.putString("token", a.key);

        ActivityProfileNewUser profile = open(b);
        assertEquals("Send Request", text(profile, R.id.layer1text));
        assertEquals("Block", text(profile, R.id.layer2text));
        act(profile, R.id.layer1button);
        profile = open(b);
        assertEquals("Cancel Request", text(profile, R.id.layer1text));
        act(profile, R.id.layer1button);
        // Read from the server because act has already closed the screen; after the cancel no
        // request should link a to b.
        assertTrue(state(a, b).contains("\"f_id\":-1"));

        // b asks a through the API, so the reopened screen offers Accept instead of Send Request.
        api(b, "user/add", "f_j_id", b.jid, "t_j_id", a.jid);
        profile = open(b);
        assertEquals("Accept", text(profile, R.id.layer1text));
        act(profile, R.id.layer1button);
        profile = open(b);
        assertEquals("Unfriend", text(profile, R.id.layer1text));
        act(profile, R.id.layer1button);

        profile = open(b);
        assertEquals("Send Request", text(profile, R.id.layer1text));
        act(profile, R.id.layer2button);
        profile = open(b);
        assertEquals("Unblock", text(profile, R.id.layer2text));
        act(profile, R.id.layer2button);
        profile = open(b);
        assertEquals("Block", text(profile, R.id.layer2text));
        // is_block is compared as the string "false", not a JSON boolean.
        assertTrue(state(a, b).contains("\"is_block\":\"false\""));
    }
}
