package com.swrve.sdk.messaging;

/**
 * Stand-in for Swrve's in-app message button callback (Swrve is not served here).
 */
public interface SwrveCustomButtonListener {
    void onAction(String action);
}
