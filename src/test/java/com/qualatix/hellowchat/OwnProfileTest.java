/*
 * Walks through the user's own profile screen. Setting a status through the dialog updates the
 * profile, the dashboard and the server. A status set with a bad token still ends with the wait
 * dialog closed. Picking a photo uploads a new avatar, which the server serves back as a 256 by
 * 256 image. Native graphics mode gives the crop step a real bitmap to decode and scale.
 */
package com.qualatix.hellowchat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.qualatix.hellowchat.fragments.ProfileViewFragment;
import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.XmppTool;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The own profile's status change, and a new avatar picked, cropped and uploaded. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnProfileTest extends AppTestBase {

    @Test
    public void changeStatusAndAvatar() throws Exception {
        Account a = newAccount("tia");
        DashbordActivity dashboard = loginAs(a);
        FriendsTest.open(dashboard, "Profile", ProfileViewFragment.class);
        ProfileViewFragment profile = (ProfileViewFragment) shown(dashboard);
        assertEquals(a.name, ((TextView) profile.getView().findViewById(R.id.profile_name)).getText().toString());

        profile.getView().findViewById(R.id.card_status).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("out fishing");
        tapInDialog("SET");
        await(() -> dialogShows("status updated."));
        assertEquals("out fishing", ((TextView) profile.getView().findViewById(R.id.profile_status)).getText().toString());
        assertEquals("out fishing", ProfileTest.text(dashboard, R.id.profile_status));
        assertEquals("out fishing", api(a, "user/profile", "f_j_id", a.jid, "t_j_id", a.jid)
                .getJSONObject("data").getString("user_status"));

        TinyDB session = new TinyDB(dashboard);
        // The real token is kept aside and restored afterwards, so the avatar upload below still
        // authenticates.
        String key = session.getString("token");
        session.putString("token", "expired");
        profile.getView().findViewById(R.id.card_status).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("gone");
        tapInDialog("SET");
        // Only the closing of the wait dialog is checked for this failed attempt.
        await(() -> !dialogShows("Please wait...!"));
        session.putString("token", key);

        String oldAvatar = XmppTool.parseUserObject(new TinyDB(dashboard).getString("User")).getAvatar();
        profile.getView().findViewById(R.id.call_avatar).performClick();
        ActivityCropProfile crop = next(ActivityCropProfile.class);
        // The crop screen asks for an image with ACTION_GET_CONTENT, and its result is faked with
        // a file written here.
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("photo", ".png");
        // A blank 300 by 200 PNG is not square, so a 256 by 256 upload shows the image was cropped
        // and scaled.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(crop::isFinishing);

        User user = XmppTool.parseUserObject(new TinyDB(dashboard).getString("User"));
        assertNotEquals(oldAvatar, user.getAvatar());
        // The new avatar URL is fetched directly so the stored image's size can be read.
        BufferedImage uploaded = ImageIO.read(new URL(user.getAvatar()));
        assertEquals(256, uploaded.getWidth());
        assertEquals(256, uploaded.getHeight());
    }
}
