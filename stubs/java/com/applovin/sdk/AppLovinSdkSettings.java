package com.applovin.sdk;

import android.net.Uri;

/**
 * Stand-in for AppLovin's SDK settings (AppLovin MAX is not served here): keeps what is set.
 */
public class AppLovinSdkSettings {
    boolean verboseLogging;
    private final TermsAndPrivacyPolicyFlowSettings termsFlow = new TermsAndPrivacyPolicyFlowSettings();

    public void setVerboseLogging(boolean verbose) {
        verboseLogging = verbose;
    }

    public TermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsFlow;
    }

    public static class TermsAndPrivacyPolicyFlowSettings {
        boolean enabled;
        Uri privacyPolicyUri;
        Uri termsOfServiceUri;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setPrivacyPolicyUri(Uri uri) {
            privacyPolicyUri = uri;
        }

        public void setTermsOfServiceUri(Uri uri) {
            termsOfServiceUri = uri;
        }
    }
}
