package com.google.firebase.l;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for firebase-common's heartbeat storage, which is package-private in its own package:
 * keeps the last heartbeat time of each tag, and the global one, in SharedPreferences.
 */
public class g {
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;
    private static final String GLOBAL = "fire-global";

    private static g instance;

    private final SharedPreferences prefs;

    private g(Context context) {
        prefs = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
    }

    public static synchronized g a(Context context) {
        if (instance == null) {
            instance = new g(context);
        }
        return instance;
    }

    /** True, and stored, when the tag has had no heartbeat in the last day. */
    public synchronized boolean d(String tag, long now) {
        if (now - prefs.getLong(tag, -1L - ONE_DAY) >= ONE_DAY) {
            prefs.edit().putLong(tag, now).apply();
            return true;
        }
        return false;
    }

    /** The same for the global heartbeat. */
    public synchronized boolean c(long now) {
        return d(GLOBAL, now);
    }
}
