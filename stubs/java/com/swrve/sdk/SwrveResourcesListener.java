package com.swrve.sdk;

/**
 * Stand-in for Swrve's resources callback (Swrve is not served here).
 */
public interface SwrveResourcesListener {
    void onResourcesUpdated();
}
