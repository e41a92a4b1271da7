/*
 * Counts launches in SharedPreferences and, from the third on, shows a rate dialog each launch;
 * rating or declining stops it for good, while "Remind me later" resets the count, so it returns
 * three launches on.
 */
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Replacement for the Appirater library (not served here). It counts launches in the preferences
 * named "<package>.appirater" and, from the third launch on, asks the player to rate the game
 * until the player rates it or declines; "Later" starts the count again.
 */
public class Appirater {
    static final int LAUNCHES_UNTIL_PROMPT = 3;
    static final String LAUNCH_COUNT = "launch_count";
    static final String DONT_SHOW_AGAIN = "dont_show_again";

    public static void appLaunched(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater", 0);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        long launches = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        prefs.edit().putLong(LAUNCH_COUNT, launches).commit();
        if (launches < LAUNCHES_UNTIL_PROMPT) {
            return;
        }

        CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
        new AlertDialog.Builder(context)
            .setTitle("Rate " + name)
            .setMessage("If you enjoy playing " + name + ", would you mind taking a moment to rate it?")
            .setPositiveButton("Rate " + name, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
                }
            })
            .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putLong(LAUNCH_COUNT, 0).commit();
                }
            })
            .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                }
            })
            .show();
    }
}
