/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics): no Firebase server here, so
 * what it is given is written to logcat under TAG. Only the members the project calls.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setUserId(String userId) {
        Log.e(TAG, "setUserId " + userId);
    }
}
