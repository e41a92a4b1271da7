/*
 * Checks app-level helpers of VirtualFamilies2: whether a URL can be opened, the version and SKU
 * strings, the stored Swrve IAP list, and how pause and resume count sessions. skuOf swaps in an
 * activity with another package name to show how the SKU is cut from it. It then puts the game's
 * activity back.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Test;

import java.util.Arrays;

public class AppTest extends GameTestBase {
    @Test
    public void urlsVersionSkuAndTheSwrveIapList() {
        String url = "https://game.example/help";
        // canOpenUrl is false while no activity handles ACTION_VIEW for the URL. Registering a
        // browser with the package manager shadow makes it true.
        assertFalse(VirtualFamilies2.canOpenUrl(url));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        assertTrue(VirtualFamilies2.canOpenUrl(url));
        VirtualFamilies2.openUrl(url);
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals("1.0", VirtualFamilies2.getVersion());
        assertEquals("GP", VirtualFamilies2.getSKU());
        assertEquals(0, VirtualFamilies2.getSwrveIAPList());
        VirtualFamilies2.setSwrveIAPList(3);
        assertEquals(3, VirtualFamilies2.getSwrveIAPList());
        // The list number is also stored in the GAMEHELPER_SHARED_PREFS file under Swrve_List.
        assertEquals(3, activity.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).getInt("Swrve_List", 0));
    }

    @Test
    public void aReturnFromAChildActivityIsNoNewSessionAndOfflineSessionsCountApart() {
        // The pause after startingActivity counts as leaving for a child activity and logs no
        // session_end. The second cycle, run with no active network, ends the session and counts
        // it as offline. The result is one session_end and an offline count of 1, also saved under
        // offlineSessionCount.
        VirtualFamilies2.startingActivity();
        app.pause().resume();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.pause().resume();
        assertEquals(Arrays.asList("nativeOnPause()", "nativeOnResume(false)", "nativeTriggerInterstitial(resume)",
                "nativeOnPause()", "nativeOnResume(true)", "nativeTriggerInterstitial(resume)"), engine());
        assertEquals(Arrays.asList("event session_end {}"), log("Swrve"));
        assertEquals(1, VirtualFamilies2.getSessionCount());
        assertEquals(1, VirtualFamilies2.getOfflineSessionCount());
        assertEquals(1, activity.getPreferences(Activity.MODE_PRIVATE).getLong("offlineSessionCount", 0));
    }

    private static String skuOf(final String packageName) {
        final Activity game = VirtualFamilies2.mActivity;
        // getPackageManager forwards to the game's activity, so only the package name differs.
        VirtualFamilies2.mActivity = new Activity() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public PackageManager getPackageManager() {
                return game.getPackageManager();
            }
        };
        // finally restores the static mActivity even if getSKU throws, since later code in the
        // same run reads it.
        try {
            return VirtualFamilies2.getSKU();
        } finally {
            VirtualFamilies2.mActivity = game;
        }
    }

    @Test
    public void theSkuIsTheSuffixAfterAnUnderscoreBehindTheLastDot() {
        // a.b.game_xyz gives XYZ, the upper-cased part after the underscore in the last segment.
        // a.b_c.game has no underscore after the last dot and gives GP. game_xyz has no dot and
        // gives ???.
        assertEquals("XYZ", skuOf("a.b.game_xyz"));
        assertEquals("GP", skuOf("a.b_c.game"));
        assertEquals("???", skuOf("game_xyz"));
    }
}
