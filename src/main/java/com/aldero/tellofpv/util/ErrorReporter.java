package com.aldero.tellofpv.util;

import android.util.Log;

/**
 * Collects errors the app catches and goes on from: each is written to the log with its stack.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static void report(Throwable t) {
        // Passing the throwable as the last argument makes Log print its stack trace.
        Log.e(TAG, "reported: " + t, t);
    }
}
