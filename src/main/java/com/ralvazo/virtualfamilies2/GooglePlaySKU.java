package com.ralvazo.virtualfamilies2;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * The googlePlay SKU: Play Store billing, the rate prompt, and sound files from the game's
 * download folder.
 */
class GooglePlaySKU implements VirtualFamilies2.SKU {
    private final File mDownloadDir;

    GooglePlaySKU(File downloadDir) {
        mDownloadDir = downloadDir;
    }

    public InAppBillingProvider createInAppBillingProvider(Activity activity, boolean debug) {
        return new GoogleInAppBillingProvider(activity);
    }

    public boolean wantsAppirater() {
        return true;
    }

    /**
     * Null when the file is not in the download folder.
     */
    public AssetFileDescriptor openFd(String filename) {
        File file = new File(mDownloadDir, filename);
        try {
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        } catch (Exception e) {
            return null;
        }
    }
}
