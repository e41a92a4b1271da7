package com.ralvazo.virtualfamilies2;

/**
 * Build constants. This build is the googlePlay flavor.
 */
public final class BuildConfig {
    public static final String FLAVOR = "googlePlay";
}
