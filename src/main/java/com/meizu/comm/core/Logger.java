/*
 * Static wrappers over android.util.Log. The four levels verbose, debug, info and warn have
 * overloads with and without a tag, while error always takes a tag.
 */
package com.meizu.comm.core;

import android.util.Log;

/**
 * The SDK's logging, over android.util.Log. Calls without a tag use "LYLAds".
 */
public class Logger {

    private static final String TAG = "LYLAds";

    public static void verbose(String msg) {
        verbose(TAG, msg);
    }

    public static void verbose(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        warn(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
