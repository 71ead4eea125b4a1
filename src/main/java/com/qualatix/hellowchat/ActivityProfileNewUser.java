/*
 * Shows another user's profile and lets the current user change their friend or block relationship
 * with that user. onCreate sets up the image loader and views, takes the sticky User from the
 * EventBus, and fetches fresh profile data by that user's jid. loadUser(User) then labels the two
 * action buttons from the user's friend and block flags. The floating button drives a Rebound
 * spring between 0 (actions hidden) and 1 (actions shown), and the spring listener moves and fades
 * the two action layers. Each action button posts to a server endpoint through respondRequest, and
 * a "success" status closes the activity.
 */
package com.qualatix.hellowchat;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.widgets.ProgressDialog;
import com.gc.materialdesign.widgets.SnackBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.AnimationHelper;
import com.qualatix.hellowchat.util.SLog;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.WebClient;
import com.qualatix.hellowchat.util.XmppTool;
import com.qualatix.hellowchat.views.CircularImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityProfileNewUser extends ActionBarActivity {

	private ProgressDialog pd;
	private ProgressDialog pDialog;
	private CircularImageView resultView;
	RelativeLayout rootview;
	/**
	 * True only once the spring has come to rest at 1, meaning the action layers are fully shown;
	 * the call_avatar click reads it to decide whether to collapse or expand.
	 */
	private boolean is_spring = false;
	private User user;
	private TextView profile_name, profile_status, layer1text, layer2text;
	private CardView card;
	private String myuserId;
	private ButtonFloat call_avatar, layer1btn, layer2btn;
	LinearLayout layer1, layer2;

	private SpringSystem springSystem;
	private Spring sprShare;
	private TinyDB tdb;
	/**
	 * Set to true by loadUser(User) when no request exists in either direction; respondRequest
	 * case 2 then uses user/addblock keyed by the two jids instead of user/block keyed by f_id.
	 */
	private boolean is_new_block = false;
	AnimationHelper avtAnim, nameAnim, statusAnim, uplAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_profile_user);

		XmppTool.applyFont(this, this.findViewById(R.id.rootview),
				"Roboto-Regular");
		// INIT IMAGELOADER
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new FadeInBitmapDisplayer(500)).build();

		// Memory cache is 2 MB and disk cache is 50 MB or 100 files, with a 500 ms fade-in; the
		// singleton must be initialised here before loadUser(User) calls displayImage.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
				.diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.defaultDisplayImageOptions(defaultOptions).build();

		ImageLoader.getInstance().init(config);

		// The current user's id is stored in TinyDB under "userid" and is used by sendRequest as
		// the sender jid.
		myuserId = new TinyDB(this).getString("userid");

		pd = new ProgressDialog(this, "Loading...!");
		// The User must have been posted as a sticky event before this activity starts, because
		// user.getJid() is called on it below without a check.
		user = EventBus.getDefault().getStickyEvent(User.class);

		rootview = (RelativeLayout) findViewById(R.id.rootview);
		// Stays hidden until loadUser(User) runs or the profile fetch finishes, so stale or empty
		// labels are never shown.
		rootview.setVisibility(View.GONE);

		resultView = (CircularImageView) findViewById(R.id.profile_avatar);
		profile_name = (TextView) findViewById(R.id.profile_name);
		profile_status = (TextView) findViewById(R.id.profile_status);

		layer1text = (TextView) findViewById(R.id.layer1text);
		layer2text = (TextView) findViewById(R.id.layer2text);

		card = (CardView) findViewById(R.id.card_status);
		call_avatar = (ButtonFloat) findViewById(R.id.call_avatar);

		layer1btn = (ButtonFloat) findViewById(R.id.layer1button);
		layer2btn = (ButtonFloat) findViewById(R.id.layer2button);

		call_avatar.setRippleSpeed(14);
		layer1btn.setRippleSpeed(14);
		layer2btn.setRippleSpeed(14);
		call_avatar.setDrawableIcon(getResources().getDrawable(
				R.drawable.ic_account_plus));

		layer1 = (LinearLayout) findViewById(R.id.layer_1);
		layer2 = (LinearLayout) findViewById(R.id.layer_2);

		avtAnim = new AnimationHelper(this, resultView,
				AnimationHelper.FROM_TOP);
		nameAnim = new AnimationHelper(this, profile_name,
				AnimationHelper.FROM_BOTTOM);

		uplAnim = new AnimationHelper(this, call_avatar,
				AnimationHelper.SCALE_IN);

		resultView.setVisibility(View.VISIBLE);

		// Only the jid of the sticky User is used here; once the fetch succeeds, its friend and
		// block flags are replaced by the server's copy.
		loadUser(user.getJid());

		call_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles on the settled state: while expanded, the status card comes back and the
				// spring heads to 0; otherwise the card hides and the spring heads to 1.
				if (is_spring) {
					card.setVisibility(View.VISIBLE);
					sprShare.setEndValue(0);
				} else {
					card.setVisibility(View.GONE);
					// The layers are made visible before the spring starts so the fade-in can be
					// seen; onSpringAtRest hides them again once the spring settles at 0.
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

				// The branch order matches loadUser(User), so the action always fits the label. A
				// friend triggers type 1 (reject, used as unfriend) by f_id. With no request
				// either way, type 4 (add) is sent by jid. An incoming request triggers type 0
				// (accept). An outgoing request triggers type 1 (reject) to cancel it.
				if (user.getIs_friend().equals("true")) {
					respondRequest(user.getF_id() + "", 1);
				} else if (user.getIs_friend_in().equals("false")
						&& user.getIs_friend_out().equals("false")) {
					respondRequest(user.getJid() + "", 4);
				} else if (user.getIs_friend_in().equals("true")
						&& user.getIs_friend().equals("false")) {
					respondRequest(user.getF_id() + "", 0);
				} else if (user.getIs_friend_out().equals("true")
						&& user.getIs_friend().equals("false")) {
					respondRequest(user.getF_id() + "", 1);
				}
			}
		});

		rootview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				card.setVisibility(View.VISIBLE);
				sprShare.setEndValue(0);
			}
		});

		layer2btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Mirrors the layer2 label: an already blocked user is sent type 3 (unblock),
				// anyone else type 2 (block or addblock, depending on is_new_block).
				if (user.getIs_block().equals("true")) {
					respondRequest(user.getF_id() + "", 3);
				} else {
					respondRequest(is_new_block ? user.getJid() : user.getF_id() + "", 2);
				}
			}
		});

		// The click handlers above run only after onCreate returns, so sprShare is assigned by the
		// time any of them calls setEndValue.
		springSystem = SpringSystem.create();
		sprShare = springSystem.createSpring();
		sprShare.addListener(new SpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				// Worked example with a 56 px button at spring value 0.5: valueL2 maps to -28, so
				// layer2 is translated by +28 px and both layers get alpha 0.5; valueL1 maps to 0
				// over the whole range, so layer1 only fades.
				float value = (float) spring.getCurrentValue();
				float valueL1 = (float) SpringUtil
						.mapValueFromRangeToRange(value, 0, 1, 0, 0);
				float valueL2 = (float) SpringUtil.mapValueFromRangeToRange(
						value, 0, 1, 0, -call_avatar.getHeight());
				ViewCompat.setTranslationY(layer1, -valueL1);
				ViewCompat.setTranslationY(layer2, -valueL2);

				ViewCompat.setAlpha(layer1, value);
				ViewCompat.setAlpha(layer2, value);
			}

			@Override
			public void onSpringAtRest(Spring spring) {
				// Reaching exactly 1 marks the menu as expanded; any other rest value, including
				// 0, hides both layers so they no longer take clicks.
				if (spring.getCurrentValue() == 1) {
					is_spring = true;
				} else {
					layer2.setVisibility(View.GONE);
					layer1.setVisibility(View.GONE);
					is_spring = false;
				}
			}

			@Override
			public void onSpringActivate(Spring spring) {
			}

			@Override
			public void onSpringEndStateChange(Spring spring) {
			}
		});

		// Sets the initial target to the collapsed value 0.
		sprShare.setEndValue(0);
	}

	/**
	 * The flags are the strings "true" and "false" compared with equals, and is_friend is checked
	 * first, so a friend is always labelled Unfriend whatever the in and out flags say. If no
	 * branch matches, layer1 keeps its layout text and icon.
	 */
	private void loadUser(User user) {
		rootview.setVisibility(View.VISIBLE);
		if (user.getIs_friend().equals("true")) {
			layer1text.setText("Unfriend");
			layer1btn.setDrawableIcon(getResources().getDrawable(
					R.drawable.ic_account_remove));
		} else if (user.getIs_friend_in().equals("false")
				&& user.getIs_friend_out().equals("false")) {
			layer1text.setText("Send Request");
			layer1btn.setDrawableIcon(getResources().getDrawable(
					R.drawable.ic_account_plus));
			is_new_block = true;
		} else if (user.getIs_friend_in().equals("true")
				&& user.getIs_friend().equals("false")) {
			layer1text.setText("Accept");
			layer1btn.setDrawableIcon(getResources().getDrawable(
					R.drawable.ic_account_check));
		} else if (user.getIs_friend_out().equals("true")
				&& user.getIs_friend().equals("false")) {
			layer1text.setText("Cancel Request");
			layer1btn.setDrawableIcon(getResources().getDrawable(
					R.drawable.ic_account_remove));
		}

		if (user.getIs_block().equals("true")) {
			layer2text.setText("Unblock");
			layer2btn.setDrawableIcon(getResources().getDrawable(
					R.drawable.ic_plus));
		} else {
			layer2text.setText("Block");
			layer2btn.setDrawableIcon(getResources().getDrawable(
					R.drawable.ic_block_helper));
		}

		nameAnim.startAnimation();
		uplAnim.startAnimationScale();

		// Uses the ImageLoader configured in onCreate, so the avatar is cached in memory and on
		// disk.
		ImageLoader.getInstance().displayImage(user.getAvatar(), resultView);
		profile_name.setText(user.getName());
		profile_status.setText(user.getUser_status());

		// The title and subtitle are wrapped in a white font tag and rendered through
		// Html.fromHtml.
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color='#FFFFFF'>" + user.getName()
						+ "</font>"));
		getSupportActionBar().setSubtitle(
				Html.fromHtml("<font color='#FFFFFF'>" + user.getEmail()
						+ "</font>"));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(
				R.drawable.ic_keyboard_backspace);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Sends a GET to user/profile with f_j_id set to the current user and t_j_id set to the viewed
	 * user, so the server can report the relationship between the two.
	 */
	private void loadUser(String jid) {
		pDialog = new ProgressDialog(ActivityProfileNewUser.this, "Fetching...");
		pDialog.show();

		RequestParams params = new RequestParams();
		params.put("f_j_id", new TinyDB(ActivityProfileNewUser.this).getString("userid"));
		params.put("t_j_id", jid);

		WebClient.get("user/profile", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						super.onSuccess(statusCode, headers, response);

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						SLog.e("RESULT FRIEND LIST JO", response.toString());

						Gson gson = new Gson();

						try {
							// The "data" object is parsed into a User that replaces the field and
							// is rendered. If parsing throws, the error is only printed, and the
							// sticky user stays in place with the buttons left at their layout
							// labels.
							user = gson.fromJson(response.getJSONObject("data").toString(), User.class);
							loadUser(user);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Dismissed here and again in onFinish; the isShowing check there avoids
						// dismissing twice.
						pDialog.dismiss();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						super.onSuccess(statusCode, headers, responseString);
						SLog.e("RESULT FRIEND LIST", responseString);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						if (pDialog.isShowing())
							pDialog.dismiss();

						// The profile view is shown even when the request fails, so the screen
						// never stays blank.
						rootview.setVisibility(View.VISIBLE);

					}
				}, this);
	}

	/**
	 * Type selects the endpoint: 0 accept, 1 reject, 2 block, 3 unblock, 4 add. Types 0, 1 and 3
	 * send a friendship f_id. Type 4, and type 2 when is_new_block is set, send the current user's
	 * id plus the passed value as t_j_id, which is a jid in those cases.
	 */
	private void respondRequest(String f_id, int type) {
		pDialog = new ProgressDialog(ActivityProfileNewUser.this, "Loading...");
		pDialog.show();

		// 0>accept 1>reject 2>block 3>unblock 4>add
		String url = null;
		RequestParams params = new RequestParams();
		switch (type) {
		case 0:
			url = "user/accept";
			params.put("f_id", f_id);
			break;
		case 1:
			url = "user/reject";
			params.put("f_id", f_id);
			break;
		case 2:
			if (is_new_block) {
				url = "user/addblock";
				params.put("f_j_id", new TinyDB(ActivityProfileNewUser.this).getString("userid"));
				params.put("t_j_id", f_id);
			} else {
				url = "user/block";
				params.put("f_id", f_id);
			}

			break;
		case 3:
			params.put("f_id", f_id);
			url = "user/unblock";
			break;
		case 4:
			params.put("f_j_id", new TinyDB(ActivityProfileNewUser.this).getString("userid"));
			params.put("t_j_id", f_id);
			url = "user/add";
			break;
		}

		WebClient.post(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						super.onSuccess(statusCode, headers, response);

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						SLog.e("RESULT FRIEND LIST JO", response.toString());
						try {
							// A "success" status closes the profile. A "fail" status with data
							// ALREADY_SEND shows the already-friends message, and any other
							// response shows a generic error. A missing key makes getString throw,
							// and that exception is only printed.
							if (response.getString("status").equals("success")) {
								finish();
							} else {

								if (response.getString("status").equals("fail") && response.getString("data").equals("ALREADY_SEND")) {
									new SnackBar(
											ActivityProfileNewUser.this,
											"Error! You are already friend.")
											.show();
								} else{
									new SnackBar(ActivityProfileNewUser.this,
									"Oops, Problem . Please try later.").show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						super.onSuccess(statusCode, headers, responseString);
						SLog.e("RESULT FRIEND LIST", responseString);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						if (pDialog.isShowing())
							pDialog.dismiss();
					}
				}, this);
	}

	/**
	 * Posts user/request with myuserId as sender and jid as target. The "Loading" dialog pd is
	 * shown in onStart and dismissed in onFinish, which brackets the request.
	 */
	private void sendRequest(String jid) {
		RequestParams param = new RequestParams();
		param.put("f_j_id", myuserId);
		param.put("t_j_id", jid);

		WebClient.post("user/request", param,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (response.getString("status").equals("success")) {

								new SnackBar(
										ActivityProfileNewUser.this,
										"Resquest sent succesfully. check out going request.")
										.show();
							} else {
								new SnackBar(
										ActivityProfileNewUser.this,
										"Error! Please try later.").show();

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						super.onStart();
						pd.show();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						pd.dismiss();
					}
				}, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// The up arrow enabled in loadUser(User) closes this screen.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
