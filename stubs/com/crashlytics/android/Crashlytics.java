// Stand-in for Crashlytics (Fabric crash reporting) written for this project: it only writes the
// logged messages and exceptions to the Android log instead of sending them anywhere.
package com.crashlytics.android;

import android.util.Log;

/**
 * Crash reporting entry point. Messages and exceptions go to the Android log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Logs a message that would be attached to the next crash report. */
    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /** Logs a caught exception as a non-fatal event. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
