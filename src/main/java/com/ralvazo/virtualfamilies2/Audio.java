/*
 * Plays sounds through numbered slots: loadSoundFile stores a SoundFile for an asset path and
 * returns its slot index, which later play, stop, volume, query and unload calls take. Each play
 * creates a Sound that owns one MediaPlayer and is recorded both in its SoundFile and in mPlaying.
 * tick must be called regularly: it moves sounds that have stopped into mWaitingToRelease and
 * fully cleans them up two seconds later. Every public method synchronizes on mFiles, so the slot
 * table and both Sound sets are only changed under that lock. While the context is null, every new
 * play fails.
 */
package com.ralvazo.virtualfamilies2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Audio
{
    /**
     * Copied from VirtualFamilies2.DEBUG once, when this class is initialised.
     */
    private static boolean DEBUG = VirtualFamilies2.DEBUG;
    private static boolean VERY_DEBUG = false;   // set only for very detailed debugging
    static String TAG = "Audio";   // used for log messages

    private static final boolean STOP_OLDEST_INSTANCE = false;

    private static final boolean STOP_IF_RELEASING = false;
    
    private Context mContext;
    /**
     * Slot table indexed by the values loadSoundFile returns; an unloaded slot holds null and can
     * be reused. It is also the lock object for all public methods.
     */
    private final ArrayList<SoundFile> mFiles = new ArrayList<SoundFile>();
    /**
     * One loaded path plus the Sound instances currently started from it, capped at
     * mMaxInstanceCount.
     */
    private class SoundFile
        {
        private float mVolume = 1.0f;
        private ArrayList<Sound> mSounds = new ArrayList<Sound>();
        private String mPath;
        /**
         * If this is zero or negative, play always returns null, because the size check can never
         * pass.
         */
        private int mMaxInstanceCount;
        SoundFile(String path, int maxInstanceCount)
            {
            mPath = path;
            mMaxInstanceCount = maxInstanceCount;
            }
        /**
         * Returns the new Sound, or null when the cap is still reached after pruning or when the
         * player fails to start. Pruning only happens at the cap: with a cap of 2 and two
         * instances, one of which has finished, the finished one is dropped and the new one is
         * allowed.
         */
        Sound play(boolean loop)
            {
            if (mSounds.size() >= mMaxInstanceCount)
                {
                // for any dead sounds, just clean them up
                for(int i = 0; i < mSounds.size(); i++)
                    {
                    if (!mSounds.get(i).isPlaying())
                        {
                        mSounds.remove(i);
                        // Steps back so the element that shifted into slot i is checked too.
                        i--;
                        }
                    }
                if (mSounds.size() >= mMaxInstanceCount)
                    {
                    // max instances reached, return failure
                    if (DEBUG) android.util.Log.d(TAG, "Not playing due to max instances: " + mPath);
                    return null;
                    }
                }

            Sound sound = new Sound(this);
            // The volume is set before play so the new MediaPlayer starts at this file's current
            // volume.
            sound.setVolume(mVolume);
            boolean success = sound.play(loop);
            if (success)
                {
                // Only sounds that actually started are tracked, so a failed start never uses up
                // an instance.
                mSounds.add(sound);
                return sound;
                }
            else
                {
                return null;
                }
            }
        /**
         * Removes by identity, and removes every occurrence; called from Sound.cleanup.
         */
        void cleanup(Sound sound)
            {
            for(int i = 0; i < mSounds.size(); i++)
                {
                if (mSounds.get(i) == sound)
                    {
                    mSounds.remove(i);
                    i--;
                    }
                }
            }
        /**
         * Releases each instance's player but leaves the instances in mSounds; they then report
         * not playing and are pruned by play or retired through tick.
         */
        void stop()
            {
            for(Sound sound : mSounds)
                {
                sound.stop();
                }
            }
        boolean isPlaying()
            {
            for(Sound sound : mSounds)
                {
                if (sound.isPlaying())
                    {
                    return true;
                    }
                }
            return false;
            }
        String getPath()
            {
            return mPath;
            }
        /**
         * The stored value applies to instances created later, and is also pushed to those already
         * in the list.
         */
        void setVolume(float volume)
            {
            mVolume = volume;
            for(Sound sound : mSounds)
                {
                sound.setVolume(mVolume);
                }
            }
        }

    
    /**
     * MAX_VALUE means no free slot is known, so allocateSoundFileIndex skips its scan and appends;
     * unloadSoundFile lowers it.
     */
    private int mFirstUnusedSoundFile = Integer.MAX_VALUE;  // optimization: the index of the first location in mFiles which is known to be unused 

    /**
     * Filled by playSoundFile; tick removes sounds that are no longer playing and hands them to
     * mWaitingToRelease.
     */
    private Set<Sound> mPlaying = new HashSet<Sound>();   // set of Sounds currently playing

    /**
     * One playback of a SoundFile. mMediaPlayer is null before play, and after stop, an error, a
     * failed play or cleanup.
     */
    private class Sound implements MediaPlayer.OnErrorListener
        {
        private MediaPlayer mMediaPlayer;
        private SoundFile mFile;
        private float mVolume = 1.0f;
        public double mCleanupTime;   // timestamp when it's safe to release this mediaplayer object (only valid if not playing and this is in the mWaitingToRelease set)
        /**
         * Set only when this sound's pause actually succeeded, so onResume restarts only what was
         * paused.
         */
        private boolean mPaused = false;
        Sound(SoundFile file)
            {
            mFile = file;
            }
        /**
         * Final teardown, run by tick after the release delay: frees the player and detaches this
         * Sound from its SoundFile.
         */
        void cleanup()
            {
            resetAndRelease(mMediaPlayer);
            mMediaPlayer = null;
            mFile.cleanup(this);
            }
        /**
         * reset and release are in separate try blocks, so a failing reset still lets release run.
         * Exceptions are logged and not rethrown, and a null player is ignored.
         */
        private void resetAndRelease(MediaPlayer player)
            {
            if (player != null)
                {
                try
                    {
                    player.reset();
                    }
                catch (Exception e)
                    {
                    android.util.Log.e(TAG, "Exception during reset: " + e);
                    }
                try
                    {
                    player.release();
                    }
                catch (Exception e)
                    {
                    android.util.Log.e(TAG, "Exception during release: " + e);
                    }
                }
            }

        /**
         * Tries the app's assets first and then VirtualFamilies2.openFd. Exceptions from either
         * are swallowed, and null means neither source has the name.
         */
        AssetFileDescriptor openFd(final String fileName)
            {
            try
                {
                AssetFileDescriptor ret = mContext.getAssets().openFd(fileName);
                if (ret != null)
                    {
                    return ret;
                    }
                }
            catch(Exception e)
                {
                }
            try
                {
                AssetFileDescriptor ret = VirtualFamilies2.openFd(fileName);
                if (ret != null)
                    {
                    return ret;
                    }
                }
            catch(Exception e)
                {
                }
            return null;
            }
            
        /**
         * Returns false when there is no context, when the file cannot be found, or on any
         * exception. After an exception the half-built player is released, so mMediaPlayer is null
         * again.
         */
        boolean play(boolean loop)
            {
            try
                {
                if (mContext == null)
                    {
                    // This will be null after the context has been destroyed
                    return false;
                    }
                AssetFileDescriptor afd = null;
                try
                    {
                    afd = openFd(mFile.getPath());
                    }
                catch(Exception e)
                    {
                    }
                if (afd == null)
                    {
                    // fall back to the same name with an .ogg extension
                    try
                        {
                        String path = mFile.getPath();
                        int id = path.lastIndexOf('.');
                        // For "a/b.wav" this gives "a/b.ogg". A path with no '.' makes lastIndexOf
                        // return -1, substring throws, the catch swallows it and the sound is
                        // reported as missing.
                        path = path.substring(0, id) + ".ogg";
                        afd = openFd(path);
                        }
                    catch(Exception e)
                        {
                        }
                    if (afd == null)
                        {
                        // Sound file not found.
                        if (DEBUG) android.util.Log.w(TAG, "*** Missing sound: " + mFile.getPath());
                        return false;
                        }
                    }

                mMediaPlayer = new MediaPlayer();

                // The caller must close the descriptor, and MediaPlayer allows this as soon as
                // setDataSource returns or throws.
                try
                    {
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                finally
                    {
                    afd.close();
                    }

                // Synchronous prepare; it must finish before setVolume and start.
                mMediaPlayer.prepare();

                mMediaPlayer.setVolume(mVolume, mVolume);
                mMediaPlayer.setLooping(loop);
                mMediaPlayer.start();
                mMediaPlayer.setLooping(loop);  // looping is set again after start
                // Errors reported by the player from here on go to onError.
                mMediaPlayer.setOnErrorListener(this);
                if (DEBUG) android.util.Log.d(TAG, "Started sound: " + mFile.getPath() + " volume: " + mVolume + " looped: " + loop);
                return true;
                }
            catch(Exception e)
                {
                android.util.Log.e(TAG,"Sound.play exception: " + e);
                resetAndRelease(mMediaPlayer);
                mMediaPlayer = null;
                return false;
                }
            }


        /**
         * Releases the player so isPlaying returns false and tick retires this Sound. Returning
         * false also lets MediaPlayer call its completion listener.
         */
        @Override
        public boolean onError(MediaPlayer who, int what, int extra)
            {
            android.util.Log.e(TAG, "*** MEDIAPLAYER ERROR! who: " + mFile.getPath() + "  what: " + what + " extra: " + extra);
            resetAndRelease(mMediaPlayer);
            mMediaPlayer = null;
            return false; // return false so that rest of cleanup takes place
            }

        
        /**
         * Releases the player at once. The Sound stays in mPlaying until tick notices it has
         * stopped.
         */
        void stop()
            {
            if (mMediaPlayer == null)
                {
                return;
                }
            resetAndRelease(mMediaPlayer);
            mMediaPlayer = null;
            }
    
        /**
         * Reports false when there is no player or when the query throws, for example when the
         * player is in an error state.
         */
        boolean isPlaying()
            {
            if (mMediaPlayer == null)
                {
                return false;
                }
            boolean playing = false;
            try
                {
                playing = mMediaPlayer.isPlaying();
                }
            catch(Exception e)
                {
                android.util.Log.e(TAG,"Sound.isPlaying exception: " + e);
                return false;
                }
            return playing;
            }
        
        void onPause()
            {
            // Guarded so a second pause without a resume does nothing.
            if (!mPaused)
                {
                try 
                    {
                    if (mMediaPlayer != null)
                        {
                        mMediaPlayer.pause();
                        mPaused = true;
                        }
                    }
                catch(Exception e)
                    {
                    android.util.Log.e(TAG,"Sound.onPause exception: " + e);
                    }
                }
            }

        // Only restarts a sound that was paused by onPause
        void onResume()
            {
            if (mPaused)
                {
                try 
                    {
                    if (mMediaPlayer != null)
                        {
                        mMediaPlayer.start();
                        }
                    // Cleared even when there is no player, so one onResume always ends the paused
                    // state.
                    mPaused = false;
                    }
                catch(Exception e)
                    {
                    android.util.Log.e(TAG,"Sound.onResume exception: " + e);
                    }
                try
                    {
                    // The stored volume is reapplied after the restart.
                    mMediaPlayer.setVolume(mVolume, mVolume);
                    }
                catch(Exception e)
                    {
                    android.util.Log.e(TAG,"Sound.onResume exception setting volume: " + e);
                    }
                }
            }


        /**
         * Stores the volume even when there is no player, so a later play picks it up; both stereo
         * channels get the same value.
         */
        void setVolume(float volume)
            {
            mVolume = volume;
            if (mMediaPlayer != null)
                {
                try
                    {
                    mMediaPlayer.setVolume(mVolume, mVolume);
                    }
                catch(Exception e)
                    {
                    android.util.Log.e(TAG,"Sound.setVolume exception: " + e);
                    }
                }
            }
        
        }
        
    /**
     * Each entry's mCleanupTime is set by tick; when that time passes, cleanup is called and the
     * entry is removed.
     */
    private Set<Sound> mWaitingToRelease = new HashSet<Sound>();   // set of Sounds which have stopped playing and are awaiting release
    
    Audio(Context context)
        {
        mContext = context;
        }

    /**
     * After this call every new play fails until onNewContext supplies a context. Players that are
     * already running carry on.
     */
    public void onContextDestroyed()
        {
        mContext = null;
        }

    public void onNewContext(Context context)
        {
        mContext = context;
        }

    /**
     * Stops every loaded file and empties the slot table, so every index handed out so far is
     * invalid afterwards.
     */
    public void onDestroy()
        {
        synchronized(mFiles)
            {
            // Stop all sounds, dispose all mediaplayers
            for(SoundFile file : mFiles)
                {
                if (file != null)  // unloaded slot
                    file.stop();
                }
            mFiles.clear();
            }
        }
    
    /**
     * Runs two passes. The first cleans up waiting sounds whose time has come; the second moves
     * sounds that have stopped into the waiting set. Because release runs first, a sound found
     * stopped at cur = 10.0 gets time 12.0 and is cleaned up on the first tick with cur of 12.0 or
     * more, never in the tick that queued it.
     */
    public void tick()
        {
        synchronized(mFiles)
            {
            // Seconds since the epoch, the same unit as mCleanupTime.
            double cur = System.currentTimeMillis() / 1000.0;
            
            // Clean up the ones that are waiting if ready to
            boolean cleaned = false;
            Iterator<Sound> iter = mWaitingToRelease.iterator();
            while(iter.hasNext())
                {
                Sound sound = iter.next();
                if (cur >= sound.mCleanupTime)
                    {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // looping over the set.
                    iter.remove();
                    sound.cleanup();
                    cleaned = true;
                    }
                }
            
            iter = mPlaying.iterator();
            while(iter.hasNext())
                {
                Sound sound = iter.next();
                if (!sound.isPlaying())
                    {
                    mWaitingToRelease.add(sound);
                    sound.mCleanupTime = cur + 2.0;  // let 2 seconds pass before actually cleaning up
                    iter.remove();
                    }
                }
            
            if (VERY_DEBUG && cleaned)
                {
                android.util.Log.d(TAG, "" + mPlaying.size() + " sound(s) now playing.");
                }
            }
        }
    

    /**
     * Returns -1 for a null path, otherwise the slot index. Loading the same path twice gives two
     * independent slots.
     */
    public int loadSoundFile(String path, int maxInstanceCount)
        {
        synchronized(mFiles)
            {
            if (path == null)
                {
                return -1;
                }

            // The index is an existing null slot or a freshly appended one, so the set call below
            // is always in range.
            int index = allocateSoundFileIndex();
            SoundFile file = new SoundFile(path, maxInstanceCount);
            mFiles.set(index, file);
            return index;
            }
        }
    
    /**
     * Scans from the hint for a null slot and moves the hint past it; if none is found it appends
     * a slot and resets the hint. For example, with slots [A, null, C], unloadSoundFile(1) sets
     * the hint to 1. The next call returns 1 and sets the hint to 2. The call after that finds C
     * at 2, appends, returns 3 and sets the hint to MAX_VALUE.
     */
    private int allocateSoundFileIndex()
        {
        synchronized(mFiles)
            {
            // See if there's an available location in the array, starting with a known hint of first unused index
            for(int i = mFirstUnusedSoundFile; i < mFiles.size(); i++)
                {
                if (mFiles.get(i) == null)
                    {
                    mFirstUnusedSoundFile = i + 1;
                    return i;
                    }
                }
            
            mFiles.add(null);  // no space, so add a new one
            mFirstUnusedSoundFile = Integer.MAX_VALUE;
            return mFiles.size() - 1;
            }
        }
    
    public void unloadSoundFile(int index)
        {
        synchronized(mFiles)
            {
            try
                {
                // An index out of range throws here, and the exception is caught and logged below.
                SoundFile file = mFiles.get(index);
                if (file != null)
                    {
                    file.stop();
                    mFiles.set(index, null);
                    }
            
                // The hint is lowered even when the slot was already empty, which only makes the
                // next scan start earlier.
                if (index < mFirstUnusedSoundFile)
                    {
                    mFirstUnusedSoundFile = index;
                    }
                }
            catch(Exception e)
                {
                android.util.Log.e(TAG,"Audio.unloadSoundFile exception: " + e);
                }
            }
        }
    
    /**
     * On success it returns the slot index, not a handle for the single instance. It returns -1
     * for an empty slot, for the instance cap, when the start fails, or for an invalid index.
     */
    public int playSoundFile(int index, boolean loop)
        {
        synchronized(mFiles)
            {
            try
                {
                SoundFile file = mFiles.get(index);
                if (file != null)
                    {
                    Sound sound = file.play(loop);
                    if (sound == null)
                        {
                        return -1;
                        }
                        mPlaying.add(sound);
    
                    if (VERY_DEBUG)
                        {
                        android.util.Log.d(TAG, "" + mPlaying.size() + " sound(s) now playing.");
                        }
                    return index;
                    }
                }
            catch(Exception e)
                {
                android.util.Log.e(TAG,"Audio.playSoundFile exception: " + e);
                }
            return -1;
            }
        }

    /**
     * Stops every instance of that slot; the slot itself stays loaded.
     */
    public void stopSoundFile(int index)
        {
        synchronized(mFiles)
            {
            try
                {
                SoundFile file = mFiles.get(index);
                if (file != null)
                    {
                    file.stop();
                    }
                }
            catch(Exception e)
                {
                android.util.Log.e(TAG,"Audio.stopSoundFile exception: " + e);
                }
            }
        }

    /**
     * True when any instance of the slot is playing. An empty slot or an invalid index gives
     * false.
     */
    public boolean isSoundFilePlaying(int index)
        {
        synchronized(mFiles)
            {
            try
                {
                SoundFile file = mFiles.get(index);
                if (file != null)
                    {
                    return file.isPlaying();
                    }
                return false;
                }
            catch(Exception e)
                {
                android.util.Log.e(TAG,"Audio.isSoundFilePlaying exception: " + e);
                }
            return false;
            }
        }
    
    /**
     * Applies to current instances and to instances started later from this slot.
     */
    public void setSoundFileVolume(int index, float volume)
        {
        synchronized(mFiles)
            {
            try
                {
                SoundFile file = mFiles.get(index);
                if (file != null)
                    {
                    file.setVolume(volume);
                    }
                }
            catch(Exception e)
                {
                android.util.Log.e(TAG,"Audio.setSoundFileVolume exception: " + e);
                }
            }
        }

    
    /**
     * Audio-wide pause state; it makes repeated onPause or onResume calls do nothing.
     */
    private boolean mPaused = false;
    /**
     * Pauses only the sounds in mPlaying. Sounds already waiting for release are left alone.
     */
    public void onPause()
        {
        synchronized(mFiles)
            {
            if (mPaused)
                {
                return;
                }
    
            Iterator<Sound> iter = mPlaying.iterator();
            while(iter.hasNext())
                {
                Sound sound = iter.next();
                sound.onPause();
                }
            mPaused = true;
            }
        }

    public void onResume()
        {
        synchronized(mFiles)
            {
            if (!mPaused)
                {
                return;
                }
            
            Iterator<Sound> iter = mPlaying.iterator();
            while(iter.hasNext())
                {
                Sound sound = iter.next();
                sound.onResume();
                }
            mPaused = false;
            }
        }

    }
