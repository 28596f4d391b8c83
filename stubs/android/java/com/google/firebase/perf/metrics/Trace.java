// Stand-in for Firebase Performance (com.google.firebase.perf.metrics): a named trace whose duration goes to android.util.Log.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {

    private static final String TAG = "FirebasePerformance";

    private final String name;
    private long startedAt;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.d(TAG, "Trace " + name + ": " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
    }
}
