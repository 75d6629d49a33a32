/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): no Firebase server here,
 * so what it is given is written to logcat under TAG. Only the members the project calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String userId) {
        Log.e(TAG, "setUserId " + userId);
    }

    public void setCustomKey(String key, String value) {
        Log.e(TAG, "setCustomKey " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException " + throwable);
    }
}
