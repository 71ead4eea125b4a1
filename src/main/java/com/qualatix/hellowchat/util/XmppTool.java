package com.qualatix.hellowchat.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualatix.hellowchat.config.Config;
import com.qualatix.hellowchat.model.User;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Holds the one XMPP connection of the app and the helpers around it: account registration,
 * login, roster removal, the app font and the stored "User" JSON.
 */
public class XmppTool {

    private static final String TAG = "XmppTool";
    private static XmppTool instance;
    private XMPPConnection con;

    public static synchronized XmppTool getInstance() {
        if (instance == null) {
            instance = new XmppTool();
        }
        return instance;
    }

    /** The connection to Config.XMPP_HOST, connected now if it is not; a failure is logged. */
    public synchronized XMPPConnection getCon() {
        if (con == null) {
            ConnectionConfiguration config = new ConnectionConfiguration(Config.XMPP_HOST, 5222,
                    Config.XMPP_DOMAIN.substring(1));
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            con = new XMPPConnection(config);
        }
        if (!con.isConnected()) {
            try {
                con.connect();
            } catch (XMPPException e) {
                SLog.e(TAG, "connect failed: " + e);
            }
        }
        return con;
    }

    /**
     * Logs in as name; true when the connection is then authenticated as that user. A session of
     * another user is closed first. Throws IllegalStateException when the server can't be reached.
     */
    public synchronized boolean login(String name, String password) {
        XMPPConnection c = getCon();
        if (c.isAuthenticated()) {
            if (name.equals(StringUtils.parseName(c.getUser()))) {
                return true;
            }
            c.disconnect();
            c = getCon();
        }
        try {
            c.login(name, password);
            return true;
        } catch (XMPPException e) {
            SLog.e(TAG, "login failed: " + e);
            return false;
        }
    }

    /**
     * Creates the account by in-band registration: 1 created, 2 the name is taken, 0 no answer
     * from the server, 3 refused for another reason.
     */
    public synchronized int regist(String name, String password) {
        XMPPConnection c = getCon();
        if (c.isAuthenticated()) {
            c.disconnect();
            c = getCon();
        }
        if (!c.isConnected()) {
            return 0;
        }
        try {
            c.getAccountManager().createAccount(name, password);
            return 1;
        } catch (XMPPException e) {
            XMPPError error = e.getXMPPError();
            if (error == null) {
                return 0;
            }
            return "conflict".equals(error.getCondition()) ? 2 : 3;
        }
    }

    /** Removes jid from the roster; false when it is not there or the server refuses. */
    public boolean removeUser(Roster roster, String jid) {
        RosterEntry entry = roster.getEntry(jid);
        if (entry == null) {
            return false;
        }
        try {
            roster.removeEntry(entry);
            return true;
        } catch (XMPPException e) {
            SLog.e(TAG, "remove failed: " + e);
            return false;
        }
    }

    /** Sets the font assets/fonts/name.ttf on every TextView under root. */
    public static void applyFont(Context context, View root, String name) {
        applyFont(root, Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf"));
    }

    private static void applyFont(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), typeface);
            }
        }
    }

    public static User parseUserObject(String json) {
        return new Gson().fromJson(json, User.class);
    }

    public static String unparseUserObject(User user) {
        return new Gson().toJson(user);
    }
}
