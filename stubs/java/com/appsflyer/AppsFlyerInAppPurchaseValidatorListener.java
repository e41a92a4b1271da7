package com.appsflyer;

/**
 * Stand-in for AppsFlyer's purchase validation callbacks (AppsFlyer is not served here).
 */
public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
