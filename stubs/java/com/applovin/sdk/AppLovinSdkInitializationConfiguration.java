/*
 * Carries the SDK key and mediation provider to AppLovinSdk.initialize, which here only logs them.
 */
package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for AppLovin's initialisation settings (AppLovin MAX is not served here).
 */
public class AppLovinSdkInitializationConfiguration {
    final String sdkKey;
    final String mediationProvider;

    private AppLovinSdkInitializationConfiguration(String sdkKey, String mediationProvider) {
        this.sdkKey = sdkKey;
        this.mediationProvider = mediationProvider;
    }

    public static Builder builder(String sdkKey, Context context) {
        return new Builder(sdkKey);
    }

    public static class Builder {
        private final String sdkKey;
        private String mediationProvider;

        Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setMediationProvider(String provider) {
            mediationProvider = provider;
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider);
        }
    }
}
