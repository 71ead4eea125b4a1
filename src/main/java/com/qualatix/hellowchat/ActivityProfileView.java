/*
 * Shows another user's profile and lets the viewer answer that user's friend request. The User
 * comes from the EventBus sticky event, and its avatar, name and status fill the views while the
 * entry animations play. A floating button opens or closes a two-row menu, and one rebound spring
 * drives the menu's slide and fade. is_spring records whether that spring last settled open.
 * Accept, or a choice from the reject/block dialog, passes the user's f_id and a type code to
 * respondRequest. That method posts them and closes the activity when the server reports success.
 */
package com.qualatix.hellowchat;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.widgets.ProgressDialog;
import com.gc.materialdesign.widgets.SnackBar;
import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.AnimationHelper;
import com.qualatix.hellowchat.util.SLog;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.WebClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityProfileView extends ActionBarActivity {

	private ImageView resultView;
	private CardView card;
	private TextView profile_name, profile_status, layer1text, layer2text;
	private ButtonFloat call_avatar, layer1btn, layer2btn;
	private RelativeLayout rootview;
	private SpringSystem springSystem;
	LinearLayout layer1, layer2;
	private Spring sprShare;
	/**
	 * True only after the spring has come to rest at 1, meaning the menu is fully shown. The
	 * avatar button reads it to decide whether to close or open.
	 */
	private boolean is_spring = false;
	private User user;
	private ProgressDialog pDialog;
	private TinyDB tdb;
	AnimationHelper nameAnim, statusAnim, uplAnim, avtAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_profile_user);
		resultView = (ImageView) findViewById(R.id.profile_avatar);
		profile_name = (TextView) findViewById(R.id.profile_name);
		profile_status = (TextView) findViewById(R.id.profile_status);

		layer1text = (TextView) findViewById(R.id.layer1text);
		layer2text = (TextView) findViewById(R.id.layer2text);

		card = (CardView) findViewById(R.id.card_status);
		call_avatar = (ButtonFloat) findViewById(R.id.call_avatar);
		layer1btn = (ButtonFloat) findViewById(R.id.layer1button);
		layer2btn = (ButtonFloat) findViewById(R.id.layer2button);
		rootview = (RelativeLayout) findViewById(R.id.rootview);

		layer1text.setText("Accept");
		layer2text.setText("Reject/Block");

		layer1 = (LinearLayout) findViewById(R.id.layer_1);
		layer2 = (LinearLayout) findViewById(R.id.layer_2);

		call_avatar.setDrawableIcon(getResources().getDrawable(R.drawable.ic_account_plus));
		layer1btn.setDrawableIcon(getResources().getDrawable(R.drawable.ic_account_check));
		layer2btn.setDrawableIcon(getResources().getDrawable(R.drawable.ic_account_remove));

		avtAnim = new AnimationHelper(ActivityProfileView.this, resultView, AnimationHelper.FROM_TOP);
		nameAnim = new AnimationHelper(ActivityProfileView.this, profile_name,
				AnimationHelper.FROM_LEFT);
		statusAnim = new AnimationHelper(ActivityProfileView.this, profile_status,
				AnimationHelper.SCALE_OUT);
		uplAnim = new AnimationHelper(ActivityProfileView.this, call_avatar,
				AnimationHelper.SCALE_IN);

		avtAnim.startAnimation();
		nameAnim.startAnimation();
		statusAnim.startAnimation();
		uplAnim.startAnimationScale();

		// A sticky User must have been posted before this activity starts, because the lines below
		// read it without a null check.
		user = EventBus.getDefault().getStickyEvent(User.class);
		ImageLoader.getInstance().displayImage(user.getAvatar(), resultView);
		profile_name.setText(user.getName());
		profile_status.setText(user.getUser_status());

		// The click listeners below use sprShare, which is assigned further down in onCreate. This
		// works because clicks can only be delivered after onCreate returns.
		call_avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the menu is open, the spring goes back to 0. When it is closed, both rows
				// are made visible first, since onSpringAtRest sets them GONE, and then the spring
				// is driven to 1.
				if (is_spring)
					sprShare.setEndValue(0);
				else {
					layer2.setVisibility(View.VISIBLE);
					layer1.setVisibility(View.VISIBLE);
					sprShare.setEndValue(1);
				}

			}
		});
		layer1btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sprShare.setEndValue(0);
				// Type 0 selects the accept endpoint, and f_id is turned into a String by
				// concatenation.
				respondRequest(user.getF_id() + "", 0);
			}
		});

		rootview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sprShare.setEndValue(0);
			}
		});
		layer2btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MaterialDialog.Builder builder = new MaterialDialog.Builder(
						ActivityProfileView.this);
				builder.items(R.array.friend_profile_requests);
				builder.title("Set Title").titleColorRes(R.color.colorPrimary)
						.positiveColorRes(R.color.colorPrimary)
						.negativeColorRes(R.color.colorAccent).positiveText("Ok")
						.negativeText("Cancel")
						.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallback() {
							@Override
							public void onSelection(MaterialDialog dialog, View view,
									int which, CharSequence text) {
								// Dialog positions start at 0, but respondRequest reserves 0 for
								// accept. So the first item becomes 1 (reject) and the second
								// becomes 2 (block).
								respondRequest(user.getF_id() + "", which + 1);
								sprShare.setEndValue(0);
							}
						}).build().show();
			}
		});

		springSystem = SpringSystem.create();
		sprShare = springSystem.createSpring();
		sprShare.addListener(new SpringListener() {

			@Override
			public void onSpringUpdate(Spring spring) {
				// Both rows fade with the spring value used as alpha. The layer1 mapping has equal
				// target bounds, so latF is always 0 and that row only fades. layer2 is shifted by
				// value times the button height: a height of 56 and a value of 0.5 give latT -28
				// and a translation of +28.
				float value = (float) spring.getCurrentValue();
				float latF = (float) SpringUtil.mapValueFromRangeToRange(value, 0, 1, 0, 0);
				float latT = (float) SpringUtil.mapValueFromRangeToRange(value, 0, 1, 0,
						-call_avatar.getHeight());
				ViewCompat.setTranslationY(layer1, -latF);
				ViewCompat.setTranslationY(layer2, -latT);
				ViewCompat.setAlpha(layer1, value);
				ViewCompat.setAlpha(layer2, value);
			}

			@Override
			public void onSpringEndStateChange(Spring spring) {
			}

			@Override
			public void onSpringAtRest(Spring spring) {
				// Only a rest exactly at 1 counts as open. Any other rest hides both rows, so they
				// take no space or touches while closed.
				if (spring.getCurrentValue() == 1)
					ActivityProfileView.this.is_spring = true;
				else {
					layer2.setVisibility(View.GONE);
					layer1.setVisibility(View.GONE);
					ActivityProfileView.this.is_spring = false;
				}
			}

			@Override
			public void onSpringActivate(Spring spring) {
			}
		});
		// Sets the closed target before any click arrives.
		sprShare.setEndValue(0);
	}

	/**
	 * Posts f_id to the endpoint chosen by type: 0 for accept, 1 for reject, 2 for block. Any
	 * other type leaves url null. Each call stores a new progress dialog in pDialog, and each
	 * response callback dismisses it.
	 */
	private void respondRequest(String f_id, int type) {

		pDialog = new ProgressDialog(ActivityProfileView.this, "Loading...");
		pDialog.show();
		String url = null;

		switch (type) {
		case 0:
			url = "user/accept";
			break;
		case 1:
			url = "user/reject";
			break;
		case 2:
			url = "user/block";
			break;

		}
		RequestParams params = new RequestParams();
		params.put("f_id", f_id);

		WebClient.post(url, params, new JsonHttpResponseHandler() {
			// Array and plain-string bodies carry no status to check, so they only close the
			// dialog.
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				super.onSuccess(statusCode, headers, response);
				pDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				SLog.e("RESULT FRIEND LIST JO",
						response.toString());
				try {
					// Only a JSON object whose status is exactly "success" counts; it shows a
					// snackbar and finishes the activity. Any other status tells the user to
					// retry. A missing status key lands in the catch, which only logs, and the
					// dialog is still dismissed below.
					if (response.getString("status").equals("success")) {
						new SnackBar(ActivityProfileView.this, "Success!")
								.show();
						ActivityProfileView.this.finish();
					} else {
						new SnackBar(ActivityProfileView.this,
								"oops Problem, Please try later!").show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				SLog.e("RESULT FRIEND LIST",
						responseString);
				pDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				SLog.e("TAG", responseString);
				pDialog.dismiss();
			}

			// Only a failure with a JSON error body shows the retry snackbar. The string failure
			// above only logs and closes the dialog.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				SLog.e("TAG", String.valueOf(errorResponse));
				pDialog.dismiss();
				new SnackBar(ActivityProfileView.this,
						"oops Problem, Please try later!").show();
			}
		}, this);
	}

}
