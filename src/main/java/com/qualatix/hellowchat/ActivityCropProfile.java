/*
 * On first creation, asks Android for any image through ACTION_GET_CONTENT. The answer arrives in
 * onActivityResult, which decodes the picture, keeps its largest centred square, scales that to
 * 256 by 256, shows it in the preview and writes it as a PNG to the cache directory. upload then
 * posts the file with the JID from the stored "User" JSON. On a "success" reply the returned
 * avatar URL replaces the old one in that JSON and the screen closes; any other reply or failure
 * keeps it open with a SnackBar. The progress dialog spans the whole request.
 */
package com.qualatix.hellowchat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.gc.materialdesign.widgets.ProgressDialog;
import com.gc.materialdesign.widgets.SnackBar;
import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.SLog;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.WebClient;
import com.qualatix.hellowchat.util.XmppTool;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick a picture, crops it to a centred square, uploads it as the avatar and stores
 * the new avatar URL in the saved "User" before closing.
 */
public class ActivityCropProfile extends ActionBarActivity {

	private static final int PICK_IMAGE = 1;
	private static final int AVATAR_SIZE = 256;

	private ImageView preview;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_profile);
		preview = (ImageView) findViewById(R.id.crop_preview);
		pd = new ProgressDialog(this, "Uploading...");
		// Only on a fresh start: after the activity is recreated the picker has already been
		// launched, and launching it again would open a second picker.
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, another request code or a missing result closes the screen, since
		// there is nothing to crop.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) {
			finish();
			return;
		}
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			Bitmap picked = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream returns null for data it cannot decode; the screen then stays open on
			// an empty preview.
			if (picked == null) {
				new SnackBar(this, "That file is not a picture.").show();
				return;
			}
			// Example: an 800x600 picture gives side 600 and offsets (100, 0), so the middle
			// 600x600 is kept before it is scaled to AVATAR_SIZE.
			int side = Math.min(picked.getWidth(), picked.getHeight());
			Bitmap square = Bitmap.createBitmap(picked, (picked.getWidth() - side) / 2,
					(picked.getHeight() - side) / 2, side, side);
			Bitmap avatar = Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
			preview.setImageBitmap(avatar);
			// The file name is fixed, so each crop overwrites the previous file.
			File file = new File(getCacheDir(), "avatar.png");
			FileOutputStream out = new FileOutputStream(file);
			avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			upload(file);
		} catch (IOException e) {
			SLog.e("CROP", e.toString());
			new SnackBar(this, "Could not read that picture.").show();
		}
	}

	private void upload(File file) throws IOException {
		final TinyDB tdb = new TinyDB(this);
		final User user = XmppTool.parseUserObject(tdb.getString("User"));
		RequestParams params = new RequestParams();
		params.put("j_id", user.getJid());
		params.put("avatar", file);
		WebClient.post("user/avatar", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				pd.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// The local avatar changes only when the server reports success; "data"
					// carries the new URL that is written back into the stored user.
					if (response.getString("status").equals("success")) {
						user.setAvatar(response.getString("data"));
						tdb.putString("User", XmppTool.unparseUserObject(user));
						finish();
					} else {
						new SnackBar(ActivityCropProfile.this, "Upload failed, please try later.").show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				new SnackBar(ActivityCropProfile.this, "Upload failed, please try later.").show();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				pd.dismiss();
			}
		}, this);
	}
}
