/*
 * Connects the game to Google Play Games sign-in and achievements through a GameHelper that is
 * created lazily, and forwards activity lifecycle calls and results to it. onCreate must run
 * first, because it creates the helper and registers this object as its listener. Most other calls
 * do nothing while the helper is null. After a successful sign-in, achievement states are loaded,
 * turned into step counts, and replayed to the game on its own thread. Asking to show achievements
 * while not signed in records the request and starts sign-in, and the screen opens after a
 * successful load.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;

class GooglePlayGamesSupport implements GameHelper.GameHelperListener, VirtualFamilies2.AchievementsProvider
{
    static String TAG = "GooglePlayGamesSupport";

    /**
     * Bit flags that can be combined into requestedClients. For example, CLIENT_GAMES |
     * CLIENT_PLUS is 3. The combined value goes to GameHelper unchanged.
     */
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;
    public static final int CLIENT_APPSTATE = 4;
    public static final int CLIENT_ALL = 15;

    GooglePlayGamesSupport(Activity activity)
    {
        this(activity, CLIENT_GAMES);
    }

    GooglePlayGamesSupport(Activity activity, int requestedClients)
    {
        mActivity = activity;
        mRequestedClients = requestedClients;
    }

    /**
     * A signed-in user goes straight to the achievements screen. Otherwise sign-in starts on the
     * UI thread if a helper exists. With no helper, the call does nothing.
     */
    public void beginUserInitiatedSignIn()
    {
        if (isSignedIn())
        {
            showAchievements();
        }
        else if (mHelper != null)
        {
            VirtualFamilies2.queueRunnableOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The game is told that an activity is starting before the sign-in flow is
                        // launched.
                        VirtualFamilies2.startingActivity();
                        mHelper.beginUserInitiatedSignIn();
                    }
                    catch (Exception e)
                    {
                        // The exception is only logged and not rethrown, so the queued runnable
                        // ends quietly.
                        android.util.Log.e(TAG, "Exception while initiating sign in: " + e);
                    }
                }
            });
        }
    }

    /**
     * Requires the helper. Before onCreate or after onDestroy, mHelper is null and this throws
     * NullPointerException, as getInvitationId does.
     */
    protected GoogleApiClient getApiClient()
    {
        return mHelper.getApiClient();
    }

    /**
     * Builds the helper once with the requested client flags and reuses it until onDestroy clears
     * it.
     */
    public GameHelper getGameHelper()
    {
        if (mHelper == null)
        {
            mHelper = new GameHelper(mActivity, mRequestedClients);
            // disable debug logs
            mHelper.enableDebugLog(false);
        }
        return mHelper;
    }

    public String getInvitationId()
    {
        return mHelper.getInvitationId();
    }

    public boolean isProbablySignedIn()
    {
        // Returns the flag cached by the sign-in callbacks, whereas isSignedIn asks the helper on
        // every call.
        return mProbablySignedIn;
    }

    public boolean isSignedIn()
    {
        return mHelper != null && mHelper.isSignedIn();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mHelper != null)
        {
            mHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        GameHelper helper = getGameHelper();
        helper.setup(this);
    }

    public void onDestroy()
    {
        // With no helper, the null-guarded methods do nothing. A later onCreate builds a new
        // helper.
        mHelper = null;
    }

    public void onSignInFailed()
    {
        mProbablySignedIn = false;
    }

    public void onSignInSucceeded()
    {
        // Taken from the helper's real state rather than assumed true because this callback ran.
        mProbablySignedIn = isSignedIn();
        if (isSignedIn())
        {
            // Loads without forcing a reload. The callback below runs later, when the result
            // arrives.
            final PendingResult<Achievements.LoadAchievementsResult> pendingResult = Games.Achievements.load(getApiClient(), false);
            pendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
            {
                @Override
                public void onResult(final Achievements.LoadAchievementsResult achievementsResult)
                {
                    // Any status other than STATUS_OK skips both the restore and any pending
                    // achievement display.
                    if (achievementsResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
                    {
                        final ArrayList<AchievementState> stateList = new ArrayList<AchievementState>();
                        AchievementBuffer achievementBuffer = achievementsResult.getAchievements();
                        try
                        {
                            for (int i = 0; i != achievementBuffer.getCount(); i++)
                            {
                                Achievement achievement = achievementBuffer.get(i);
                                // Null entries are skipped, so the list can be shorter than the
                                // buffer count.
                                if (achievement != null)
                                {
                                    AchievementState state = new AchievementState();
                                    state.id = achievement.getAchievementId();
                                    // Incremental achievements keep their real step counts. All
                                    // others become 0 or 1 out of 1. For example, an unlocked
                                    // standard achievement gives 1/1 and a locked one gives 0/1.
                                    if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
                                    {
                                        state.currentProgress = achievement.getCurrentSteps();
                                        state.totalProgress = achievement.getTotalSteps();
                                    }
                                    else
                                    {
                                        state.currentProgress = achievement.getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
                                        state.totalProgress = 1;
                                    }
                                    stateList.add(state);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // If reading fails part way, the states gathered so far are still
                            // restored below.
                            android.util.Log.e(TAG, "Achievements load exception: " + e);
                        }
                        finally
                        {
                            // The buffer is released in every case, including after an exception.
                            achievementBuffer.release();
                        }

                        // Only the copied states reach the game thread, so the released buffer is
                        // never read there.
                        VirtualFamilies2.queueRunnableOnGameThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Restore state
                                for (AchievementState state : stateList)
                                {
                                    VirtualFamilies2.restoreAchievement(state.id, state.currentProgress, state.totalProgress);
                                }

                                // Show achievements (if requested)
                                if (mShowAchievements)
                                {
                                    showAchievements();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    public void onStart()
    {
        if (mHelper != null)
        {
            mHelper.onStart(mActivity);
        }
    }

    public void onStop()
    {
        if (mHelper != null)
        {
            mHelper.onStop();
        }
    }

    public void reconnectClients()
    {
        if (mHelper != null)
        {
            mHelper.reconnectClient();
        }
    }

    @Override
    public void setAchievementComplete(String achievementID, int level)
    {
        // Unlocks only while signed in. Otherwise the unlock is dropped, not queued for later.
        if (isSignedIn())
        {
            Games.Achievements.unlock(getApiClient(), achievementID);
        }
    }

    @Override
    public void setAchievementProgress(String achievementId, int numSteps, int currentProgress, int totalProgress)
    {
        // Sends numSteps as an increment, only while signed in. Otherwise the progress is dropped.
        if (isSignedIn())
        {
            Games.Achievements.increment(getApiClient(), achievementId, numSteps);
        }
    }

    @Override
    public void showAchievements()
    {
        // Decides using the cached flag, so the screen is not opened before the sign-in callback
        // has confirmed sign-in.
        if (!mProbablySignedIn)
        {
            // Once we report success, we need to make sure we actually show the achievements,
            // so note the attempt to eventually do the actual intent.
            mShowAchievements = true;
            beginUserInitiatedSignIn();
        }
        else
        {
            mShowAchievements = false;
            VirtualFamilies2.queueRunnableOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Runs on the UI thread. startingActivity is reached only if starting the
                        // intent did not throw.
                        mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 0x4C4D);
                        VirtualFamilies2.startingActivity();
                    }
                    catch (Exception e)
                    {
                        android.util.Log.e(TAG, "Exception trying to show achievements: " + e);
                    }
                }
            });
        }
    }

    public void showAlert(String title, String message)
    {
        // Without a helper, no dialog is shown.
        if (mHelper != null)
        {
            mHelper.makeSimpleDialog(title, message).show();
        }
    }

    public void signOut()
    {
        if (mHelper != null)
        {
            mHelper.signOut();
        }
    }

    private Activity mActivity;
    private GameHelper mHelper;
    /**
     * Both constructors overwrite this default.
     */
    private int mRequestedClients = CLIENT_GAMES;
    /**
     * Set when showing achievements had to wait for sign-in. Read after achievements load, so the
     * screen opens then.
     */
    private boolean mShowAchievements = false;
    /**
     * Cleared on sign-in failure and set from the helper's state on success. It starts false, so
     * the first request to show achievements goes through sign-in.
     */
    private boolean mProbablySignedIn = false;

    /**
     * Plain copy of one achievement's id and progress, so the data outlives the buffer that held
     * it.
     */
    private static class AchievementState
    {
        public String id;
        public int currentProgress = 0;
        public int totalProgress = 0;
    }
}
