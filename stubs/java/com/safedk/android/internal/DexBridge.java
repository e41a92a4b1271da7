package com.safedk.android.internal;

import android.content.Context;

/**
 * Stand-in for SafeDK's start-up hook (SafeDK is not served here): does nothing.
 */
public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
    }
}
