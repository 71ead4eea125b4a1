/*
 * Lets the user search other users by a typed term, lists the matches and, for each row, offers to
 * open that user's profile or send a friend request. onResume binds all views each time it runs;
 * the search button and pull-to-refresh both call loadUser with the last accepted term, which
 * sends an authenticated GET to user/search/ and fills the adapter from the response's data array.
 * Tapping a row opens a dialog whose first item hands the User to ActivityProfileNewUser through a
 * sticky EventBus event and whose other items call sendRequest. myuserId, read in onResume, and
 * the progress dialog pd are shared by both requests.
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
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.views.ButtonIcon;
import com.gc.materialdesign.widgets.ProgressDialog;
import com.gc.materialdesign.widgets.SnackBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.qualatix.hellowchat.ActivityProfileNewUser;
import com.qualatix.hellowchat.R;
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
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class searchFriendsListFragment extends Fragment {

    private String myuserId;
    ProgressDialog pd;

    ListView friend_list;
    List<User> friends;
    ButtonFloat add_people;
    QuickAdapter<User> friendListAdapter;
    private DisplayImageOptions defaultOptions;
    SwipeRefreshLayout mSwipeRefreshLayout;
    AnimationHelper addPeopleAnim,ListAnim;
    ProgressDialog progressRequest;
    EditText search;
    ButtonIcon search_go;
    String term;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment manager attaches the returned view to the container itself, so nothing is
        // attached here.
        return inflater.inflate(R.layout.fragment_search_friend_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The shared ImageLoader must be initialised before any row's convert method calls
        // loadImage, which first happens after onResume sets the adapter.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).build();
        ImageLoader.getInstance().init(config);

    }

    @Override
    public void onResume() {
        super.onResume();

        TinyDB tdb = new TinyDB(getActivity());
        tdb.putString("CHAT_ID", "-1");
        // Read on every resume; both loadUser and sendRequest send it as the current user's id.
        myuserId = tdb.getString("userid");

        // Shared by both requests: each handler's onStart shows it and onFinish dismisses it.
        pd = new ProgressDialog(getActivity(), "Loading...!");
        // Avatars are cached in memory and on disk and fade in over 500 ms once loaded.
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();

        // getView() is the layout returned by onCreateView; because these lookups, listeners and
        // the adapter are set up in onResume, they are rebuilt each time the fragment resumes.
        friend_list = (ListView) getView().findViewById(R.id.list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.activity_main_swipe_refresh_layout);

        search = (EditText) getView().findViewById(R.id.search);

        search_go = (ButtonIcon) getView().findViewById(R.id.search_go);
        // The search button starts off-screen below and slides into place after the default 500 ms
        // delay.
        AnimationHelper searchAnim = new AnimationHelper(getActivity(),search_go,AnimationHelper.FROM_BOTTOM);
        searchAnim.startAnimation();

        search_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is ignored and term keeps the last searched value, so a refresh
                // repeats the previous search.
                if(search.getText().toString().length() != 0){
                    term = search.getText().toString();
                    loadUser(term);
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refreshing before any search passes term as null.
                        loadUser(term);
                    }
                });

        // Prepared here but started only once a search returns users.
        ListAnim = new AnimationHelper(getActivity(),friend_list,AnimationHelper.FROM_BOTTOM);
        try {

            // The cast assumes the host activity is a MaterialNavigationDrawer; any exception from
            // the cast or toolbar lookup is printed and skipped so the rest of the setup still
            // runs. Otherwise the toolbar's first child drops in from the top after 700 ms.
            AnimationHelper animUp = new AnimationHelper(getActivity(), ((MaterialNavigationDrawer) getActivity()).getToolbar().getChildAt(0), AnimationHelper.FROM_TOP);
            animUp.startAnimation(700);

        }catch (Exception e){

            e.printStackTrace();

        }


        friendListAdapter = new QuickAdapter<User>(getActivity(), R.layout.list_item_friends) {

            @Override
            protected void convert(final BaseAdapterHelper view, final User item) {
                view.setText(R.id.username, item.getName());
                view.setText(R.id.time, item.getLast_seen());
                view.setText(R.id.msg, item.getEmail());
                view.getView(R.id.unread).setVisibility(View.GONE);
                // Resets the avatar to the placeholder before the async load, so a recycled row
                // does not keep the previous user's picture.
                view.setImageResource(R.id.avatar, R.drawable.ic_account_circle);
                ImageLoader.getInstance().loadImage(item.getAvatar(), defaultOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view1, Bitmap loadedImage) {
                        // Rows are recycled, so the bitmap is applied only if this helper is still
                        // bound to the same item when the image arrives.
                        if (view.getAssociatedObject() == item)
                            view.setImageBitmap(R.id.avatar, loadedImage);

                    }
                });

                view.getView(R.id.LayoutRipple1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                        builder.items(R.array.profile_search_view);
                        builder.title(item.getName())
                                .titleColorRes(R.color.colorAccent)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        // Index 0 of profile_search_view opens the profile; every
                                        // other index sends a friend request.
                                        if(which == 0){
                                            // A sticky post keeps the User available so
                                            // ActivityProfileNewUser can read it after it has
                                            // started.
                                            EventBus.getDefault().postSticky(item);
                                            startActivity(new Intent(getActivity(), ActivityProfileNewUser.class));

                                        }else{
                                            sendRequest(item.getJid());
                                        }

                                    }
                                })
                                .build()
                                .show();
                    }
                });

            }
        };

        friend_list.setAdapter(friendListAdapter);
        friend_list.requestFocus();
        friend_list.setClickable(true);


    }

    /**
     * Posts user/add with the current user as f_j_id and the chosen row's jid as t_j_id; the
     * Context overload adds the stored token and builds the full URL. The outcome is reported only
     * through a SnackBar.
     */
    private void sendRequest(final String jid) {

        RequestParams param = new RequestParams();
        param.put("f_j_id",myuserId);
        param.put("t_j_id",jid);

        WebClient.post("user/add", param, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SLog.e("Res",response.toString());
                try {
                    // A missing status, or a missing data when status is "fail", throws
                    // JSONException, which is printed and no SnackBar is shown.
                    if(response.getString("status").equals("success")){
                        new SnackBar(getActivity(),"Resquest sent succesfully. check out going request.").show();


                    }else if(response.getString("status").equals("fail") && response.getString("data").equals("ALREADY_SEND")){
                        new SnackBar(getActivity(),"Error! You are already friend.").show();
                    }else{
                        new SnackBar(getActivity(),"Error! Please try later.").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onStart() {
                super.onStart();
                pd.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                pd.dismiss();
            }
        },getActivity());

    }

    /**
     * Searches users matching term on behalf of myuserId and replaces the list with the results.
     * WebClient cancels every request still running on its shared client before starting this one,
     * so a newer search aborts an older one or a pending friend request.
     */
    private void loadUser(String term) {
        // Shows the spinner for both the button and swipe paths; the JSON object success handler
        // and both failure handlers turn it off.
        mSwipeRefreshLayout.setRefreshing(true);
        RequestParams params = new RequestParams();
        params.put("term",term);
        params.put("j_id",myuserId);
        WebClient.get("user/search/",params,new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);


            }

            @Override
            public void onStart() {
                super.onStart();
                pd.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                pd.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SLog.e("RESULT FRIEND LIST JO", response.toString());
                try {

                    // Cleared before the status check, so a non-success reply or an empty or
                    // unparsable data array leaves the list empty.
                    friendListAdapter.clear();
                    if(response.getString("status").equals("success")) {
                        Gson gson = new Gson();
                        List<User> users = null;
                        try {
                            // Gson maps each element of data to a User; a missing data array or
                            // malformed JSON leaves users null.
                            users = gson.fromJson(response.getJSONArray("data").toString(), new TypeToken<List<User>>() {}.getType());
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(users != null && users.size() > 0){

                            friendListAdapter.addAll(users);
                            // The list slides in from the bottom after 500 ms each time results
                            // arrive.
                            ListAnim.startAnimation();
                            friendListAdapter.notifyDataSetChanged();
                        }

                    }else{
                        new SnackBar(getActivity(),"You have no friend request right now!").show();

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSwipeRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                SLog.e("RESULT FRIEND LIST", responseString);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SLog.e("TAG",responseString);
                mSwipeRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SLog.e("TAG",String.valueOf(errorResponse));
                mSwipeRefreshLayout.setRefreshing(false);
            }
        },getActivity());


    }
}
