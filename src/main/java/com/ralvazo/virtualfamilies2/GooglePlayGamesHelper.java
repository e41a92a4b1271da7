/*
 * Connects the game to Google Play Games achievements. Construction tries a silent sign-in and
 * registers the helper with VirtualFamilies2 as its achievements provider. Once an account with
 * the games scopes is available, the helper creates the AchievementsClient and loads the
 * achievements. Loaded states are copied into plain objects, the buffer is released, and the
 * copies are replayed into the game on its game thread. Unlock and increment calls go straight to
 * the client. Opening the achievements screen needs a prior sign-in, because it uses the same
 * client.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;

class GooglePlayGamesHelper implements VirtualFamilies2.AchievementsProvider {
    private static int RC_SIGN_IN = 9001;

    private static final String TAG = GooglePlayGamesHelper.class.getSimpleName();

    private Activity activity;
    private boolean mResolvingConnectionFailure = false;
    private boolean mAutoStartSignInFlow = true;
    private boolean mSignInClicked = false;

    /**
     * Set to true at the same points where ac is created. It stops signInSilently from running
     * twice and tells showAchievements whether the client exists.
     */
    private boolean mProbablySignedIn = false;
    /**
     * Read after achievements are restored, to open the screen if a request is pending;
     * showAchievements resets it to false.
     */
    private boolean mShowAchievements = false;
    private AchievementsClient ac;

    /**
     * Sign-in starts here, so the helper must be built with a live Activity; the task listeners
     * below are scoped to that activity.
     */
    GooglePlayGamesHelper(Activity activity) {
        this.activity = activity;
        signInSilently();
        VirtualFamilies2.setAchievementsProvider(this);
    }

    /**
     * These lifecycle and result hooks are empty; sign-in is driven only by the constructor and by
     * showAchievements.
     */
    void onStart() {}

    void onStop() {}

    void onActivityResult(int requestCode, int responseCode, Intent intent) {}

    /**
     * Returns at once if already signed in. Otherwise it checks whether the last signed-in account
     * already holds the default games scopes and, if so, uses it directly. Only when it does not
     * does it ask the sign-in client for a silent sign-in; a failed silent sign-in is ignored and
     * the player stays signed out.
     */
    private void signInSilently() {
        if (mProbablySignedIn) {
            return;
        }

        // Fetch sign in options
        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;

        if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(activity), signInOption.getScopeArray())) {
            mProbablySignedIn = true;
            ac = Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
            onFetchAchievements();
        } else {
            GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOption);
            // The listener is scoped to the activity, so the Tasks API drops it if the activity
            // stops first. On success, the client is built from the account the silent sign-in has
            // just stored.
            signInClient.silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        mProbablySignedIn = true;
                        ac = Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
                        onFetchAchievements();
                    }
                }
            });
        }
    }

    /**
     * Plain copy of one achievement, so the data stays usable after the buffer is released. A
     * non-incremental achievement is stored as 0 or 1 out of 1.
     */
    class GoogleAchievementState {
        String id;
        int currentProgress;
        int totalProgress;
    }

    /**
     * Needs ac to be set, so it is only called after sign-in. load(false) lets the client answer
     * from cached data; a failed task is dropped without restoring anything.
     */
    public void onFetchAchievements() {
        ac.load(false).addOnCompleteListener(activity,
            new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                @Override
                public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                    if(task.isSuccessful()) {
                        final ArrayList<GoogleAchievementState> stateList = new ArrayList<>();
                        AchievementBuffer buffer = task.getResult().get();
                        try {
                            for (int i = 0; i != buffer.getCount(); ++i) {
                                Achievement a = buffer.get(i);
                                if (a != null) {
                                    GoogleAchievementState as = new GoogleAchievementState();
                                    as.id = a.getAchievementId();
                                    if (a.getType() == Achievement.TYPE_INCREMENTAL) {
                                        as.currentProgress = a.getCurrentSteps();
                                        as.totalProgress = a.getTotalSteps();
                                    } else {
                                        // For example, an unlocked standard achievement gives 1/1
                                        // and a locked one 0/1, while an incremental one at 3 of
                                        // 10 steps takes the branch above and gives 3/10.
                                        as.currentProgress = a.getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
                                        as.totalProgress = 1;
                                    }
                                    stateList.add(as);
                                }
                            }
                        } catch (Exception e) {
                            // An exception part-way through keeps the entries collected so far,
                            // and those are still restored below.
                            Log.e(TAG, "Achievements load exception: " + e);
                        } finally {
                            // The buffer must be released once it has been read; the copies in
                            // stateList do not depend on it.
                            buffer.release();
                        }
                        // The listener fires on the UI thread, so restoring is handed to the
                        // engine's game thread.
                        VirtualFamilies2.queueRunnableOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                for(GoogleAchievementState a : stateList) {
                                    VirtualFamilies2.restoreAchievement(a.id, a.currentProgress, a.totalProgress);
                                }
                                if(mShowAchievements) {
                                    showAchievements();
                                }
                            }
                        });
                    }
                }
            });
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {}

    public void onConnectionSuspended(int i) {}

    ///////////////////////////////////////////////
    //
    // Main interface implementation for game use
    //
    ///////////////////////////////////////////////

    public void beginUserInitiatedSignIn() {
        mSignInClicked = true;
    }

    public boolean isProbablySignedIn() {
        return mProbablySignedIn;
    }

    /**
     * Only the unlock is sent. timesToReward is not used. Before sign-in the unlock is dropped.
     */
    public void setAchievementComplete(String id, int timesToReward) {
        if (ac != null) ac.unlock(id);
    }

    /**
     * Only the increment is sent. steps and timesToReward are not passed on. Before sign-in the
     * increment is dropped.
     */
    public void setAchievementProgress(String id, int increment, int steps, int timesToReward) {
        if (ac != null) ac.increment(id, increment);
    }

    /**
     * When not signed in, this only starts a silent sign-in; the screen does not open on this
     * call. When signed in, it clears the pending flag and, on the UI thread, asks the client for
     * the achievements intent, which is launched for a result if it is non-null.
     */
    public void showAchievements() {
        if(!mProbablySignedIn) {
            signInSilently();
        } else {
            mShowAchievements = false;
            VirtualFamilies2.queueRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ac.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
                                if (intent == null) {
                                    return;
                                }
                                activity.startActivityForResult(intent, 19533);
                            }
                        });
                        // Runs as soon as the intent is requested, before the asynchronous success
                        // callback launches the activity.
                        VirtualFamilies2.startingActivity();
                    } catch(Exception e) {
                        // Only exceptions thrown while requesting the intent land here; a failed
                        // task simply never launches the screen.
                        Log.e(TAG, "Exception trying to show achievements: " + e);
                    }
                }
            });
        }
    }
}
