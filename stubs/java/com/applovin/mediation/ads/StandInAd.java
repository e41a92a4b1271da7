package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * Part of the AppLovin MAX stand-in (an ad service, not served here): a full-screen ad that
 * always loads and, when shown, is displayed and then hidden at once. Callbacks come on the main
 * thread.
 */
class StandInAd implements MaxAd {
    private static final String TAG = "MaxAd";
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private MaxAdListener mListener;
    private boolean mReady;

    StandInAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    void setAdListener(MaxAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        android.util.Log.i(TAG, "loadAd " + mAdUnitId);
        mMain.post(new Runnable() {
            public void run() {
                mReady = true;
                mListener.onAdLoaded(StandInAd.this);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * A rewarded ad reports its reward, of amount 0, before it is displayed.
     */
    void show(final boolean rewarded) {
        android.util.Log.i(TAG, "showAd " + mAdUnitId);
        mReady = false;
        mMain.post(new Runnable() {
            public void run() {
                if (rewarded) {
                    ((MaxRewardedAdListener) mListener).onUserRewarded(StandInAd.this, new MaxReward() {
                        public int getAmount() {
                            return 0;
                        }
                    });
                }
                mListener.onAdDisplayed(StandInAd.this);
                mListener.onAdHidden(StandInAd.this);
            }
        });
    }
}
