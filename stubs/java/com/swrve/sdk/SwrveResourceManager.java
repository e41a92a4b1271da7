package com.swrve.sdk;

/**
 * Stand-in for Swrve's remote resources (Swrve's servers can't be reached here): it holds no
 * resources, so every attribute is the caller's default.
 */
public class SwrveResourceManager {
    public int getAttributeAsInt(String resourceId, String attributeId, int defaultValue) {
        return defaultValue;
    }
}
