/*
 * A plain data holder. Gson fills it from server JSON whose keys match these snake_case names, and
 * XmppTool turns it back into JSON to keep the signed-in user in TinyDB. Only some fields have
 * setters: the relationship flags, name aside, are read-only strings, and unread and last_seen are
 * kept as text rather than numbers.
 */
package com.qualatix.hellowchat.model;

/**
 * A user as the server's JSON carries it (read by Gson), also used for rows of the local
 * friends and chats tables. The relationship flags hold the strings "true" or "false".
 */
public class User {

	/**
	 * id has a setter but no getter, so it is only read when the object is serialized.
	 */
	private long id;
	private String name;
	private String email;
	private String avatar;
	private String jid;
	private String user_status;
	private String last_seen;
	private String last_msg;
	private String unread;
	/**
	 * This is a primitive, so a missing or null f_id in the JSON leaves it at 0.
	 */
	private int f_id;
	private String is_friend;
	private String is_friend_in;
	private String is_friend_out;
	private String is_block;

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getUser_status() {
		return user_status;
	}

	public void setUser_status(String user_status) {
		this.user_status = user_status;
	}

	public String getLast_seen() {
		return last_seen;
	}

	public void setLast_seen(String last_seen) {
		this.last_seen = last_seen;
	}

	public String getLast_msg() {
		return last_msg;
	}

	public void setLast_msg(String last_msg) {
		this.last_msg = last_msg;
	}

	public String getUnread() {
		return unread;
	}

	public void setUnread(String unread) {
		this.unread = unread;
	}

	public int getF_id() {
		return f_id;
	}

	public void setF_id(int f_id) {
		this.f_id = f_id;
	}

	public String getIs_friend() {
		return is_friend;
	}

	public String getIs_friend_in() {
		return is_friend_in;
	}

	public String getIs_friend_out() {
		return is_friend_out;
	}

	public String getIs_block() {
		return is_block;
	}
}
