package com.applovin.mediation;

/**
 * Stand-in for an AppLovin MAX error (AppLovin MAX is not served here).
 */
public interface MaxError {
    String getMessage();
}
