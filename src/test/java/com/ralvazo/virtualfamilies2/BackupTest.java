/*
 * Checks that pausing the game asks BackupManager for a backup. It also checks that
 * GoogleBackupAgent backs up the save files and the rate prompt preferences. The agent's helpers
 * are read by reflection from its dispatcher's mHelpers map, under the keys files and prefs.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class BackupTest extends GameTestBase {
    @Test
    public void pausingAsksForABackupOfTheSavesAndTheRatePromptPreferences() throws Exception {
        app.pause();
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());

        GoogleBackupAgent agent = Robolectric.setupBackupAgent(GoogleBackupAgent.class);
        // getDispatcher is invoked by reflection; field then reads the private map and arrays of
        // the platform backup helpers.
        Map<?, ?> helpers = (Map<?, ?>) field(BackupAgentHelper.class.getMethod("getDispatcher").invoke(agent), "mHelpers");
        // Each expected save path is the package name, a slash and the file name.
        String saves = activity.getPackageName() + "/";
        assertArrayEquals(new String[] {saves + "virtual families 20.ldw", saves + "virtual families 21.ldw",
                saves + "virtual families 221.ldw", saves + "android.dat", saves + "wc.dat"},
                (String[]) field((FileBackupHelper) helpers.get("files"), "mFiles"));
        // The rate prompt keeps its launch count in the preferences that are backed up.
        String prompt = activity.getPackageName() + ".appirater";
        assertArrayEquals(new String[] {prompt}, (String[]) field((SharedPreferencesBackupHelper) helpers.get("prefs"), "mPrefGroups"));
        // A launch count of 1 shows this start was counted in the backed-up preferences file.
        assertEquals(1, activity.getSharedPreferences(prompt, 0).getLong("launch_count", 0));
    }
}
