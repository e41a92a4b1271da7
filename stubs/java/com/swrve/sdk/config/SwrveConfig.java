package com.swrve.sdk.config;

/**
 * Stand-in for Swrve's settings (Swrve is not served here): the defaults, with nothing to set.
 */
public class SwrveConfig {
}
