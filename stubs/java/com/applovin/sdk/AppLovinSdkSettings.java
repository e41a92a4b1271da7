package com.applovin.sdk;

import android.net.Uri;

/**
 * Stand-in for AppLovin's SDK settings (AppLovin MAX is not served here): the stand-in shows no
 * consent flow and logs through android.util.Log anyway, so the settings have no effect.
 */
public class AppLovinSdkSettings {
    private final TermsAndPrivacyPolicyFlowSettings termsFlow = new TermsAndPrivacyPolicyFlowSettings();

    public void setVerboseLogging(boolean verbose) {
    }

    public TermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsFlow;
    }

    public static class TermsAndPrivacyPolicyFlowSettings {
        public void setEnabled(boolean enabled) {
        }

        public void setPrivacyPolicyUri(Uri uri) {
        }

        public void setTermsOfServiceUri(Uri uri) {
        }
    }
}
