/*
 * Shows the signed-in user's profile, read from the JSON stored under "User" in TinyDB, and lets
 * them change their status or open the crop screen for a new avatar. onResume binds the views,
 * loads the stored user and wires the status card. The card's dialog saves the entered text in
 * user_status, and changeProfileData then posts it to user/update. The stored user and the status
 * label are rewritten only after a "success" reply.
 */
package com.qualatix.hellowchat.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.widgets.ProgressDialog;
import com.gc.materialdesign.widgets.SnackBar;
import com.qualatix.hellowchat.ActivityCropProfile;
import com.qualatix.hellowchat.R;
import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.AnimationHelper;
import com.qualatix.hellowchat.util.SLog;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.WebClient;
import com.qualatix.hellowchat.util.XmppTool;
import com.qualatix.hellowchat.views.CircularImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileViewFragment extends Fragment {

    CircularImageView profile_avatar;
    TextView profile_name, profile_status;
    CardView card;
    ButtonFloat call_avatar;
    /**
     * user is parsed again from TinyDB on every resume; user_status holds the text waiting to be
     * sent.
     */
    User user;
    String user_status;
    /**
     * Shown while a status update is in flight.
     */
    ProgressDialog pDialog;
    AnimationHelper nameAnim,statusAnim, uplAnim, avtAnim;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        profile_avatar = (CircularImageView) getView().findViewById(R.id.profile_avatar);
        // Applies the Roboto-Regular font starting from the rootview container.
        XmppTool.applyFont(getActivity(), getView().findViewById(R.id.rootview), "Roboto-Regular");
        profile_name = (TextView) getView().findViewById(R.id.profile_name);
        profile_status = (TextView) getView().findViewById(R.id.profile_status);
        card = (CardView) getView().findViewById(R.id.card_status);
        call_avatar = (ButtonFloat) getView().findViewById(R.id.call_avatar);
        // A new progress dialog is made on each resume and is shown by changeProfileData.
        pDialog = new ProgressDialog(getActivity(), "Please wait...!");

        call_avatar.setDrawableIcon(getResources().getDrawable(R.drawable.ic_camera));
        call_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera button opens the crop screen for picking a new avatar.
                startActivity(new Intent(getActivity(), ActivityCropProfile.class));
            }
        });

        // Because this runs on every resume, a value written to "User" while another screen was
        // open is shown on return.
        user = XmppTool.parseUserObject(new TinyDB(getActivity()).getString("User"));
        profile_avatar.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(user.getAvatar(), profile_avatar);

        profile_name.setText(user.getName());
        profile_status.setText(user.getUser_status());

        // Exceptions from the host cast or the toolbar animation are printed, and the rest of the
        // setup still runs.
        try {
            AnimationHelper toolbarAnimText = new AnimationHelper(getActivity(), ((MaterialNavigationDrawer) getActivity()).getToolbar().getChildAt(0), AnimationHelper.FROM_TOP);
            toolbarAnimText.startAnimation();

        } catch (Exception e) {
            e.printStackTrace();
        }
        nameAnim = new AnimationHelper(getActivity(), profile_name, AnimationHelper.FROM_RIGHT);
        uplAnim = new AnimationHelper(getActivity(), call_avatar, AnimationHelper.SCALE_IN);
        nameAnim.startAnimation();
        uplAnim.startAnimationScale();

        // The dialog's text field starts out filled with the current status.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText edit = new EditText(getActivity());
                edit.setPadding(10, 10, 10, 10);
                edit.setText(user.getUser_status());
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.customView(edit, false);
                builder.title("Change Status")
                        .titleColorRes(R.color.colorPrimary)
                        .positiveColorRes(R.color.colorPrimary)
                        .negativeColorRes(R.color.colorAccent)
                        .positiveText("SET")
                        .negativeText("cancel")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // The dialog closes before the request starts. Whatever text was
                                // entered, including an empty string, is stored in user_status and
                                // sent.
                                dialog.cancel();
                                user_status = edit.getText().toString();
                                changeProfileData();
                            }


                        })
                        .build().show();
            }

        });

    }

    /**
     * Reads user_status, so the caller must set it first, and sends it with the user's jid. The
     * progress dialog is dismissed after a JSON object reply or either failure.
     */
    private void changeProfileData() {

        pDialog.show();
        RequestParams params = new RequestParams();
        params.put("j_id", user.getJid());
        params.put("user_status", user_status);
        WebClient.post("user/update", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SLog.e("RESULT FRIEND LIST JO", response.toString());
                try {
                    // On success, the in-memory user is updated and serialized back into TinyDB
                    // before the label changes, so the next resume shows the new status.
                    if (response.getString("status").equals("success")) {
                        new SnackBar(getActivity(), "status updated.").show();
                        user.setUser_status(user_status);
                        TinyDB tdb = new TinyDB(getActivity());
                        tdb.putString("User", XmppTool.unparseUserObject(user));
                        profile_status.setText(user_status);
                    } else {
                        new SnackBar(getActivity(), "You have no friend request right now!").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every JSON object reply, even one whose status field was missing.
                pDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                // A plain-text reply is only logged.
                SLog.e("RESULT FRIEND LIST", responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SLog.e("TAG", responseString);
                // A failed request only closes the progress dialog; the status shown on screen
                // stays as it was.
                pDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SLog.e("TAG", String.valueOf(errorResponse));
                pDialog.dismiss();
            }


        }, getActivity());
    }

}
