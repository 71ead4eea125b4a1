/*
 * Shows the conversations stored in the local SQLite database as a list, rebuilding it on resume,
 * on swipe-to-refresh and whenever a ChatUpdate event arrives. onResume binds all views, registers
 * with EventBus and creates the adapter before the first loadChats call, and onPause unregisters,
 * so events are handled only while the fragment is resumed. Tapping a row posts a sticky
 * ChatStarted for that user and then opens FragmentChatView, which reads that event in its
 * onCreate. The floating button shrinks away and then swaps in FriendsListFragment.
 */
package com.qualatix.hellowchat.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.qualatix.hellowchat.R;
import com.qualatix.hellowchat.db.MySQLiteHelper;
import com.qualatix.hellowchat.events.ChatStarted;
import com.qualatix.hellowchat.events.ChatUpdate;
import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.AnimationHelper;
import com.qualatix.hellowchat.util.SLog;
import com.qualatix.hellowchat.util.TinyDB;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatListFragment extends Fragment {

    AnimationHelper ListAnim;
    ListView friend_list;
    QuickAdapter<User> friendListAdapter;
    List<User> friends;

    private DisplayImageOptions defaultOptions;

    SwipeRefreshLayout mSwipeRefreshLayout;
    ProgressBarCircularIndeterminate progresser;

    /**
     * 12-hour clock with an AM/PM marker; e.g. a last-seen instant at 14:05 local time renders as
     * 02:05 PM.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

    ButtonFloat add_people;

    AnimationHelper addPeopleAnim;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Views are looked up here rather than in onCreateView, so every resume rebinds them and
     * builds a fresh adapter.
     */
    @Override
    public void onResume() {
        super.onResume();

        TinyDB tdb = new TinyDB(getActivity());
        // Overwrites the key FragmentChatView sets to the open peer's JID, so while the list is
        // showing it holds -1 instead.
        tdb.putString("CHAT_ID", "-1");

        // Paired with the unregister in onPause; EventBus throws if the same subscriber registers
        // twice without it.
        EventBus.getDefault().register(this);
        friend_list = (ListView) getView().findViewById(R.id.list);
        progresser = (ProgressBarCircularIndeterminate) getView().findViewById(R.id.progresser);


        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        // The pull-down gesture reloads the list; loadChats turns the spinner off when it
        // finishes.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadChats();
            }
        });


        ListAnim = new AnimationHelper(getActivity(), friend_list, AnimationHelper.FROM_BOTTOM);

        add_people = (ButtonFloat) getView().findViewById(R.id.add_people);
        add_people.setDrawableIcon(getResources().getDrawable(R.drawable.ic_plus));

        addPeopleAnim = new AnimationHelper(getActivity(), add_people, AnimationHelper.SCALE_IN);
        // Scales the button in with an empty end callback; the click handler below plays the same
        // animation in reverse.
        addPeopleAnim.startAnimationScale(new AnimationHelper.onAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
            }
        });

        // The cast or the toolbar child lookup can fail for a different host activity or toolbar;
        // the exception is only printed, so the rest of onResume still runs.
        try {
            AnimationHelper ToolBarAnim = new AnimationHelper(getActivity(), ((MaterialNavigationDrawer) getActivity()).getToolbar().getChildAt(0), AnimationHelper.FROM_TOP);
            ToolBarAnim.startAnimation(700);
        } catch (Exception e) {
            e.printStackTrace();
        }

        add_people.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment swap waits for the shrink animation to end, so the button
                // disappears before the Friends screen appears.
                addPeopleAnim.revertAnimationScale(new AnimationHelper.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        ((MaterialNavigationDrawer) getActivity()).setFragment(new FriendsListFragment(), "Friends");
                    }
                });
            }
        });


        // Binds one User to a row of list_item_friends: name, last-seen time, last message, unread
        // badge, avatar and click handler.
        friendListAdapter = new QuickAdapter<User>(getActivity(), R.layout.list_item_friends) {

            @Override
            protected void convert(final BaseAdapterHelper helper, final User user) {
                helper.setText(R.id.username, user.getName());

                // last_seen holds epoch milliseconds as decimal text; Date turns it into the
                // instant that sdf formats.
                Date resultdate = new Date(Long.parseLong(user.getLast_seen()));


                helper.setText(R.id.time, sdf.format(resultdate));


                // A positive unread count shows the badge and tints the last message with the
                // accent colour; zero, negative or non-numeric counts (the last caught below) hide
                // the badge and show the message plainly. Both branches set both, as rows are
                // recycled.
                try {
                    if (Integer.parseInt(user.getUnread()) > 0) {
                        helper.setText(R.id.msg, user.getLast_msg());
                        helper.setTextColorRes(R.id.msg, R.color.colorAccent);
                        helper.setText(R.id.unread, user.getUnread());
                        helper.getView(R.id.unread).setVisibility(View.VISIBLE);
                    } else {
                        helper.getView(R.id.unread).setVisibility(View.GONE);
                        helper.setText(R.id.msg, user.getLast_msg());
                        helper.setTextColorRes(R.id.msg, R.color.textFieldColor);
                    }
                } catch (NumberFormatException ne) {
                    helper.getView(R.id.unread).setVisibility(View.GONE);
                    helper.setText(R.id.msg, user.getLast_msg());
                    helper.setTextColorRes(R.id.msg, R.color.textFieldColor);
                }


                // Loads asynchronously; the row shows the default avatar until loading completes,
                // and a bitmap that arrives after the row was recycled for another user is dropped.
                helper.setImageResource(R.id.avatar, R.drawable.ic_account_circle);
                ImageLoader.getInstance().loadImage(user.getAvatar(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        if (helper.getAssociatedObject() == user)
                            helper.setImageBitmap(R.id.avatar, loadedImage);
                    }
                });


                helper.getView(R.id.LayoutRipple1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sticky posting keeps the event after delivery, so FragmentChatView can
                        // fetch it with getStickyEvent in its onCreate; it has to be posted before
                        // that fragment is created.
                        EventBus.getDefault().postSticky(new ChatStarted(user));
                        ((MaterialNavigationDrawer) getActivity()).setFragmentChild(new FragmentChatView(), user.getName());

                    }
                });


            }
        };


        // Must come after the adapter is built, since loadChats clears and fills it.
        loadChats();

        ListAnim.startAnimation(200);
    }

    /**
     * Delivered on the main thread, so loadChats may touch views directly even when the event is
     * posted from a background thread.
     */
    public void onEventMainThread(ChatUpdate event) {
        loadChats();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the list from scratch: clears the adapter, fetches every chat user, adds them,
     * re-attaches the adapter and stops the refresh spinner.
     */
    private void loadChats() {

        MySQLiteHelper db = new MySQLiteHelper(getActivity());
        friendListAdapter.clear();

        try {

            friends = db.fetchAllChatUsers();

            SLog.e("DB FREINDS", friends.size() + "");


            // An empty result leaves the cleared adapter empty, so the list shows no rows.
            if (friends.size() > 0) {
                friendListAdapter.addAll(friends);
            }
            friend_list.setAdapter(friendListAdapter);

            friend_list.requestFocus();
            friend_list.setClickable(true);

            mSwipeRefreshLayout.setRefreshing(false);

        } catch (NullPointerException npe) {
            // A NullPointerException anywhere above is only printed, and the remaining steps,
            // including setRefreshing(false), are skipped.
            npe.printStackTrace();
        }


    }


}
