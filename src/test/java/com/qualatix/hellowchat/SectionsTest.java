/*
 * Logs in a fresh account and walks three drawer rows: the notification switch in Settings, the
 * version text in About, and Logout. After logout a new MainActivity must lead to Login.
 */
package com.qualatix.hellowchat;

import android.widget.CompoundButton;

import com.qualatix.hellowchat.fragments.AboutViewFragment;
import com.qualatix.hellowchat.fragments.SettingsFragment;
import com.qualatix.hellowchat.util.TinyDB;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Settings, About and Logout from the drawer. */
public class SectionsTest extends AppTestBase {

    @Test
    public void settingsAboutLogout() throws Exception {
        DashbordActivity dashboard = loginAs(newAccount("uma"));
        TinyDB db = new TinyDB(dashboard);

        FriendsTest.open(dashboard, "Settings", SettingsFragment.class);
        CompoundButton noty = (CompoundButton) shown(dashboard).getView().findViewById(R.id.settings_noty);
        assertTrue(noty.isChecked());
        noty.performClick();
        // Read with a default of true, so false proves the click stored the setting.
        assertFalse(db.getBoolean("settings_noty", true));

        FriendsTest.open(dashboard, "About", AboutViewFragment.class);
        assertNotNull(withText(shown(dashboard).getView(), "Version 1.0"));

        withText(dashboard.getWindow().getDecorView(), "Logout").performClick();
        await(dashboard::isFinishing);
        assertFalse(db.getBoolean("is_logged"));
        // With is_logged cleared, launching MainActivity must open Login next.
        Robolectric.buildActivity(MainActivity.class).setup();
        next(Login.class);
    }
}
