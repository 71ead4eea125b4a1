/*
 * Shows the signed-in user's friends in a swipe-to-refresh list. The list comes from the local
 * SQLite store when it has rows, and otherwise from the server's user/friends endpoint. onResume
 * wires the views and builds the adapter on every resume, then either fills the adapter from the
 * database or calls loadUser, which is also the pull-to-refresh handler. loadUser writes a
 * successful server list back into the database before showing it, so later resumes can read it
 * locally. Tapping a row opens a dialog that posts the user as a sticky ChatStarted event, then
 * opens either the new-user profile screen or the chat view.
 */
package com.qualatix.hellowchat.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.widgets.SnackBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.qualatix.hellowchat.ActivityProfileNewUser;
import com.qualatix.hellowchat.R;
import com.qualatix.hellowchat.db.MySQLiteHelper;
import com.qualatix.hellowchat.events.ChatStarted;
import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.AnimationHelper;
import com.qualatix.hellowchat.util.SLog;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.WebClient;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsListFragment extends Fragment {

    ListView friend_list;
    ButtonFloat add_people;
    private DisplayImageOptions defaultOptions;
    QuickAdapter<User> friendListAdapter;
    List<User> friends;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * addPeopleAnim scales the floating add button in and out; ListAnim slides the list up from
     * the bottom.
     */
    AnimationHelper addPeopleAnim, ListAnim;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's layout_* attributes are not applied
        // from the container.
        return inflater.inflate(R.layout.fragment_friend_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the stored CHAT_ID to "-1" each time the friends list comes to the foreground.
        new TinyDB(getActivity()).putString("CHAT_ID", "-1");

        // Views are looked up again on every resume, so these fields always point at the current
        // view hierarchy.
        friend_list = (ListView) getView().findViewById(R.id.list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        // A pull refreshes from the server; loadUser's handlers turn the spinner off again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUser();
            }
        });
        ListAnim = new AnimationHelper(getActivity(), friend_list, AnimationHelper.FROM_BOTTOM);
        add_people = (ButtonFloat) getView().findViewById(R.id.add_people);
        add_people.setDrawableIcon(getResources().getDrawable(R.drawable.ic_account_plus));
        addPeopleAnim = new AnimationHelper(getActivity(), add_people, AnimationHelper.SCALE_IN);
        // The empty listener only lets the button scale in on each resume.
        addPeopleAnim.startAnimationScale(new AnimationHelper.onAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
            }
        });
        add_people.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation to the search screen waits until the scale-out animation has
                // finished.
                addPeopleAnim.revertAnimationScale(new AnimationHelper.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        ((MaterialNavigationDrawer) getActivity()).setFragmentChild(new searchFriendsListFragment(), "Search");
                    }
                });

            }
        });

        // Any exception from casting the host to MaterialNavigationDrawer or animating the
        // toolbar's first child is printed and ignored, so the list setup below still runs.
        try {
            AnimationHelper toolbarAnimText = new AnimationHelper(getActivity(), ((MaterialNavigationDrawer) getActivity()).getToolbar().getChildAt(0), AnimationHelper.FROM_TOP);
            toolbarAnimText.startAnimation(700);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ListAnim = new AnimationHelper(getActivity(), friend_list, AnimationHelper.FROM_BOTTOM);
        // The adapter is rebuilt on each resume, and convert fills one row for each User it holds.
        friendListAdapter = new QuickAdapter<User>(getActivity(), R.layout.list_item_friends) {
            @Override
            protected void convert(final BaseAdapterHelper view, final User user) {

                view.setText(R.id.username, user.getName());
                // last_seen is parsed as epoch milliseconds, so "1400000000000" shows a date in
                // May 2014; a non-numeric or null value leaves the time empty.
                try {
                    view.setText(R.id.time, new Date(Long.parseLong(user.getLast_seen())).toLocaleString());
                } catch (NumberFormatException ne) {
                    view.setText(R.id.time, "");
                }

                view.setText(R.id.msg, user.getUser_status());
                // The unread badge is always hidden in this list.
                view.getView(R.id.unread).setVisibility(View.GONE);
                try {
                    // The bitmap is set from the callback only while the row still shows this
                    // user; until then the row shows the default avatar.
                    view.setImageResource(R.id.avatar, R.drawable.ic_account_circle);
                    ImageLoader.getInstance().loadImage(user.getAvatar(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
                            if (view.getAssociatedObject() == user)
                                view.setImageBitmap(R.id.avatar, loadedImage);
                        }
                    });

                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
                view.getView(R.id.LayoutRipple1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                        builder.items(R.array.start_chat);
                        builder.title(user.getName()).titleColorRes(R.color.colorPrimary)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int pos, CharSequence text) {
                                        // Item 0 of start_chat sets f_id to -1 on the same User
                                        // object the adapter holds. It then posts both the
                                        // ChatStarted event and the user as sticky events, so the
                                        // started activity can pick them up after it is created.
                                        if (pos == 0) {
                                            EventBus.getDefault().postSticky(new ChatStarted(user));
                                            user.setF_id(-1);
                                            EventBus.getDefault().postSticky(user);
                                            startActivity(new Intent(getActivity(), ActivityProfileNewUser.class));

                                        } else {
                                            // Any other item posts ChatStarted and swaps the
                                            // drawer's child fragment for the chat view, titled
                                            // with the friend's name.
                                            EventBus.getDefault().postSticky(new ChatStarted(user));
                                            ((MaterialNavigationDrawer) getActivity()).setFragmentChild(new FragmentChatView(), user.getName());
                                        }
                                    }
                                }).build().show();
                    }
                });

            }

        };

        MySQLiteHelper db = new MySQLiteHelper(getActivity());
        try {
            // If fetchAllUsers returns null, friends.size() throws. The catch below only prints
            // it, so neither the list nor the server load happens.
            friends = db.fetchAllUsers();
            SLog.e("DB FREINDS", String.valueOf(friends.size()));
            // With zero stored rows, the list is fetched from the server instead.
            if (friends.size() > 0) {

                // The adapter is new on this resume, so adding without clearing cannot duplicate
                // rows.
                friendListAdapter.addAll(friends);
                friend_list.setAdapter(friendListAdapter);
                friend_list.requestFocus();
                friend_list.setClickable(true);
                ListAnim.startAnimation(200);
            } else {

                loadUser();
            }

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

    }


    /**
     * Hides the add button while the request runs. It comes back on a "success" reply, when the
     * no-friends snackbar hides, or on either failure. The request sends the stored "userid" as
     * j_id.
     */
    private void loadUser() {
        add_people.setVisibility(View.GONE);
        TinyDB tdb = new TinyDB(getActivity());
        RequestParams params = new RequestParams();
        params.put("j_id", tdb.getString("userid"));
        WebClient.get("user/friends", params, new JsonHttpResponseHandler() {

            // A top-level JSON array reply is ignored; only the object form below updates the
            // screen.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SLog.e("RESULT FRIEND LIST JO", response.toString());
                try {
                    // The reply is expected as an object with "status" and "data", where data
                    // holds the friends array on success.
                    if (response.getString("status").equals("success")) {
                        addPeopleAnim.startAnimationScale();
                        Gson gson = new Gson();

                        // users stays null when data is missing or does not parse as a list of
                        // User, and then the list is left as it was.
                        List<User> users = null;
                        try {
                            users = gson.fromJson(response.getJSONArray("data").toString(), new TypeToken<List<User>>() {
                            }.getType());
                        } catch (JsonSyntaxException | JSONException e) {
                            e.printStackTrace();
                        }
                        if (users != null && users.size() > 0) {
                            MySQLiteHelper db = new MySQLiteHelper(getActivity());

                            // The fetched list is saved so the next resume can fill the adapter
                            // from the database.
                            db.addUsers(users);
                            // Clearing first means a refresh replaces the rows rather than
                            // appending to them.
                            friendListAdapter.clear();
                            friendListAdapter.addAll(users);
                            friend_list.setAdapter(friendListAdapter);
                            friendListAdapter.notifyDataSetChanged();
                            ListAnim.startAnimation();
                        }

                    } else if (response.getString("status").equals("fail") && response.getString("data").equals("NO_FRIEND_FOUND")) {
                        MySQLiteHelper db = new MySQLiteHelper(getActivity());
                        db.addUsers(new ArrayList());
                        SnackBar s = new SnackBar(getActivity(), "You have no friends right now!");
                        s.setOnhideListener(new SnackBar.OnHideListener() {
                            @Override
                            public void onHide() {
                                addPeopleAnim.startAnimationScale();
                            }
                        });
                        s.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after any JSON object reply, including one whose fields failed to parse, so
                // the spinner always stops here.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                // A plain-text reply is only logged and does not change the list.
                SLog.e("RESULT FRIEND LIST", responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SLog.e("TAG", responseString);
                // On a failed request the spinner stops and the add button returns, leaving the
                // current rows in place.
                mSwipeRefreshLayout.setRefreshing(false);
                addPeopleAnim.startAnimationScale();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SLog.e("TAG", String.valueOf(errorResponse));
                // The same as the plain-text failure: stop the spinner and restore the add button.
                mSwipeRefreshLayout.setRefreshing(false);
                addPeopleAnim.startAnimationScale();
            }


        }, getActivity());
    }

}
