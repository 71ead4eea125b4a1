/*
 * Main screen after login: a navigation drawer whose header shows the signed-in user and whose
 * sections host the app's fragments. init reads the user JSON that Login saved under "User" and
 * configures the shared ImageLoader. Then, on a background task, it logs in to the XMPP server
 * with the stored userid and password. A successful login binds PresenceService through
 * mConnection and posts ServerConnected on the EventBus, while a refused login shows a toast.
 * onResume reloads the saved user to refresh the header photo, and onDestroy unbinds the service
 * only if it connected.
 */
package com.qualatix.hellowchat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.qualatix.hellowchat.events.ServerConnected;
import com.qualatix.hellowchat.fragments.AboutViewFragment;
import com.qualatix.hellowchat.fragments.ChatListFragment;
import com.qualatix.hellowchat.fragments.FriendsListFragment;
import com.qualatix.hellowchat.fragments.ProfileViewFragment;
import com.qualatix.hellowchat.fragments.SettingsFragment;
import com.qualatix.hellowchat.fragments.incomingFriendsListFragment;
import com.qualatix.hellowchat.fragments.outgoingFriendsListFragment;
import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.XmppTool;
import com.qualatix.hellowchat.views.CircularImageView;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialAccount;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialAccountListener;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;

public class DashbordActivity extends MaterialNavigationDrawer<Fragment>
		implements PacketListener, ChatStateListener, MaterialAccountListener {

	/**
	 * Set only by the mConnection callbacks. It becomes true once the service has connected and is
	 * checked by doUnbindService.
	 */
	protected boolean mBounded;
	protected PresenceService mService;
	private TinyDB tdb;
	private User user;

	/**
	 * The binder is cast to LocalBinder, so PresenceService must hand out that binder type.
	 * mService is usable only between the two callbacks.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = (PresenceService) ((LocalBinder) service).getService();
			mBounded = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			mBounded = false;
		}
	};

	@Override
	public void init(Bundle savedInstanceState) {

		// Initializes Smack for Android before the background task further down opens the XMPP
		// connection.
		SmackAndroid.init(DashbordActivity.this);
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new FadeInBitmapDisplayer(500)).build();

		// Configures the ImageLoader singleton, which must happen before any loadImage or
		// displayImage call, including those in ActivityProfileView. The memory cache is a 2 MB
		// LRU, the disk cache is 50 MB capped at 100 files, and images fade in over 500 ms.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
				.diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.defaultDisplayImageOptions(defaultOptions).build();

		ImageLoader.getInstance().init(config);
		this.setHomeAsUpIndicator(R.drawable.ic_keyboard_backspace);
		this.tdb = new TinyDB(DashbordActivity.this);
		this.user = XmppTool.parseUserObject(tdb.getString("User"));
		this.setDrawerHeaderImage(R.drawable.cover);
		// The bitmap loads asynchronously, and only a completed load replaces the account photo. A
		// failed load leaves the header as it was.
		ImageLoader.getInstance().loadImage(user.getAvatar(),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						DashbordActivity.this
								.setFirstAccountPhoto(new BitmapDrawable(
										getResources(), CircularImageView
												.getRoundedBitmap(loadedImage,
														150)));
					}
				});
		this.setUsername(user.getName());
		this.setUsernameTextColor(Color.parseColor("#FFFFFF"));
		this.setUserEmail(user.getEmail());
		this.setUserEmailTextColor(Color.parseColor("#FFFFFF"));
		this.disableLearningPattern();

		// Sections appear in the order added. About goes to the bottom area, while Logout is added
		// after it with addSection and so joins the main list.
		addSection(newSection("Chats", R.drawable.ic_message,
				new ChatListFragment()));
		addSection(newSection("Friends", R.drawable.ic_account_multiple,
				new FriendsListFragment()));
		addSection(newSection("Incoming Request", R.drawable.ic_account_in,
				new incomingFriendsListFragment()));
		addSection(newSection("Outgoing Request", R.drawable.ic_account_out,
				new outgoingFriendsListFragment()));
		addSection(newSection("Profile", R.drawable.ic_account_circle,
				new ProfileViewFragment()));
		addSection(newSection("Settings", R.drawable.ic_settings,
				new SettingsFragment()));
		addBottomSection(newSection("About", R.drawable.ic_information,
				new AboutViewFragment()));

		addSection(newSection("Logout", R.drawable.ic_logout,
				new MaterialSectionListener() {

					@Override
					public void onClick(MaterialSection section) {
						// Resets three session flags. With is_try_register false, Login skips its
						// pending web-registration post. The stored user, userid and password
						// strings are not removed.
						tdb.putBoolean("is_logged", false);
						tdb.putBoolean("is_reg_web", false);
						tdb.putBoolean("is_try_register", false);
						finish();
					}
				}));

		setAccountListener(this);
		// Connecting and logging in make network calls, so they run on a task handed to SApp
		// instead of the UI thread. UI work from inside it goes through runOnUiThread.
		SApp.getInstance().execRunnable(new Runnable() {
			public void run() {
				TinyDB db = new TinyDB(DashbordActivity.this);
				Log.e("USERNAME", db.getString("userid"));
				try {
					XmppTool.getInstance().getCon();
					// parseName keeps the part of the stored JID before '@', so "user1@host" gives
					// "user1".
					boolean result = XmppTool.getInstance().login(
							StringUtils.parseName(db
									.getString("userid")),
							db.getString("password"));

					if (result) {
						// The service is bound only after a successful login, and this call
						// happens off the UI thread.
						doBindService();
						EventBus.getDefault().post(new ServerConnected(true));
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(DashbordActivity.this,
										"Failed to login", Toast.LENGTH_LONG)
										.show();

							}
						});
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					Log.d("XMPP SERVER", "NOT YET CONNETED");
				}
			}
		});

	}

	@Override
	public void processMessage(Chat chat, Message message) {

	}

	@Override
	public void stateChanged(Chat chat, ChatState state) {

	}

	@Override
	public void processPacket(Packet packet) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		this.setHomeAsUpIndicator(R.drawable.ic_keyboard_backspace);
	}

	@Override
	public void onHomeAsUpSelected() {
	}

	/**
	 * BIND_AUTO_CREATE creates PresenceService if needed. mConnection then sets mService and
	 * mBounded.
	 */
	void doBindService() {
		bindService(new Intent(DashbordActivity.this, PresenceService.class),
				mConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}

	void doUnbindService() {
		// Skips unbinding when the service never connected, for example after a failed XMPP login.
		if (mBounded) {
			unbindService(mConnection);
		}
	}

	/**
	 * Tapping the drawer account opens a new ProfileViewFragment titled Profile.
	 */
	@Override
	public void onAccountOpening(MaterialAccount account) {
		setFragment(new ProfileViewFragment(), "Profile");

	}

	@Override
	public void onChangeAccount(MaterialAccount arg0) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The avatar may have changed since init (ActivityCropProfile stores the new one).
		user = XmppTool.parseUserObject(tdb.getString("User"));

		ImageLoader.getInstance().loadImage(user.getAvatar(),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						DashbordActivity.this
								.setFirstAccountPhoto(new BitmapDrawable(
										getResources(), CircularImageView
												.getRoundedBitmap(loadedImage,
														150)));
					}
				});

	}
}
