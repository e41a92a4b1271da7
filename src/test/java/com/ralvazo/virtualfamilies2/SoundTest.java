/*
 * Exercises the game's sound calls against Robolectric's MediaPlayer shadow: loading files by name
 * into numbered slots, playing under a per-slot instance cap, looping, volume, pause and resume
 * with the app, stopping, unloading, and releasing finished players on a later tick. Each
 * MediaPlayer that is created is recorded, so a test can check its shadow state. The slot number
 * returned by loadSoundFile is passed to every other call. A -1 from playSoundFile means nothing
 * played.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SoundTest extends GameTestBase {
    /**
     * Filled by the create listener in setUpSounds in creation order, so players.get(0) is the
     * first player a test made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The phone's part: every file plays for one second. Sounds come from the download folder. */
    @Before
    public void setUpSounds() throws Exception {
        // Every source reports a 1000 ms duration and no preparation delay, so a non-looping play
        // completes once the looper is idled a little past one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Only door.wav and music.ogg exist, each holding 64 zero bytes; every other name the
        // tests use has no file.
        for (String name : new String[] {"door.wav", "music.ogg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), name))) {
                out.write(new byte[64]);
            }
        }
    }

    private static ShadowMediaPlayer.State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    @Test
    public void soundsLoadPlayLoopPauseAndStop() {
        // The second argument is the per-slot instance cap; it is 2 here, though only one instance
        // plays.
        int door = VirtualFamilies2.loadSoundFile("door.wav", 2);
        assertEquals(door, VirtualFamilies2.playSoundFile(door, true));
        assertTrue(VirtualFamilies2.isSoundFilePlaying(door));
        MediaPlayer player = players.get(0);
        assertTrue(player.isLooping());
        // A volume of 500 must come out as a player volume of 0.5.
        VirtualFamilies2.setSoundFileVolume(door, 500);
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);

        // Pausing the app must stop the looping sound, and resuming must restart it without
        // another playSoundFile.
        app.pause();
        assertFalse(VirtualFamilies2.isSoundFilePlaying(door));
        app.resume();
        assertTrue(VirtualFamilies2.isSoundFilePlaying(door));

        VirtualFamilies2.stopSoundFile(door);
        assertFalse(VirtualFamilies2.isSoundFilePlaying(door));
        // Stopping releases the player at once, leaving it in END, whereas a sound that finishes
        // by itself waits for a later tick (see the last test).
        assertEquals(ShadowMediaPlayer.State.END, state(player));
        VirtualFamilies2.unloadSoundFile(door);
        // Once a slot is unloaded, playing that slot number gives -1.
        assertEquals(-1, VirtualFamilies2.playSoundFile(door, false));
        // An unloaded slot is passed over when the audio is destroyed.
        VirtualFamilies2.destroyAudio();
    }

    @Test
    public void aMissingWavFallsBackToOggAndAMissingSoundDoesNotPlay() {
        // music.wav was not written, yet it plays, because music.ogg stands in for it; none.wav
        // has no file in either form, so playing it gives -1.
        int music = VirtualFamilies2.loadSoundFile("music.wav", 1);
        assertEquals(music, VirtualFamilies2.playSoundFile(music, false));
        int missing = VirtualFamilies2.loadSoundFile("none.wav", 1);
        assertEquals(-1, VirtualFamilies2.playSoundFile(missing, false));
        // A null name is refused with -1.
        assertEquals(-1, VirtualFamilies2.loadSoundFile(null, 1));
    }

    @Test
    public void theInstanceCapHoldsUntilAnInstanceStops() {
        int door = VirtualFamilies2.loadSoundFile("door.wav", 1);
        assertEquals(door, VirtualFamilies2.playSoundFile(door, false));
        // With a cap of 1, a second play while the first is still running is refused with -1.
        assertEquals(-1, VirtualFamilies2.playSoundFile(door, false));
        VirtualFamilies2.stopSoundFile(door);
        assertEquals(door, VirtualFamilies2.playSoundFile(door, false));
        // The play after stopping makes a new player, so two exist in all.
        assertEquals(2, players.size());
    }

    @Test
    public void unloadedSlotsAreReusedLowestFirst() {
        int a = VirtualFamilies2.loadSoundFile("a.wav", 1);
        VirtualFamilies2.loadSoundFile("b.wav", 1);
        int c = VirtualFamilies2.loadSoundFile("c.wav", 1);
        VirtualFamilies2.unloadSoundFile(c);
        VirtualFamilies2.unloadSoundFile(a);
        // Freed slots are refilled lowest first, whatever order they were unloaded in, and
        // numbering goes past c only after that; for example, if a, b and c were 0, 1 and 2, then
        // d gets 0, e gets 2 and f gets 3.
        assertEquals(a, VirtualFamilies2.loadSoundFile("d.wav", 1));
        assertEquals(c, VirtualFamilies2.loadSoundFile("e.wav", 1));
        assertEquals(c + 1, VirtualFamilies2.loadSoundFile("f.wav", 1));
    }

    @Test
    public void aFinishedSoundIsReleasedByTheFirstTickTwoSecondsAfterItWasRetired() throws Exception {
        int door = VirtualFamilies2.loadSoundFile("door.wav", 1);
        VirtualFamilies2.playSoundFile(door, false);
        // Idling the main looper for 1100 ms lets the 1000 ms sound complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(VirtualFamilies2.isSoundFilePlaying(door));
        // Two immediate ticks must leave the finished player unreleased; only a tick after more
        // than two seconds of real time, waited out with Thread.sleep, moves it to END.
        VirtualFamilies2.tickSound();
        VirtualFamilies2.tickSound();
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, state(players.get(0)));
        Thread.sleep(2100);
        VirtualFamilies2.tickSound();
        assertEquals(ShadowMediaPlayer.State.END, state(players.get(0)));
    }
}
