package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting, which no registry here serves: it reports nothing and
 * writes each message to android.util.Log under the tag "FirebaseCrash".
 */
public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.w(TAG, message);
    }
}
