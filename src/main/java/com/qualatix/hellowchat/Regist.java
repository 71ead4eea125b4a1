/*
 * Registration screen that checks the form, creates an XMPP account on a background thread, then
 * records the user on the web backend. regist validates the input and calls sendRegisterRequest.
 * That method picks the account ID and, until a GCM ID has been stored, obtains one and saves it
 * in the "GCM" preferences. The integer result of the XMPP registration goes to the main-thread
 * handler. On success the handler saves the credentials in TinyDB and posts them to
 * /user/register, closing the screen once the success snackbar hides.
 */
package com.qualatix.hellowchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.widgets.ProgressDialog;
import com.gc.materialdesign.widgets.SnackBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.qualatix.hellowchat.config.Config;
import com.qualatix.hellowchat.util.AnimationHelper;
import com.qualatix.hellowchat.util.SLog;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.WebClient;
import com.qualatix.hellowchat.util.XmppTool;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.Random;

import org.apache.http.Header;
import org.jivesoftware.smack.SmackAndroid;
import org.json.JSONException;
import org.json.JSONObject;

public class Regist extends Activity {

	EditText username, password, re_password, email;
	ButtonRectangle register;
	ButtonFlat call_login;
	ImageView logo;
	TinyDB db;

	// Animation Assets
	private AnimationHelper loginAnim, logoAnim, regAnim;
	// Flag variable for getting app initialization
	boolean is_app_init;

	/**
	 * Form values and the chosen account ID. regist and the worker thread write them, and the
	 * handler reads them later.
	 */
	private String pwd, re_pwd, _email, j_id, name;
	private ProgressDialog pd;

	/**
	 * Keys in the "GCM" preferences file. The stored app version lets getRegistrationId discard an
	 * ID saved by a different build.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private String tag = "Regist";
	private GoogleCloudMessaging gcm;
	private String regId;
	SharedPreferences sp;
	SharedPreferences.Editor edit;

	/**
	 * Preference flag in the "GCM" file. Once true, later registrations skip the GCM step and use
	 * the "ican_" prefix.
	 */
	public static final String IS_REG = "is_registered";

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * even though the worker sends the code. The code comes from XmppTool.regist: 0 means no
	 * server response, 1 success, 2 an existing user, and anything else failure.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				SLog.i(tag, "server not responding");
				Toast.makeText(Regist.this, "server not responding",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				SLog.i(tag, "success");

				// Saved before the web call, so the XMPP account details are kept even if the web
				// request fails. "is_reg_web" stays false until the server confirms.
				db.putString("userid", j_id);
				db.putString("password", pwd);
				db.putString("email", _email);
				db.putString("name", name);
				// Empty when no GCM ID is stored for the current app version.
				db.putString("token", getRegistrationId(Regist.this));
				db.putBoolean("is_reg_web", false);
				db.putBoolean("is_try_register", true);

				RequestParams rp = new RequestParams();
				rp.put("email", _email);
				rp.put("password", pwd);
				rp.put("name", name);
				rp.put("token", getRegistrationId(Regist.this));
				// The backend receives the ID with Config.XMPP_DOMAIN appended, while TinyDB keeps
				// the bare ID.
				rp.put("j_id", j_id + Config.XMPP_DOMAIN);
				WebClient.post(WebClient.BASE_URL + "/user/register", rp,
						new JsonHttpResponseHandler() {

							@Override
							public void onStart() {

								// Created here, so onFinish depends on onStart having run first.
								pd = new ProgressDialog(Regist.this,
										"Registering you on server...");
								pd.show();
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									// Only a "success" status sets "is_reg_web" and closes the
									// screen; any other value leaves the screen as it is. A
									// missing status field throws JSONException and shows the
									// failure toast.
									if (response.getString("status").equals(
											"success")) {

										db.putBoolean("is_reg_web", true);
										SnackBar s = new SnackBar(Regist.this,
												"Registration Success!");
										s.show();
										s.setOnhideListener(new SnackBar.OnHideListener() {

											@Override
											public void onHide() {
												// Closes the screen only after the snackbar has
												// hidden, so the message stays visible first.
												finish();
											}
										});
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(Regist.this, "registration failed",
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFinish() {
								if (pd.isShowing())
									pd.dismiss();
							}
						});

				break;
			case 2:
				SLog.i(tag, "User already exists");
				Toast.makeText(Regist.this, "User already exists",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				SLog.i(tag, "registration failed");
				Toast.makeText(Regist.this, "registration failed",
						Toast.LENGTH_SHORT).show();

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		// Sets up Smack for Android before any XMPP call from this screen.
		SmackAndroid.init(this);
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		XmppTool.applyFont(this, findViewById(R.id.rootview),
				"Roboto-Regular");
		db = new TinyDB(this);
		username = (EditText) findViewById(R.id.userName);
		password = (EditText) findViewById(R.id.pwd);
		re_password = (EditText) findViewById(R.id.repwd);
		email = (EditText) findViewById(R.id.email);
		register = (ButtonRectangle) findViewById(R.id.register_now);
		call_login = (ButtonFlat) findViewById(R.id.call_login);
		logo = (ImageView) findViewById(R.id.logo);

		// Slides the login button, the logo and the register button in from the left, top and
		// bottom.
		loginAnim = new AnimationHelper(Regist.this, call_login,
				AnimationHelper.FROM_LEFT);
		logoAnim = new AnimationHelper(Regist.this, logo,
				AnimationHelper.FROM_TOP);
		regAnim = new AnimationHelper(Regist.this, register,
				AnimationHelper.FROM_BOTTOM);
		loginAnim.startAnimation();
		regAnim.startAnimation();
		logoAnim.startAnimation();

	}

	/**
	 * Click handler for the register button. It copies every field into the shared fields before
	 * validating, so the worker thread sees the values that were checked.
	 */
	public void regist(View v) {
		name = username.getText().toString();

		pwd = password.getText().toString();
		re_pwd = re_password.getText().toString();
		_email = email.getText().toString();

		// Checks run in order and only the first failure is flagged: email format, then matching
		// passwords, then a non-empty user name.
		if (email.getText().toString() != null)
			if (Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches())
				if (password.getText().toString()
						.equals(re_password.getText().toString()))
					if (username.getText().length() != 0) {
						sendRegisterRequest();
					} else
						username.setError("Userename name is not empty");
				else
					re_password.setError("Password doesn't match!");
			else
				
				email.setError("Enter valid email address!");
	}

	private void sendRegisterRequest() {

		// Runs off the main thread because XMPP and GCM registration block. UI work from here goes
		// through runOnUiThread or the handler.
		SApp.getInstance().execRunnable(new Runnable() {

			@Override
			public void run() {
				sp = getSharedPreferences("GCM", Context.MODE_PRIVATE);
				// Once a GCM ID has been stored, registration skips the network and Play Services
				// checks.
				is_app_init = sp.getBoolean(IS_REG, false);
				if (is_app_init) {

					// For example, name "bob" gives "ican_bob". Both branches put an underscore
					// before the name, which PresenceService strips when titling notifications.
					j_id = "ican_" + name;
					// Blocks until the server replies, and the result code is handed to the
					// handler unchanged.
					int result = XmppTool.getInstance().regist(j_id, pwd);
					SLog.i(tag, String.valueOf(result));
					handler.sendEmptyMessage(result);
				} else {

					if (isNetworkAvailable(getApplicationContext())) {
						// Check device for Play Services APK. If check
						// succeeds, proceed with GCM registration.
						int status = GooglePlayServicesUtil
								.isGooglePlayServicesAvailable(getBaseContext());
						if (status == ConnectionResult.SUCCESS) {
							if (checkPlayServices()) {

								gcm = GoogleCloudMessaging.getInstance(Regist.this);
								// Empty when nothing is stored or the stored ID belongs to another
								// app version, which leads to a fresh GCM registration.
								regId = getRegistrationId(getApplicationContext());
								if (regId.isEmpty()) {
									if (gcm == null) {
										gcm = GoogleCloudMessaging
												.getInstance(getApplicationContext());
									}
									try {
										// Blocks on the network. On IOException nothing is stored,
										// regId stays empty and IS_REG stays false, but account
										// creation still goes ahead.
										regId = gcm.register("YOUR_GCM_SENDER_ID");
										storeRegistrationId(Regist.this, regId);
										edit = sp.edit();
										edit.putBoolean(IS_REG, true);
										// commit writes synchronously, which is acceptable here
										// because this code runs on the worker thread.
										edit.commit();

									} catch (IOException e) {
										e.printStackTrace();
									}
								}

								// For example, "qzk_bob". The random prefix lets two users with
								// the same name get different IDs in most cases.
								j_id = generateRandom() + "_" + name;
								int result = XmppTool.getInstance().regist(j_id,
										pwd);
								SLog.i(tag, String.valueOf(result));
								handler.sendEmptyMessage(result);

							}
						} else {
							// Dialogs must be shown on the main thread, so the Play Services error
							// dialog is posted there with request code 10.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int requestCode = 10;
									Dialog dialog = GooglePlayServicesUtil
											.getErrorDialog(status, Regist.this,
													requestCode);
									dialog.show();
								}
							});
						}

					} else {
						// The no-connection alert is also built on the main thread. Its button
						// only dismisses it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder alert = new AlertDialog.Builder(Regist.this);
								alert.setCancelable(true);
								alert.setTitle("Oops!!!");
								alert.setNeutralButton("Okay!",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,
													int which) {

											}
										});
								alert.setMessage("You  are not connected to Internet right now! Please check your internet connection");
								alert.show();
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Uses no activity state, so it can be called with any Context.
	 */
	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null
		// otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	protected boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());
		// Recoverable errors show the Play Services dialog with PLAY_SERVICES_RESOLUTION_REQUEST,
		// while others are only logged. Both cases return false.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("GCM", "This device is not supported.");

			}
			return false;
		}
		return true;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// This versionCode is what storeRegistrationId records and getRegistrationId compares.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public String getRegistrationId(Context context) {
		final SharedPreferences prefs = getSharedPreferences("GCM", Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		Log.e("GCM", "Registration ID In DB" + registrationId);
		if (registrationId.isEmpty()) {
			Log.i("GCM", "Registration not found.");
			return "";
		}
		
		
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		// A missing stored version reads as Integer.MIN_VALUE. On any mismatch IS_REG is reset to
		// false, so the next registration goes through GCM again, and an empty string is returned.
		int currentVersion = getAppVersion(getApplicationContext());
		if (registeredVersion != currentVersion) {
			SharedPreferences.Editor ed = prefs
					.edit();
			ed.putBoolean(IS_REG, false);
			ed.commit();
			ed.clear();
			return "";
		}
		return registrationId;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getSharedPreferences(
				"GCM", Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		Log.i("GCM", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		// Stores the ID together with the current versionCode, so getRegistrationId can tell when
		// the app has been updated.
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();

	}

	/**
	 * Returns three letters, each drawn independently from a to z, so there are 26^3 = 17576
	 * possible prefixes, such as "qzk". A new Random is created on each call.
	 */
	public String generateRandom() {

		char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < 3; i++) {
			char c = chars[random.nextInt(chars.length)];
			sb.append(c);
		}
		return sb.toString();
	}

}
