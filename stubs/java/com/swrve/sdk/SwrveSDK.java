package com.swrve.sdk;

import android.app.Application;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.SwrveCustomButtonListener;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the Swrve SDK (Swrve is not served, and its servers can't be reached here): logs
 * what it is given under the tag "Swrve", keeps a user id, and has a resource manager with no
 * remote resources, so a resources listener is told once, at once.
 */
public class SwrveSDK {
    private static final String TAG = "Swrve";

    private static String sUserId;
    private static final SwrveResourceManager sResourceManager = new SwrveResourceManager();

    /**
     * Throws IllegalArgumentException for an app id below 1 or an empty API key.
     */
    public static void createInstance(Application application, int appId, String apiKey, SwrveConfig config) {
        if (appId <= 0 || apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("Swrve app id and API key are required");
        }
        sUserId = UUID.randomUUID().toString();
        android.util.Log.i(TAG, "createInstance " + appId + " user " + sUserId);
    }

    public static String getUserId() {
        return sUserId;
    }

    /**
     * With no remote in-app messages there are no buttons, so the listener is never called.
     */
    public static void setCustomButtonListener(SwrveCustomButtonListener listener) {
    }

    public static void setResourcesListener(SwrveResourcesListener listener) {
        listener.onResourcesUpdated();
    }

    public static SwrveResourceManager getResourceManager() {
        return sResourceManager;
    }

    public static void userUpdate(Map<String, String> attributes) {
        android.util.Log.i(TAG, "userUpdate " + new TreeMap<>(attributes));
    }

    public static void event(String name, Map<String, String> payload) {
        android.util.Log.i(TAG, "event " + name + " " + new TreeMap<>(payload));
    }

    public static void purchase(String item, String currency, int cost, int quantity) {
        android.util.Log.i(TAG, "purchase " + item + " " + currency + " " + cost + " " + quantity);
    }

    public static void currencyGiven(String currency, double amount) {
        android.util.Log.i(TAG, "currencyGiven " + currency + " " + amount);
    }

    public static void iap(int quantity, String productId, double price, String currency) {
        android.util.Log.i(TAG, "iap " + quantity + " " + productId + " " + price + " " + currency);
    }

    public static void iapPlay(String productId, double price, String currency, String receipt, String signature) {
        android.util.Log.i(TAG, "iapPlay " + productId + " " + price + " " + currency);
    }
}
