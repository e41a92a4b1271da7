package com.applovin.mediation;

/**
 * Stand-in for an AppLovin MAX ad (AppLovin MAX is not served here).
 */
public interface MaxAd {
    String getAdUnitId();

    String getNetworkName();
}
