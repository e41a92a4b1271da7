package com.applovin.mediation;

/**
 * Stand-in for an AppLovin MAX reward (AppLovin MAX is not served here).
 */
public interface MaxReward {
    int getAmount();
}
