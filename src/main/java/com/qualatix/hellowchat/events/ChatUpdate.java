/*
 * Payload-free event; receiving it makes the chat list reload from the database.
 */
package com.qualatix.hellowchat.events;

public class ChatUpdate {

    public ChatUpdate() {
        super();
    }

}
