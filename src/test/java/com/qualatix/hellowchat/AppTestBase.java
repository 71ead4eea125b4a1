/*
 * Base for Robolectric tests that drive the real app against live backend and XMPP servers. Before
 * each test PresenceService is made bindable on demand. After it, the XmppTool connection is
 * disconnected and the XmppTool and EventBus singletons are cleared through reflection, so the
 * next test starts as if in a new process. Set-up helpers create real accounts on both servers and
 * link them as friends. waitUntil and await advance the main looper while real threads run, and
 * next, loginAs and the view and dialog helpers move through screens as a user would.
 */
package com.qualatix.hellowchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatix.hellowchat.config.Config;
import com.qualatix.hellowchat.util.WebClient;
import com.qualatix.hellowchat.util.XmppTool;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the servers of stubs/server, playing Android's part where
 * Robolectric does not (time passing, bound services, a fresh process per test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** A user made on both servers for a test's set-up. */
    static class Account {
        /**
         * All accounts share this password; key is filled from the backend login reply.
         */
        String name, email, password = "secret1", jid, key;
    }

    @After
    public void freshProcess() throws Exception {
        // con is private and has no accessor, so the live connection is read through reflection.
        Field con = XmppTool.class.getDeclaredField("con");
        con.setAccessible(true);
        XMPPConnection connection = (XMPPConnection) con.get(XmppTool.getInstance());
        if (connection != null) {
            connection.disconnect();
        }
        // With these static fields nulled, the next getInstance builds new objects; otherwise a
        // later test would inherit this test's login and subscribers.
        setStatic(XmppTool.class, "instance");
        setStatic(EventBus.class, "defaultInstance");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Lets the app run, main looper clock included, until done answers true or ms pass. */
    static boolean waitUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // Each round checks first, then advances the looper clock by 50 ms and sleeps 50 ms of
        // real time, so posted callbacks and background threads both progress. For example, 15000
        // ms allows up to 300 rounds, and the check after the loop covers the last step.
        for (long t = 0; t < ms; t += 50) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Allows 15 seconds, enough for server round trips; on timeout the test fails with "timed
        // out".
        assertTrue("timed out", waitUntil(done, 15000));
    }

    static String unique(String prefix) {
        // The suffix is nanoTime modulo 10^8 written in base 36, at most six characters.
        return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    /** A GET on the backend, params as name, value pairs. */
    static JSONObject call(String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        // params must come in name, value pairs; only the values are URL-encoded.
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(WebClient.BASE_URL + "/" + path + query)
                .openConnection();
        // For status 400 or above, getInputStream would throw, so the error stream is read and its
        // JSON body is still returned.
        InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    static JSONObject api(Account caller, String path, String... params) throws Exception {
        // The API key is added as one more pair. For example, api(a, "user/accept", "f_id", "7")
        // requests api/user/accept/format/json?f_id=7&X-API-KEY=<key>.
        String[] all = java.util.Arrays.copyOf(params, params.length + 2);
        all[params.length] = "X-API-KEY";
        all[params.length + 1] = caller.key;
        return call("api/" + path + "/format/json", all);
    }

    static XMPPConnection xmpp() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(Config.XMPP_HOST, 5222,
                Config.XMPP_HOST);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        return connection;
    }

    static Account newAccount(String name) throws Exception {
        Account a = new Account();
        a.name = unique(name);
        a.email = a.name + "@mail.example";
        a.jid = a.name + Config.XMPP_DOMAIN;
        XMPPConnection connection = xmpp();
        // The XMPP account is created first, then the backend user with the same name and
        // password; the login reply's data.key is kept for api calls.
        connection.getAccountManager().createAccount(a.name, a.password);
        connection.disconnect();
        call("user/register", "email", a.email, "password", a.password, "name", a.name, "token", "t",
                "j_id", a.jid);
        a.key = call("user/login", "email", a.email, "password", a.password)
                .getJSONObject("data").getString("key");
        return a;
    }

    /** A second XMPP client, logged in as a. */
    static XMPPConnection peer(Account a) throws Exception {
        XMPPConnection connection = xmpp();
        connection.login(a.name, a.password);
        return connection;
    }

    static void befriend(Account a, Account b) throws Exception {
        // a sends the request and b accepts it with the f_id from the add reply, so both sides see
        // an accepted friendship.
        int id = api(a, "user/add", "f_j_id", a.jid, "t_j_id", b.jid).getJSONObject("data").getInt("f_id");
        api(b, "user/accept", "f_id", String.valueOf(id));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the activity that the app asked Android to start last. */
    static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the assignment inside the
        // lambda keeps it for the checks below.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // If a different screen was started, the test fails with that screen's class name as the
        // message.
        assertTrue(started[0].getComponent().getClassName(),
                started[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Signs in through the Login screen and opens the dashboard. */
    static DashbordActivity loginAs(Account a) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.userName, a.email);
        type(login, R.id.pwd, a.password);
        login.findViewById(R.id.login_now).performClick();
        DashbordActivity dashboard = next(DashbordActivity.class);
        // The dashboard's service arrives asynchronously through the binder from bindOnDemand, so
        // the test waits for mService.
        await(() -> dashboard.mService != null);
        return dashboard;
    }

    @Before
    public void bindableService() {
        // Runs before each test, since Robolectric gives each test a new Application.
        AppHost.bindOnDemand(RuntimeEnvironment.getApplication());
    }

    /** The view under root showing exactly text, or null. */
    static View withText(View root, String text) {
        // Searches depth-first and returns the first view whose text matches exactly, in child
        // order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a dialog that is showing (a SnackBar, say) shows text. */
    static boolean dialogShows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // isShowing skips dialogs already dismissed, whereas timesShown counts those as well.
            if (d.isShowing() && withText(d.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** How many dialogs showing text were shown so far. */
    static int timesShown(String text) {
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (withText(d.getWindow().getDecorView(), text) != null) {
                count++;
            }
        }
        return count;
    }

    /** Taps the list item or the button showing text in the latest dialog. */
    static void tapInDialog(String text) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = find(root, ListView.class);
        // For a dialog holding a list, the item whose String.valueOf equals text is clicked.
        // Otherwise a view showing that text is clicked, and it must exist.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        withText(root, text).performClick();
    }

    /** The fragment the screen shows. */
    static Fragment shown(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The fragment list can hold null entries, hence the check; the first visible fragment
            // wins.
            if (f != null && f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // root itself counts, and the search then goes depth-first through its children.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
