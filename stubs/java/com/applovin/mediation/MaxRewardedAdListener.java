package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX's rewarded ad callbacks (AppLovin MAX is not served here).
 */
public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
