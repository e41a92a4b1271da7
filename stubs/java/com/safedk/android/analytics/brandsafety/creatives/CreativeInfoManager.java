package com.safedk.android.analytics.brandsafety.creatives;

import java.io.FileOutputStream;

/**
 * Stand-in for SafeDK's file watcher (SafeDK is not served here): hands the stream back as it is.
 */
public class CreativeInfoManager {
    public static FileOutputStream a(String sdkPackage, String path, FileOutputStream stream) {
        return stream;
    }
}
