/*
 * Event reporting whether the XMPP connection is up; only true triggers chat setup.
 */
package com.qualatix.hellowchat.events;

public class ServerConnected {

	public final boolean isConnected;
	
	public ServerConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
}
