/*
 * Checks how interstitial and rewarded video ads, run through the ApplovinHelper that
 * VirtualFamilies2 holds, report back to the engine and to Swrve. Each ad end reaches the engine
 * as a native call. Each completion or load failure is logged as a Swrve event tagged with its ad
 * type, provider and trigger or reason.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

public class AdsTest extends GameTestBase {
    @Test
    public void interstitialsAndRewardedVideosRunAndReportTheirEnd() throws Exception {
        VirtualFamilies2.runInterstitial("level_end");
        idle();
        VirtualFamilies2.playVideoAd("coins", "shop");
        idle();
        // The rewarded video sets the reward of 150 coins, then reports its end, then marks the
        // coins zone ready.
        assertEquals(Arrays.asList("nativeOnInterstitialEnd(true)",
                "nativeSetRewardCoinsForVideoAd(150)", "nativeOnVideoAdEnd(true)", "nativeSetVideoAdReady(coins, true)"), engine());
        assertEquals(Arrays.asList(
                "event ad_complete {ad_type=interstitial, provider=Applovin, trigger=level_end}",
                "event ad_complete {ad_type=rewarded_video, provider=Applovin, trigger=shop}",
                "event ad_complete {ad_type=rewarded_video, provider=Applovin, trigger=shop}"), log("Swrve"));
    }

    @Test
    public void aFailedLoadIsReportedForItsOwnAdType() throws Exception {
        Field provider = VirtualFamilies2.class.getDeclaredField("mInterstitialProvider");
        provider.setAccessible(true);
        // The provider is read from the static field by reflection, and its load-failure callback
        // is called directly, with a lambda supplying the error message.
        ApplovinHelper ads = (ApplovinHelper) provider.get(null);
        ads.onAdLoadFailed("547a9a25441180cc", () -> "no fill");
        assertEquals(Arrays.asList("nativeOnInterstitialEnd(false)"), engine());
        // A failure for this second ad unit id marks the coins video zone not ready instead of
        // ending an interstitial.
        ads.onAdLoadFailed("0cd7efb476a9e888", () -> "no fill");
        assertEquals(Arrays.asList("nativeOnInterstitialEnd(false)", "nativeSetVideoAdReady(coins, false)"), engine());
        assertEquals(Arrays.asList("event ad_failed {ad_type=interstitial, provider=Applovin, reason=no fill}",
                "event ad_failed {ad_type=rewarded_video, provider=Applovin, reason=no fill}"), log("Swrve"));
    }

    @Test
    public void aVideoAskedForWhileNoneIsReadyReportsTheZoneUnavailable() throws Exception {
        // With nothing loaded, two requests leave a single not-ready report, so the second request
        // adds no engine call.
        VirtualFamilies2.playVideoAd("coins", "shop");
        VirtualFamilies2.playVideoAd("coins", "shop");
        assertEquals(Arrays.asList("nativeSetVideoAdReady(coins, false)"), engine());
    }

    @Test
    public void theAdPromptEventGoesOncePerLoadedVideo() {
        // ui_ad_prompt goes to Swrve once per loaded video, so the repeat is dropped.
        VirtualFamilies2.swrve("ui_ad_prompt");
        VirtualFamilies2.swrve("ui_ad_prompt");
        assertEquals(Arrays.asList("event ui_ad_prompt {}"), log("Swrve"));
    }
}
