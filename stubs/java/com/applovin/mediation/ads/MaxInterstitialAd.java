package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

/**
 * Stand-in for AppLovin MAX's interstitial (an ad service, not served here); see StandInAd.
 */
public class MaxInterstitialAd extends StandInAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        setAdListener(listener);
    }

    public void showAd(String placement) {
        show(false);
    }
}
