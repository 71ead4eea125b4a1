/*
 * Starts the splash screen with and without a saved session and checks where it leads: to Login
 * when nothing is stored, and to the dashboard when is_logged, the user id, the password and the
 * profile are saved.
 */
package com.qualatix.hellowchat;

import com.qualatix.hellowchat.util.TinyDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** The splash leads to Login, or to the dashboard for a saved login. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void splashThenLogin() throws Exception {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        next(Login.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashThenDashboardWhenLogged() throws Exception {
        Account a = newAccount("ann");
        TinyDB db = new TinyDB(RuntimeEnvironment.getApplication());
        // The saved User value is the account's own profile JSON as the API returns it.
        db.putString("User", api(a, "user/profile", "f_j_id", a.jid, "t_j_id", a.jid)
                .getJSONObject("data").toString());
        db.putString("userid", a.jid);
        db.putString("password", a.password);
        db.putBoolean("is_logged", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        next(DashbordActivity.class);
    }
}
