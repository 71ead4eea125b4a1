/*
 * Signs up through the Regist form and checks the userid stored on the device, a login through the
 * web API and the XMPP account. It then tries a second sign-up with a reused email and checks the
 * form's field errors. fill builds a new activity for every attempt, so no error or text carries
 * over from one attempt to the next.
 */
package com.qualatix.hellowchat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.qualatix.hellowchat.config.Config;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.XmppTool;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up makes the XMPP and the web account. */
public class RegistTest extends AppTestBase {

    private Regist fill(String name, String email, String pwd, String repwd) {
        Regist regist = Robolectric.buildActivity(Regist.class).setup().get();
        type(regist, R.id.userName, name);
        type(regist, R.id.email, email);
        type(regist, R.id.pwd, pwd);
        type(regist, R.id.repwd, repwd);
        regist.findViewById(R.id.register_now).performClick();
        return regist;
    }

    @Test
    public void signUp() throws Exception {
        String name = unique("sam");
        Regist regist = fill(name, name + "@mail.example", "pw1", "pw1");
        await(() -> dialogShows("Registration Success!"));
        await(regist::isFinishing);

        String jid = new TinyDB(regist).getString("userid");
        // The stored jid ends in _ and the name; the web login returns that jid with
        // Config.XMPP_DOMAIN appended.
        assertTrue(jid.endsWith("_" + name));
        assertEquals(jid + Config.XMPP_DOMAIN, call("user/login", "email", name + "@mail.example",
                "password", "pw1").getJSONObject("data").getString("j_id"));
        // A second XMPP registration of the same jid must give 2, showing the first sign-up made
        // the account.
        assertEquals(2, XmppTool.getInstance().regist(jid, "other"));

        // The same email again: the XMPP account is made but the backend refuses.
        Regist again = fill(unique("sam"), name + "@mail.example", "pw2", "pw2");
        // The progress text counts both attempts, so twice shown and now gone means the second one
        // has finished.
        await(() -> timesShown("Registering you on server...") == 2
                && !dialogShows("Registering you on server..."));
        assertFalse(dialogShows("Registration Success!"));
        assertFalse(new TinyDB(again).getBoolean("is_reg_web"));
    }

    @Test
    public void fieldMistakesAreMarked() throws Exception {
        Regist regist = fill("bob", "not an email", "a", "a");
        assertNotNull(((EditText) regist.findViewById(R.id.email)).getError());

        regist = fill("bob", "bob@mail.example", "a", "b");
        assertNotNull(((EditText) regist.findViewById(R.id.repwd)).getError());
        assertNull(((EditText) regist.findViewById(R.id.email)).getError());

        regist = fill("", "bob@mail.example", "a", "a");
        assertNotNull(((EditText) regist.findViewById(R.id.userName)).getError());
        // A condition that never holds turns this into a one-second pause, leaving time for any
        // registration to start before checking none was tried.
        waitUntil(() -> false, 1000);
        assertFalse(new TinyDB(regist).getBoolean("is_try_register"));

        // With no active network the form must show the offline dialog, matched text for text
        // including its double space.
        shadowOf((ConnectivityManager) regist.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fill("bob", "bob@mail.example", "a", "a");
        await(() -> dialogShows("You  are not connected to Internet right now! Please check your internet connection"));
    }
}
