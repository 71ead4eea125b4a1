/*
 * Shows a pull-to-refresh list of users fetched from the backend for the stored user id. onResume
 * finds the views, builds the adapter and calls loadUser. loadUser GETs listPath() and replaces
 * the rows with the "data" array, which Gson parses. Tapping a row posts that User as a sticky
 * EventBus event and starts profileActivity(). Subclasses override only listPath and
 * profileActivity to reuse the whole screen for another list.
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

import com.gc.materialdesign.widgets.SnackBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.qualatix.hellowchat.ActivityProfileView;
import com.qualatix.hellowchat.R;
import com.qualatix.hellowchat.model.User;
import com.qualatix.hellowchat.util.SLog;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.WebClient;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the friend requests sent to the current user, from the server; a row opens the sender's
 * profile where the request is answered.
 */
public class incomingFriendsListFragment extends Fragment {

    /**
     * These three are reassigned on every onResume, because the views are looked up and the
     * adapter rebuilt there.
     */
    ListView friend_list;
    QuickAdapter<User> friendListAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend_list, null);
    }

    /** The server path of the list. */
    protected String listPath() {
        return "user/incoming";
    }

    /** The screen a row opens; it reads the User posted sticky. */
    protected Class<?> profileActivity() {
        return ActivityProfileView.class;
    }

    @Override
    public void onResume() {
        super.onResume();

        new TinyDB(getActivity()).putString("CHAT_ID", "-1");
        getView().findViewById(R.id.add_people).setVisibility(View.GONE);
        friend_list = (ListView) getView().findViewById(R.id.list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUser();
            }
        });

        // The adapter is rebuilt on each resume, so the list is empty until loadUser answers.
        friendListAdapter = new QuickAdapter<User>(getActivity(), R.layout.list_item_friends) {
            @Override
            protected void convert(final BaseAdapterHelper view, final User user) {
                view.setText(R.id.username, user.getName());
                view.setText(R.id.msg, user.getEmail());
                view.getView(R.id.unread).setVisibility(View.GONE);
                // The placeholder is set first because rows are recycled; without it a reused row
                // would show the previous user's picture until the new one loads.
                view.setImageResource(R.id.avatar, R.drawable.ic_account_circle);
                ImageLoader.getInstance().loadImage(user.getAvatar(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
                        // The picture arrives asynchronously, and by then the row may be bound to
                        // someone else, so it is applied only while the row still holds this same
                        // User instance.
                        if (view.getAssociatedObject() == user)
                            view.setImageBitmap(R.id.avatar, loadedImage);
                    }
                });
                view.getView(R.id.LayoutRipple1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event is posted sticky so the User is still there when the started
                        // activity subscribes after it is created.
                        EventBus.getDefault().postSticky(user);
                        startActivity(new Intent(getActivity(), profileActivity()));
                    }
                });
            }
        };
        friend_list.setAdapter(friendListAdapter);
        // Loading on every resume means that coming back from a profile where a request was
        // answered refreshes the list.
        loadUser();
    }

    private void loadUser() {
        RequestParams params = new RequestParams();
        // The "userid" value from TinyDB, or "" when it was never stored.
        params.put("j_id", new TinyDB(getActivity()).getString("userid"));
        WebClient.get(listPath(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SLog.e("RESULT REQUEST LIST JO", String.valueOf(response));
                // The list is cleared before parsing, so a non-success status or a parse error
                // leaves it empty rather than stale.
                friendListAdapter.clear();
                try {
                    if (response.getString("status").equals("success")) {
                        List<User> users = new Gson().fromJson(response.getJSONArray("data").toString(),
                                new TypeToken<List<User>>() {
                                }.getType());
                        friendListAdapter.addAll(users);
                    } else {
                        new SnackBar(getActivity(), "You have no friend request right now!").show();
                    }
                } catch (JsonSyntaxException | JSONException e) {
                    e.printStackTrace();
                }
                // The catch does not return, so the spinner is stopped after a parse error as
                // well.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SLog.e("TAG", responseString);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SLog.e("TAG", String.valueOf(errorResponse));
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, getActivity());
    }
}
