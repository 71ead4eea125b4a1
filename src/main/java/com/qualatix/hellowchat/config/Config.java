package com.qualatix.hellowchat.config;

/**
 * 
 * Configuration class. All the configuration parameters goes here.
 * 
 */
public class Config {

	/** The host address of the XMPP server. For eg. "example.com" */
	public static final String XMPP_HOST = "chat.example";

	/** The @domain name of the XMPP server. For eg. "@example.com" */
	public static final String XMPP_DOMAIN = "@chat.example";

	/**
	 * The Admin panel host address where administrator hosted the admin panel.
	 * eg "http://www.example.com/admin"
	 */
	public static final String ADMIN_HOST = "http://www.admin-panel.example/panel";

	/** The Sender ID which is also called as Google Project Number */
	public static final String SENDER_ID = "YOUR_SENDER_ID";
}
