// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): breadcrumbs, keys and non-fatal exceptions go to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    /**
     * This stub works without an initialized FirebaseApp; the library's getInstance throws
     * IllegalStateException until there is one.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception recorded", throwable);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "Custom key " + key + " = " + value);
    }

    public void setCustomKey(String key, boolean value) {
        Log.d(TAG, "Custom key " + key + " = " + value);
    }

    public void setUserId(String identifier) {
        Log.d(TAG, "User ID = " + identifier);
    }
}
