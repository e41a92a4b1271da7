package com.appsflyer;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the AppsFlyer SDK (AppsFlyer is not served, and its servers can't be reached here):
 * logs what it is given under the tag "AppsFlyer". Purchase validation needs AppsFlyer's servers,
 * so it answers failure to the registered validator listener.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerInAppPurchaseValidatorListener mValidatorListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        android.util.Log.i(TAG, "init " + devKey);
        return this;
    }

    public void start(Context context, String devKey) {
        android.util.Log.i(TAG, "start " + devKey);
    }

    public void setCustomerUserId(String id) {
        android.util.Log.i(TAG, "setCustomerUserId " + id);
    }

    public void setDebugLog(boolean debug) {
        android.util.Log.i(TAG, "setDebugLog " + debug);
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        mValidatorListener = listener;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        android.util.Log.i(TAG, "logEvent " + eventName + " " + new TreeMap<>(eventValues));
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        android.util.Log.i(TAG, "validateAndLogInAppPurchase " + price + " " + currency + " " + purchaseData);
        if (mValidatorListener != null) {
            mValidatorListener.onValidateInAppFailure("no validation server");
        }
    }
}
