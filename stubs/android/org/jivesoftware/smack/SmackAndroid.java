// Stand-in for aSmack's SmackAndroid: Smack on the JVM needs no Android set-up, so this only keeps a singleton.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
    private static SmackAndroid instance;

    private SmackAndroid() {
    }

    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) instance = new SmackAndroid();
        return instance;
    }

    public void onDestroy() {
    }
}
