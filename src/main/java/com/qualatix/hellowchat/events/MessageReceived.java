/*
 * Event carrying an XMPP chat message received for the conversation that is open.
 */
package com.qualatix.hellowchat.events;

import org.jivesoftware.smack.packet.Message;

public class MessageReceived {

	private final Message msg;

	public MessageReceived(Message msg) {
		this.msg = msg;
	}

	public Message getMsg() {
		return msg;
	}
}
