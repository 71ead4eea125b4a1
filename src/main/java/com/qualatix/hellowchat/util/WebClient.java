/*
 * Sends requests through one static AsyncHttpClient. The Context overloads read the stored "token"
 * from TinyDB, add it as the X-API-KEY parameter and build the URL with getAbsoluteUrl; the other
 * overloads use url exactly as given.
 */
package com.qualatix.hellowchat.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class WebClient {

    public static final String BASE_URL = "https://www.chatservice.example/hellowv1";
    private static final String API_SEGMENT = "https://www.chatservice.example/hellowv1/api/";

    /**
     * Shared by every call, so cancelAllRequests(true) at the start of each method aborts any
     * request still running, even one started by another screen.
     */
    private static AsyncHttpClient client= new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context c) {
        TinyDB tinyDB = new TinyDB(c);
        String token = tinyDB.getString("token");
        // The token travels as a request parameter, not an HTTP header: in the query string for
        // get, in the form body for post.
        params.put("X-API-KEY", token);
        client.cancelAllRequests(true);
        client.get(getAbsoluteUrl(url), params, responseHandler);
        // params carry the API token, so only the URL is logged
        SLog.e("REQUEST",getAbsoluteUrl(url));
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.cancelAllRequests(true);
        client.get(url, params, responseHandler);
        SLog.e("REQUEST",getAbsoluteUrl(url)+params.toString());
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.cancelAllRequests(true);
        client.post(url, params, responseHandler);
        // params carry the password, so only the URL is logged
        SLog.e("REQUEST",url);
    }


    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler,Context c) {
        TinyDB tinyDB = new TinyDB(c);
        String token = tinyDB.getString("token");
        params.put("X-API-KEY", token);
        client.cancelAllRequests(true);
        client.post(getAbsoluteUrl(url), params, responseHandler);
        // params carry the API token, so only the URL is logged
        SLog.e("REQUEST",getAbsoluteUrl(url));
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // For example, "user/add" becomes API_SEGMENT followed by "user/add/format/json".
        return API_SEGMENT + relativeUrl + "/format/json";
    }
}
