package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class AdsTest extends GameTestBase {
    @Test
    public void interstitialsAndRewardedVideosRunAndReportTheirEnd() throws Exception {
        VirtualFamilies2.runInterstitial("level_end");
        idle();
        VirtualFamilies2.playVideoAd("coins", "shop");
        idle();
        assertEquals(Arrays.asList("nativeOnInterstitialEnd(true)",
                "nativeSetRewardCoinsForVideoAd(150)", "nativeOnVideoAdEnd(true)", "nativeSetVideoAdReady(coins, true)"), engine());
        assertEquals(Arrays.asList(
                "event ad_complete {ad_type=interstitial, provider=Applovin, trigger=level_end}",
                "event ad_complete {ad_type=rewarded_video, provider=Applovin, trigger=shop}",
                "event ad_complete {ad_type=rewarded_video, provider=Applovin, trigger=shop}"), log("Swrve"));
    }

    @Test
    public void aVideoAskedForWhileNoneIsReadyReportsTheZoneUnavailable() throws Exception {
        VirtualFamilies2.playVideoAd("coins", "shop");
        VirtualFamilies2.playVideoAd("coins", "shop");
        assertEquals(Arrays.asList("nativeSetVideoAdReady(coins, false)"), engine());
    }

    @Test
    public void theAdPromptEventGoesOncePerLoadedVideo() {
        VirtualFamilies2.swrve("ui_ad_prompt");
        VirtualFamilies2.swrve("ui_ad_prompt");
        assertEquals(Arrays.asList("event ui_ad_prompt {}"), log("Swrve"));
    }
}
