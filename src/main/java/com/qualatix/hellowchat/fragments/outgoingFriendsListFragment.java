package com.qualatix.hellowchat.fragments;

import com.qualatix.hellowchat.ActivityProfileNewUser;

/**
 * Lists the friend requests the current user sent; a row opens that user's profile, where the
 * request can be cancelled.
 */
public class outgoingFriendsListFragment extends incomingFriendsListFragment {

    @Override
    protected String listPath() {
        return "user/outgoing";
    }

    @Override
    protected Class<?> profileActivity() {
        return ActivityProfileNewUser.class;
    }
}
