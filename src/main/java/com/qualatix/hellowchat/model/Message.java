package com.qualatix.hellowchat.model;

/**
 * One chat message as stored in the chat table: sender and recipient bare JIDs, time in epoch
 * milliseconds as text, status, message type, body and extra; mine marks the user's own messages.
 */
public class Message {

	private long id;
	private String from;
	private String to;
	private String time;
	private String status;
	private String type;
	private String message;
	private String extra;
	private boolean mine;
	private boolean statusMessage;

	/** A message made in the app, sent or received. */
	public Message(String from, String to, String time, String status, String type,
			String message, boolean mine) {
		this.from = from;
		this.to = to;
		this.time = time;
		this.status = status;
		this.type = type;
		this.message = message;
		this.mine = mine;
	}

	/** A message read back from the chat table. */
	public Message(long id, String from, String to, String time, String type, String extra,
			String message) {
		this.id = id;
		this.from = from;
		this.to = to;
		this.time = time;
		this.type = type;
		this.extra = extra;
		this.message = message;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getTime() {
		return time;
	}

	public String getMessage() {
		return message;
	}

	public String getType() {
		return type;
	}

	public String getExtra() {
		return extra;
	}

	public boolean isMine() {
		return mine;
	}

	public void setMine(boolean mine) {
		this.mine = mine;
	}

	public boolean isStatusMessage() {
		return statusMessage;
	}
}
