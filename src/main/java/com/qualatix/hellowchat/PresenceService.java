/*
 * Listens on the shared XMPP connection for incoming chat messages and routes each one. onCreate
 * fetches the connection on the app executor, builds the filter and listener, then registers them,
 * and onDestroy unregisters the listener. For each non-empty chat message the listener may raise a
 * notification. It then posts a MessageReceived event when the sender matches the conversation
 * saved under "CHAT_ID"; otherwise it stores the message in SQLite. Every chat message with a
 * non-null body also triggers a ChatUpdate event.
 */
package com.qualatix.hellowchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.qualatix.hellowchat.db.MySQLiteHelper;
import com.qualatix.hellowchat.events.ChatUpdate;
import com.qualatix.hellowchat.events.MessageReceived;
import com.qualatix.hellowchat.util.SLog;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.XmppTool;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class PresenceService extends Service {
	XMPPConnection con;
	private AndFilter filter;
	private PacketListener listener;
	private String userid, myUserId;
	/**
	 * Never assigned, so it stays 0. Every notification uses the same ID and replaces the previous
	 * one, and removeNotification cancels that same entry.
	 */
	private int FM_NOTIFICATION_ID;

	@Override
	public void onCreate() {
		super.onCreate();
		SApp.getInstance().execRunnable(new Runnable() {
			@Override
			public void run() {
				// Connection setup runs off the main thread. con stays null until this task runs.
				con = XmppTool.getInstance().getCon();
				// Must run before addPacketListener, since it creates the listener and filter that
				// are registered next.
				initListeners();
				con.addPacketListener(listener, filter);
			}

		});

	}

	private void initListeners() {
		final MySQLiteHelper db = new MySQLiteHelper(this);
		final TinyDB tdb = new TinyDB(this);
		// Read once when the listener is built and passed alongside the sender's bare address into
		// every stored message.
		myUserId = tdb.getString("userid");
		// Matches every packet type; the listener itself narrows this to chat messages.
		filter = new AndFilter(new PacketTypeFilter(Packet.class));
		listener = new PacketListener() {
			private String tag = "Service";

			@Override
			public void processPacket(Packet packet) {
				Message msg;
				if (packet instanceof Message) {
					msg = (Message) packet;

					if (msg.getBody() != null
							&& msg.getType().equals(
									Message.Type.chat)) {
						if (msg.getBody().length() != 0) {
							SLog.e("MSG", msg.toXML());
							// Notifications are on unless "settings_noty" has been saved as false.
							if (tdb.getBoolean("settings_noty", true)) {
								// The title is the sender's local part after the first underscore.
								// For "abc_bob@host/res", pos is 3, substring(4) gives
								// "bob@host/res" and parseName yields "bob". With no underscore
								// pos is -1, so substring(0) keeps the whole address, and
								// "bob@host" yields "bob".
								int pos = msg.getFrom().indexOf("_");
								if (pos != -1) {
									addNotification(StringUtils.parseName(msg
											.getFrom().substring(
													pos + "_".length())), msg
											.getBody());
								} else {
									addNotification(StringUtils.parseName(msg
											.getFrom().substring(
													pos + "_".length())), msg
											.getBody());
								}

								SLog.e("User Msg", StringUtils.parseName(msg
										.getFrom().substring(
												pos + "_".length())));

							}
							// Read on every message, so it follows whichever conversation was last
							// saved. The value "-1" is handled as no conversation being open.
							userid = tdb.getString("CHAT_ID");

							if (!"-1".equals(userid)) {
								// Messages from the saved conversation go to it through the event
								// bus instead of the database. Messages from anyone else are saved
								// with the current time in milliseconds as their timestamp, and
								// with no conversation open every message is saved the same way.
								if (msg.getBody() != null
										&& StringUtils.parseBareAddress(
												msg.getFrom()).equals(
												userid)) {
									Log.e("SERVICE MSG",
											"===================   IN CHAT  ===============");

									EventBus.getDefault().post(
											new MessageReceived(msg));
								} else {
									com.qualatix.hellowchat.model.Message msgo = new com.qualatix.hellowchat.model.Message(
											StringUtils.parseBareAddress(msg
													.getFrom()), myUserId, ""
													+ System.currentTimeMillis(), "1",
													msg.getType()
															.toString(),
													msg.getBody(), false);
									Log.e("SERVICE MSG",
											"===================   OTHER MSG WINDOW  ===============");
									db.addMessage(msgo);
								}
							} else {
								com.qualatix.hellowchat.model.Message msgo;

								Log.d("SERVEICE", "=================== "
										+ msg.toXML() + "=============");
								msgo = new com.qualatix.hellowchat.model.Message(
										StringUtils.parseBareAddress(msg
												.getFrom()), myUserId, ""
												+ System.currentTimeMillis(),
												"1",
												msg.getType().toString(),
												msg.getBody(), false);
								Log.e("SERVICE MSG",
										"===================   MAIN PAGE  ===============");
								db.addMessage(msgo);
							}

						}
						// Posted for every chat message with a non-null body, including empty ones
						// that skipped the steps above.
						EventBus.getDefault().post(new ChatUpdate());
					}
				}
			}
		};

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// con is null if the executor task has not run yet.
		if (con != null)
			con.removePacketListener(listener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder wrapping this service.
		return new LocalBinder(this);
	}

	private void addNotification(String title, String text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_launcher_notification)
				.setContentTitle(title).setContentText(text);

		// Tapping the notification opens the dashboard. With request code 0 and
		// FLAG_UPDATE_CURRENT, the same pending intent is reused and updated for every
		// notification.
		Intent notificationIntent = new Intent(this, DashbordActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(contentIntent);

		// DEFAULT_ALL turns on the default sound, vibration and lights.
		builder.setDefaults(Notification.DEFAULT_ALL);
		// Add as notification
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(FM_NOTIFICATION_ID, builder.build());
	}

	public void removeNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(FM_NOTIFICATION_ID);
	}
}
