/*
 * Wraps android.util.Log at error and info level and shows a short Toast. The tag is passed
 * through unchanged and only the message is converted with String.valueOf.
 */
package com.qualatix.hellowchat.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Logging shortcuts; a null message is logged as "null".
 */
public class SLog {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
