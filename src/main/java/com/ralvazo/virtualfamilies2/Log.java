/*
 * Thin wrapper over android.util.Log that logs the toString() of any object. The one-argument
 * forms use the package name as their tag, which init must set from an Activity first.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Activity;

public class Log {

    public static final boolean VERBOSE = true;

    /**
     * Set only by init.
     */
    private static String nullTag;

    public static void init(Activity activity) {
        nullTag = activity.getApplicationContext().getPackageName();
    }

    public static void d(Object msg) { d(nullTag, msg); }

    public static void w(Object msg) { w(nullTag, msg); }

    public static void i(Object msg) { i(nullTag, msg); }

    public static void v(Object msg) { v(nullTag, msg); }

    public static void e(Object msg) { e(nullTag, msg); }

    /**
     * msg must be non-null, because toString is called on it here and in every overload.
     */
    public static void d(String tag, Object msg) {
        android.util.Log.d(tag, msg.toString());
    }

    public static void w(String tag, Object msg) {
        android.util.Log.w(tag, msg.toString());
    }

    public static void i(String tag, Object msg) {
        android.util.Log.i(tag, msg.toString());
    }

    public static void v(String tag, Object msg) {
        // VERBOSE is a compile-time true, so verbose messages are always passed on.
        if (VERBOSE) android.util.Log.v(tag, msg.toString());
    }

    public static void e(String tag, Object msg) {
        android.util.Log.e(tag, msg.toString());
    }
}
