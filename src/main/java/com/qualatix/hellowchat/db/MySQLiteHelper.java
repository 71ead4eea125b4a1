/*
 * Keeps the app's local SQLite store of friends, chat messages and one summary row per
 * conversation partner. addUsers replaces the friend list. addMessage writes each message to the
 * chat table and then calls addLastMsg, which updates or inserts the summary row for the other
 * party's JID with the latest text, time and an unread count. resetCount sets that count back to
 * zero. fetchAllChatUsers joins the summary rows to friends by JID for a conversation list, and
 * getChatHistory returns the messages exchanged between two JIDs. Each data method opens the
 * writable database into the shared db field and closes it before returning.
 */
package com.qualatix.hellowchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.qualatix.hellowchat.model.Message;
import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.SLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * SQLiteHelper for HelloW! Database The database stores user , messages now!
 * 
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	/**
	 * friends holds the contact list, chat holds every message, and chats holds one summary row
	 * per conversation partner.
	 */
	public static final String TABLE_FRIENDS = "friends";
	public static final String TABLE_CHAT = "chat";
	public static final String TABLE_CHAT_LIST = "chats";

	/** Common column names */
	public static final String COLUMN_USER_ID = "_id";
	public static final String COLUMN_CHAT_ID = "chat_id";
	public static final String COLUMN_EXTRA = "msg_extra";

	/** User table Columns */
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_AVATAR = "avatar";
	public static final String COLUMN_JID = "jid";
	public static final String COLUMN_LAST = "last_Seen";
	public static final String COLUMN_TOKEN = "token";
	/**
	 * Unread is stored as text, but SQLite still evaluates unread+1 as a number, so '1' becomes 2.
	 */
	public static final String COLUMN_UNREAD = "unread";
	public static final String COLUMN_EXTRA1 = "extra1";
	public static final String COLUMN_EXTRA2 = "extra2";
	public static final String COLUMN_LAST_MSG = "last_msg";

	public static final String COLUMN_FROM = "from_jid";
	public static final String COLUMN_TO = "to_jid";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_MSG_TYPE = "msg_type";
	public static final String COLUMN_MSG = "msg";

	private static final String DATABASE_NAME = "users.db";
	/**
	 * Raising this number makes onUpgrade drop all three tables and create them again empty.
	 */
	private static final int DATABASE_VERSION = 3;

	// Database creation sql statement
	private static final String DATABASE_CREATE_USER = "create table "
			+ TABLE_FRIENDS + "("
			+ COLUMN_USER_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_NAME
			+ " text not null, "
			+ COLUMN_AVATAR
			+ " text,"
			+ COLUMN_JID
			+ " text,"
			+ COLUMN_LAST
			+ " text,"
			+ COLUMN_TOKEN
			+ " text,"
			+ COLUMN_UNREAD
			+ " text,"
			+ COLUMN_EXTRA1
			+ " text,"
			+ COLUMN_EXTRA2 + " text," + COLUMN_LAST_MSG + " text);";

	/**
	 * The column order is chat_id, from_jid, to_jid, status, time, msg_type, msg, msg_extra;
	 * getChatHistory reads cursor columns by position, so reordering them changes what it reads.
	 */
	private static final String DATABASE_CREATE_CHAT = "create table "
			+ TABLE_CHAT + "(" + COLUMN_CHAT_ID
			+ " integer primary key autoincrement, " + COLUMN_FROM
			+ " text not null, " + COLUMN_TO + " text ," + COLUMN_STATUS
			+ " text," + COLUMN_TIME + " text," + COLUMN_MSG_TYPE + " text,"
			+ COLUMN_MSG + " text," + COLUMN_EXTRA + " text);";

	/**
	 * Same columns as friends, but name may be null, because addLastMsg inserts rows holding only
	 * last_msg, last_Seen, unread and jid.
	 */
	private static final String DATABASE_CREATE_CHAT_LIST = "create table "
			+ TABLE_CHAT_LIST + "(" + COLUMN_USER_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " text, " + COLUMN_AVATAR
			+ " text,"
			+ COLUMN_JID
			+ " text,"
			+ COLUMN_LAST
			+ " text,"
			+ COLUMN_TOKEN
			+ " text,"
			+ COLUMN_UNREAD
			+ " text,"
			+ COLUMN_EXTRA1
			+ " text,"
			+ COLUMN_EXTRA2
			+ " text,"
			+ COLUMN_LAST_MSG
			+ " text);";
	/**
	 * Reassigned at the start of each data method and closed at its end.
	 */
	SQLiteDatabase db;
	Context context = null;

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE_USER);
		database.execSQL(DATABASE_CREATE_CHAT);
		database.execSQL(DATABASE_CREATE_CHAT_LIST);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Every stored friend, message and summary row is lost on any version change.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_LIST);

		onCreate(db);
	}

	/*
	 * CRUD operations Add users to local sqlite database
	 */
	public void addUsers(List<User> users) {
		// Recreates the friends table, so it holds only the given users afterwards, with fresh _id
		// values.
		db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
		db.execSQL(DATABASE_CREATE_USER);
		try {
			ContentValues cv = new ContentValues();
			for (int i = 0; i < users.size(); i++) {
				// Also changes the passed User objects: last seen becomes the current time in
				// milliseconds, and last message becomes a fixed greeting.
				users.get(i).setLast_seen("" + System.currentTimeMillis());
				users.get(i).setLast_msg("Hi there ,i am using HelloW! now.");
				cv.put(COLUMN_NAME, users.get(i).getName());
				cv.put(COLUMN_AVATAR, users.get(i).getAvatar());
				cv.put(COLUMN_JID, users.get(i).getJid());
				cv.put(COLUMN_LAST, users.get(i).getLast_seen());
				cv.put(COLUMN_LAST_MSG, users.get(i).getLast_msg());
				// User status is stored in extra1, which fetchAllUsers reads back as column 7.
				cv.put(COLUMN_EXTRA1, users.get(i).getUser_status());
				db.insert(TABLE_FRIENDS, null, cv);
				// The same ContentValues is reused for every row and emptied after each insert.
				cv.clear();
			}

		} catch (Exception e) {
			// A failure partway through is only printed; rows inserted before it stay, and the
			// database is still closed below.
			e.printStackTrace();

		}
		db.close();
	}

	public void addUsers(User user) {
		db = this.getWritableDatabase();
		// Same steps as the list version, so afterwards the friends table holds only this one
		// user.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
		db.execSQL(DATABASE_CREATE_USER);
		try {
			ContentValues cv = new ContentValues();
			user.setLast_seen("" + System.currentTimeMillis());
			user.setLast_msg("Hi there ,i am using HelloW! now.");
			cv.put(COLUMN_NAME, user.getName());
			cv.put(COLUMN_AVATAR, user.getAvatar());
			cv.put(COLUMN_JID, user.getJid());
			cv.put(COLUMN_LAST, user.getLast_seen());
			cv.put(COLUMN_LAST_MSG, user.getLast_msg());
			cv.put(COLUMN_EXTRA1, user.getUser_status());
			db.insert(TABLE_FRIENDS, null, cv);
		} catch (Exception e) {
			e.printStackTrace();

		}
		db.close();
	}

	/*
	 * Fetch all the users that have a chat entry
	 */
	public List<User> fetchAllChatUsers() {
		db = this.getWritableDatabase();

		ArrayList<User> ret = new ArrayList<User>();
		try {

			// Only summary rows whose jid also has a friends row appear. Cursor columns are 0 _id,
			// 1 cname, 2 avatar, 3 jid, 4 last_Seen, 5 unread and 6 last_msg, and the name comes
			// from friends because addLastMsg inserts summary rows without one.
			Cursor c = db
					.rawQuery(
							"SELECT tc._id, tf.name as cname, tf.avatar, tc.jid, tc.last_Seen, tc.unread, tc.last_msg FROM chats as tc JOIN friends as tf ON tc.jid=tf.jid",
							null);

			int numRows = c.getCount();
			SLog.e("ROWS COUNT DB USERS", numRows + "");

			// With zero rows the loop below runs zero times and an empty list is returned.
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				User row = new User();
				row.setId(c.getLong(0));
				row.setName(c.getString(c.getColumnIndex("cname")));
				row.setJid(c.getString(3));
				row.setAvatar(c.getString(2));
				row.setLast_seen(c.getString(4));
				row.setLast_msg(c.getString(6));

				row.setUnread(c.getString(5));
				ret.add(row);
				c.moveToNext();

			}
			c.close();

		} catch (SQLException e) {
			Log.e("Exception on query", e.toString());

		}
		db.close();
		return ret;
	}

	public List<User> fetchAllUsers() {
		db = this.getWritableDatabase();

		ArrayList<User> ret = new ArrayList<User>();
		try {
			// The projection order sets the indexes read below, from 0 for _id up to 7 for extra1,
			// which is read as the user status.
			Cursor c = db.query(TABLE_FRIENDS, new String[] { COLUMN_USER_ID,
					COLUMN_NAME, COLUMN_JID, COLUMN_AVATAR, COLUMN_LAST,
					COLUMN_LAST_MSG, COLUMN_UNREAD, COLUMN_EXTRA1 }, null,
					null, null, null, null);

			int numRows = c.getCount();
			SLog.e("ROWS COUNT DB USERS", numRows + "");

			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				User row = new User();
				row.setId(c.getLong(0));
				row.setName(c.getString(1));
				row.setJid(c.getString(2));
				row.setAvatar(c.getString(3));
				row.setLast_seen(c.getString(4));
				row.setLast_msg(c.getString(5));
				row.setUnread(c.getString(6));
				row.setUser_status(c.getString(7));
				ret.add(row);
				c.moveToNext();

			}
			c.close();

		} catch (SQLException e) {
			Log.e("Exception on query", e.toString());

		}
		db.close();
		return ret;
	}

	/**
	 * Returns the new chat_id, or -1 when the insert fails; addLastMsg runs either way.
	 */
	public long addMessage(Message msg) {
		db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FROM, msg.getFrom());
		cv.put(COLUMN_TO, msg.getTo());
		cv.put(COLUMN_TIME, msg.getTime());
		cv.put(COLUMN_MSG, msg.getMessage());
		cv.put(COLUMN_MSG_TYPE, msg.getType());
		cv.put(COLUMN_EXTRA, msg.getExtra());

		long r = db.insert(TABLE_CHAT, null, cv);
		addLastMsg(msg);
		db.close();
		return r;
	}

	public List<Message> getChatHistory(String userid, String uid) {
		List<Message> history = new ArrayList<Message>();

		db = this.getWritableDatabase();

		// The IN lists on both columns match messages in both directions between the two JIDs, and
		// also messages either JID sent to itself; with no ORDER BY, the order is whatever SQLite
		// returns.
		String sql = "SELECT * FROM chat WHERE from_jid IN (?,?) AND to_jid IN (?,?);";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(uid),
				String.valueOf(userid), String.valueOf(uid),
				String.valueOf(userid) });
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			Message msg = new Message(c.getLong(0), c.getString(1),
					c.getString(2), c.getString(4), c.getString(5),
					c.getString(7), c.getString(6));
			// uid is the local user's JID, so messages sent from it are marked as own.
			if (msg.getFrom().equals(uid)) {
				msg.setMine(true);
			}
			history.add(msg);
			c.moveToNext();
		}
		c.close();
		db.close();
		return history;
	}

	/**
	 * The summary row is keyed by the other party: msg.getTo() for own messages and msg.getFrom()
	 * for received ones. For example, the first message from B inserts unread '1', the next one
	 * from B raises it to 2, and an own reply to B changes only the text and time, so it stays 2
	 * until resetCount.
	 */
	public void addLastMsg(Message msg) {
		db = this.getWritableDatabase();
		if (msg.isMine()) {
			Cursor c = db.query(TABLE_CHAT_LIST, new String[] { COLUMN_JID,
					COLUMN_AVATAR, COLUMN_NAME }, COLUMN_JID + "=?",
					new String[] { String.valueOf(msg.getTo()) }, null, null,
					null);
			// An existing row is updated; otherwise a new row is inserted with unread at '0', as
			// own messages are not unread.
			int rows = c.getCount();
			c.close();
			// An update touches every summary row that has this jid.
			if (rows >= 1) {
				String sql = "UPDATE " + TABLE_CHAT_LIST + " SET "
						+ COLUMN_LAST_MSG + " = ?, "
						+ COLUMN_LAST + " = ? WHERE " + COLUMN_JID
						+ " = ?;";
				db.execSQL(sql, new Object[] {
						String.valueOf(msg.getMessage()),
						String.valueOf(msg.getTime()),
						String.valueOf(msg.getTo()) });
			} else {
				db.execSQL("INSERT INTO " + TABLE_CHAT_LIST + " ("
						+ COLUMN_LAST_MSG + "," + COLUMN_LAST + ","
						+ COLUMN_UNREAD + "," + COLUMN_JID
						+ ") VALUES\t(?,?,'0',?);", new Object[] {
						String.valueOf(msg.getMessage()),
						String.valueOf(msg.getTime()),
						String.valueOf(msg.getTo()) });
			}
		} else {
			// A received message updates the sender's row and raises its unread count.
			Cursor c = db.query(TABLE_CHAT_LIST, new String[] { COLUMN_JID,
					COLUMN_AVATAR, COLUMN_NAME }, COLUMN_JID + "=?",
					new String[] { String.valueOf(msg.getFrom()) }, null,
					null, null);
			int rows = c.getCount();
			c.close();
			if (rows >= 1) {
				String sql = "UPDATE " + TABLE_CHAT_LIST + " SET "
						+ COLUMN_LAST_MSG + " = ?, "
						+ COLUMN_LAST + " = ? , "
						+ COLUMN_AVATAR + " = ? , "
						+ COLUMN_NAME + " = ? , "
						+ COLUMN_UNREAD + " = unread+1 WHERE " + COLUMN_JID
						+ " = ?;";
				db.execSQL(sql, new Object[] {
						String.valueOf(msg.getMessage()),
						String.valueOf(msg.getTime()),
						String.valueOf(msg.getTime()),
						String.valueOf(msg.getTime()),
						String.valueOf(msg.getFrom()) });
			} else {
				db.execSQL("INSERT INTO " + TABLE_CHAT_LIST + " ("
						+ COLUMN_LAST_MSG + "," + COLUMN_LAST + ","
						+ COLUMN_UNREAD + "," + COLUMN_JID
						+ ") VALUES\t(?,?,'1',?);", new Object[] {
						String.valueOf(msg.getMessage()),
						String.valueOf(msg.getTime()),
						String.valueOf(msg.getFrom()) });
			}
		}
		db.close();
	}

	/**
	 * Sets unread to 0 on the summary rows for this jid; if none exist, nothing changes.
	 */
	public void resetCount(String jid) {

		db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_UNREAD, 0);
		db.update(TABLE_CHAT_LIST, cv, COLUMN_JID + " = ?",
				new String[] { jid });
		db.close();
	}
}
