/*
 * Covers achievements while signed in: the game reports completions and progress through
 * VirtualFamilies2, and the achievements screen is launched for a result. A new
 * GooglePlayGamesHelper sign-in then restores the stored state to the engine. The second test
 * clears the remembered account by reflection, so sign-in has not finished when the game reports
 * progress, and checks that this progress never reaches the engine.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

public class AchievementsTest extends GameTestBase {
    @Test
    public void signedInAchievementsUnlockIncrementRestoreAndShow() throws Exception {
        assertTrue(VirtualFamilies2.areAchievementsActive());
        VirtualFamilies2.setAchievementComplete("first_baby", 1);
        VirtualFamilies2.setAchievementProgress("big_house", 40, 1, 10);
        // The two progress calls add up: the restore below reports big_house at 70 of 100.
        VirtualFamilies2.setAchievementProgress("big_house", 30, 1, 10);
        VirtualFamilies2.showNativeAchievementsUI();
        idle();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.intent.getAction());
        assertEquals(19533, shown.requestCode);

        // A new sign-in loads the achievements back into the engine.
        new GooglePlayGamesHelper(activity);
        // idle runs the sign-in callbacks waiting on the main and GL threads, so the restore calls
        // are logged before the check.
        idle();
        assertTrue(engine().containsAll(Arrays.asList(
                "nativeRestoreAchievement(first_baby, 1, 1)", "nativeRestoreAchievement(big_house, 70, 100)")));
    }

    @Test
    public void achievementsReachedBeforeSignInEndsAreDropped() throws Exception {
        Field account = GoogleSignIn.class.getDeclaredField("sLastSignedInAccount");
        account.setAccessible(true);
        // Nulling this static field forgets the signed-in account, so the helper built next starts
        // without one.
        account.set(null, null);
        new GooglePlayGamesHelper(activity);
        assertFalse(VirtualFamilies2.areAchievementsActive());
        VirtualFamilies2.setAchievementComplete("early_bird", 1);
        VirtualFamilies2.setAchievementProgress("early_steps", 10, 1, 10);
        // After idle lets sign-in finish, achievements become active, but the earlier early_ calls
        // were dropped rather than queued.
        idle();
        assertTrue(VirtualFamilies2.areAchievementsActive());
        assertTrue(engine().stream().noneMatch(call -> call.contains("early_")));
    }
}
