package com.renvolia.framework.utils;

/**
 * Application log: writes debug and error messages to the Android log under one tag.
 */
public class Log {

    private static final String TAG = "Conference";

    private Log() {
    }

    /** Writes a debug message; null is logged as "null". */
    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    /** Writes an error message; null is logged as "null". */
    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
