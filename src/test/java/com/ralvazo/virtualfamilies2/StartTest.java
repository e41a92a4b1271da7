/*
 * Checks what one game start, made by the shared test setup, has put in place: the engine's first
 * calls, the GL view in the content frame, billing, achievements, launch counting, and event and
 * ad forwarding. It also checks that back is swallowed and that destroying the game pauses and
 * shuts down the engine and clears the static activity and billing references.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class StartTest extends GameTestBase {
    @Test
    public void startJoinsTheGameToTheEngineAndItsProviders() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VirtualFamiliesApplication);
        // The first recorded startup call must be nativeInit, with the app's files directory as
        // its path.
        assertEquals("nativeInit(googlePlay, " + activity.getFilesDir().getPath() + ", null, null, false)", started.get(0));
        assertSame(VirtualFamilies2.mView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(VirtualFamilies2.mInAppBilling instanceof GoogleInAppBillingProvider);
        assertTrue(VirtualFamilies2.areAchievementsAvailable());
        // The launch count is stored in a preferences file named after the package plus
        // ".appirater" and must read 1 after one start.
        assertEquals(1, activity.getSharedPreferences(activity.getPackageName() + ".appirater", 0).getLong("launch_count", 0));

        VirtualFamilies2.swrve("level_up");
        assertEquals(Arrays.asList("event level_up {}"), log("Swrve"));
        // AppLovin's providers are registered once its SDK has initialised.
        assertTrue(started.contains("nativeSetVideoAdReady(coins, true)"));
        VirtualFamilies2.runInterstitial("menu");
        VirtualFamilies2.playVideoAd("coins", "menu");
        idle();
        assertTrue(engine().containsAll(Arrays.asList("nativeOnInterstitialEnd(true)", "nativeOnVideoAdEnd(true)")));
    }

    @Test
    public void lifecycleReachesTheEngine() {
        assertTrue(started.containsAll(Arrays.asList("nativeOnResume(true)", "nativeTriggerInterstitial(resume)")));
        // One start counts as one session.
        assertEquals(1, VirtualFamilies2.getSessionCount());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

        activity.onBackPressed();
        // Back is swallowed, so the activity must not begin finishing.
        assertFalse(activity.isFinishing());

        destroyGame();
        // Destroying must reach the engine as a pause followed by a shutdown, with nothing else.
        assertEquals(Arrays.asList("nativeOnPause()", "nativeShutdown()"), engine());
        assertNull(VirtualFamilies2.mActivity);
        assertNull(VirtualFamilies2.mInAppBilling);
    }
}
