/*
 * Event holding the User whose conversation is opening; posted sticky so the chat screen can read
 * it later.
 */
package com.qualatix.hellowchat.events;

import com.qualatix.hellowchat.model.User;

public class ChatStarted {

	User user;
	
	public ChatStarted(User user) {
		super();
		this.user = user;
	}

	
	public ChatStarted() {
		super();
	}


	public User getUser() {
		return user;
	}


	public void setUser(User user) {
		this.user = user;
	}

}
