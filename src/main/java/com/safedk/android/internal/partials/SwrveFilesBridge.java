/*
 * Opens a FileOutputStream for a file and logs the call and the path. It then passes the tag
 * "com.swrve", the path and the stream to CreativeInfoManager.a and returns that call's result.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SwrveFilesBridge {
    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("SwrveFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SwrveFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");

        // Logging failures are caught so they cannot stop the file from being opened; a null file
        // is logged as NA.
        try {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor started, file = "+(file!=null?file.getPath():"NA"));
        } catch (Throwable e) {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor Exception : " + e.getMessage());
        }

        FileOutputStream fileOutputStream = new FileOutputStream(file);
        // The caller gets whatever a returns, which is not necessarily the stream built above.
        return CreativeInfoManager.a("com.swrve", file.getPath(), fileOutputStream);
    }
}
