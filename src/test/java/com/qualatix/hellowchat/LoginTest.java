/*
 * Checks logging in through the Login screen. A correct login stores the session in TinyDB along
 * with a token that the web API accepts. A wrong password keeps Login open with a failure toast. A
 * registration left pending in TinyDB is completed when Login starts.
 */
package com.qualatix.hellowchat;

import android.view.View;

import com.qualatix.hellowchat.config.Config;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.XmppTool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logging in stores the session and opens the dashboard. */
public class LoginTest extends AppTestBase {

    @Test
    public void logInOpensDashboard() throws Exception {
        Account a = newAccount("lee");
        DashbordActivity dashboard = loginAs(a);
        TinyDB db = new TinyDB(dashboard);
        assertTrue(db.getBoolean("is_logged"));
        assertEquals(a.jid, db.getString("userid"));
        assertEquals(a.password, db.getString("password"));
        assertEquals(a.name, XmppTool.parseUserObject(db.getString("User")).getName());
        // An anonymous Account that carries only the stored token calls the API, so success proves
        // the token alone is accepted; a new account has no friends yet.
        assertTrue(api(new Account() {{ key = db.getString("token"); }}, "user/friends", "j_id", a.jid)
                .getString("data").equals("NO_FRIEND_FOUND"));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        Account a = newAccount("lee");
        // The register button slides in from the left: frames run only as time passes.
        ShadowChoreographer.setPaused(true);
        // Frames are paused before Login is built, so the slide-in starts with its frames held
        // back.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View register = login.findViewById(R.id.call_register);
        // Waits up to two seconds for the slide to move; a negative offset means the button is
        // still left of its resting place.
        waitUntil(() -> register.getTranslationX() != 0, 2000);
        assertTrue(register.getTranslationX() < 0);
        ShadowChoreographer.setPaused(false);
        type(login, R.id.userName, a.email);
        type(login, R.id.pwd, "wrong");
        login.findViewById(R.id.login_now).performClick();
        await(() -> "Failed to login".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new TinyDB(login).getBoolean("is_logged"));
        // Not finishing means Login stayed open rather than moving on to the dashboard.
        assertFalse(login.isFinishing());
    }

    @Test
    public void pendingWebRegistrationIsRetried() throws Exception {
        String name = unique("abc_kim");
        TinyDB db = new TinyDB(org.robolectric.RuntimeEnvironment.getApplication());
        // These saved fields describe a pending registration; starting Login has to finish it and
        // then set is_reg_web.
        db.putBoolean("is_try_register", true);
        db.putString("email", name + "@mail.example");
        db.putString("password", "pw");
        db.putString("name", name);
        db.putString("userid", name);
        Robolectric.buildActivity(Login.class).setup();
        await(() -> db.getBoolean("is_reg_web"));
        // The web API then logs the account in and reports its JID as the name plus XMPP_DOMAIN.
        assertEquals(name + Config.XMPP_DOMAIN, call("user/login", "email", name + "@mail.example",
                "password", "pw").getJSONObject("data").getString("j_id"));
    }
}
