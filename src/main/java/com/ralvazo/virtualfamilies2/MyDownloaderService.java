/*
 * Expansion-file download service that supplies the downloader library with its licensing public
 * key, a salt, and the name of the alarm receiver class it schedules.
 */
package com.ralvazo.virtualfamilies2;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class MyDownloaderService extends DownloaderService {
    // You must use the public key belonging to your publisher account
    public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo5s0m7cgcbi3dthtsIpFhHpE/FQgy1ZWBGK5OEKxTfvV5upwddJ+cgjg/K3mhhAtGg2grp2r623PF0YR+kXBjV5wgBkqsRBKhM1jyrS8VQ6Jr3NuKv1S8UbMAu42XCkiZo2cK4QY1oPecTNeVyfK5UyQSdAeljxFTXGHj8kqmsuer5+w9IwU7rjFVU+aTnCork0LqZbq+yaM97nPbUh5xvsTmcbE3/hthgliAHa1x/EjLPHAlT2ys8LUvAL1pf31HUYI408G4og6LlFAibz9Knwvq2APQI+pr+2Z5jd4WEEK3ySEL1dcMIbunVggH1fhP+dr9B7bxXvOeIlAKbuizQIDAQAB";
    /**
     * getSALT returns this same array on each call.
     */
    public static final byte[] SALT = new byte[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20};

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // Returned as a class name, so the library can locate the receiver by name.
        return MyAlarmReceiver.class.getName();
    }
}
