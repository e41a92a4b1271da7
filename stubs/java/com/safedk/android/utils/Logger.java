package com.safedk.android.utils;

/**
 * Stand-in for SafeDK's logger (SafeDK is not served here): writes its messages to android.util.Log.
 */
public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
