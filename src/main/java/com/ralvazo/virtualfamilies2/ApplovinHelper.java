package com.ralvazo.virtualfamilies2;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;

import java.util.concurrent.TimeUnit;

/**
 * This is an ApplovinHelper Library Interstitial and Video ad Provider for the Virtual families library.
 * It relies on the Applovin SDK, which is NOT included!
 *
 */
public class ApplovinHelper implements VirtualFamilies2.InterstitialProvider, VirtualFamilies2.VideoAdPlayer, MaxAdListener, MaxRewardedAdListener {

    private static final String LOGNAME = "ApplovinHelper";

    // Constant definitions for use with the ActivityMode property
    /**
     * VirtualFamilies2 libraries will use Interstitial ads with Applovin
     */
    public final static byte INTERSTITIALS = 1;

    /**
     * Virtual Families libray will use Video ads with Applovin
     */
    public final static byte VIDEOADS = 2;

    /**
     * The URL for the App's PRIVACY POLICY, also used as the terms of service URL.
     */
    private static final String PRIVACY_POLICY_URL = "https://www.studio.example/content/privacy-policy";

    static boolean shouldSendSwrveEvent;
    private static final String REWARDED_VIDEO_ADTYPE = "rewarded_video";
    /**
     * Settings for the helper: activity, ad mode and ad unit ids.
     */
    static class Config {
        Activity activity;
        String interstitialId;
        String rewardedVideoId;
        String prefPrefix;
        String userId;
        /**
         * This is the VirtualFamilies2 zone name, kept separate from the AppLovin rewarded ad unit
         * id.
         */
        String rewardedVideoZoneId;
        int mode;

        /**
         *
         * @param activity the current activity. Also sets default prefix id to current package name
         */
        public Config(Activity activity, int mode){
            this.activity = activity;
            this.mode = mode;
            interstitialId = null;
            rewardedVideoId = null;
            prefPrefix = activity.getPackageName();
        }
        /**
         *
         * @param preferencePrefix the prefix to put in front of preferences
         */
        public Config addPreferencePrefix(String preferencePrefix){
            this.prefPrefix = preferencePrefix;
            return this;
        }

        /**
         *
         * @return true if the ActivityMode includes the bit for using interstitials.. okay if all bits set..
         */
        boolean useInterstitials(){
            // Bit test on mode: mode 3 enables both interstitials and video ads, and mode 0
            // enables neither.
            return (mode & INTERSTITIALS) > 0;
        }

        /**
         *
         * @return true if the ActivityMode includes the bit for using video ads.. okay if all bits set..
         */
        boolean useVideoAds(){
            return (mode & VIDEOADS) > 0;
        }

        /**
         *
         * @param interstitialId the Applovin key to be used identifying interstitials
         */
        public Config addInterstitialId(String interstitialId){
            this.interstitialId = interstitialId;
            return this;
        }

        /**
         *
         * @param rewardedVideoId the Applovin key to be used identifying rewarded video ads (optional)
         */
        public Config addRewardedVideoId(String virtualFamiliesZoneId, String rewardedVideoId){
            // The first argument is the VirtualFamilies2 zone reported in setVideoAdReady, and the
            // second is the AppLovin ad unit id.
            this.rewardedVideoId = rewardedVideoId;
            this.rewardedVideoZoneId = virtualFamiliesZoneId;
            return this;
        }

        /**
         *
         * @param userId the Applovin userId to be used to identify the user (optional)
         */
        public Config addUserId(String userId){
            this.userId = userId;
            return this;
        }
    }

    private Config config;
    private int retryAttempt;
    
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;

    /**
     * Remembered so dismissal and completion callbacks can report which trigger started the video.
     */
    private String rewardedVideoTriggerName = null;

    /**
     * Remembered so display, click and dismissal callbacks can report which trigger started the
     * interstitial.
     */
    private String mInterstitialTriggerName = null;

    private boolean rewardedVideosAvailable = false;


    public ApplovinHelper(Config config){
        this.config = config;

        //  initialize the SDK
        final AppLovinSdk sdk = AppLovinSdk.getInstance( config.activity );
        sdk.getSettings().setVerboseLogging(true);

        // Set to render the AppLovin Consent Flow screen for the user
        sdk.getSettings().getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);

        // Set the PRIVACY POLICY URL
        sdk.getSettings().getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse(PRIVACY_POLICY_URL));
        // Set the TERMS OF SERVICE URL
        sdk.getSettings().getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri(Uri.parse(PRIVACY_POLICY_URL));

        // Get the Applovin SDK key from the manifest.
        String sdkKey = null;
        try {
            ApplicationInfo ai = config.activity.getPackageManager().getApplicationInfo(
                    config.activity.getPackageName(), PackageManager.GET_META_DATA);

            // If the manifest has no meta-data, sdkKey stays null and is still passed to the
            // builder.
            if (ai.metaData != null){
                sdkKey = ai.metaData.getString("applovin.sdk.key");

            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOGNAME,  "Could not read applovin.sdk.key from manifest: " + e);
        }

        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey, config.activity)
                .setMediationProvider( "max" ).build();

        // Ads are created and loaded only after SDK initialization completes. Until then both ad
        // fields stay null and this helper is not yet registered as a provider.
        sdk.initialize( initConfig, new AppLovinSdk.SdkInitializationListener()
        {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                // AppLovin is initialized, start loading ads now
                if (config.useInterstitials()) {
                    // Registration with VirtualFamilies2 happens inside these loaders, so a mode
                    // without a given bit never registers that provider.
                    loadInterstitialAd(config.interstitialId);
                }
                if (config.useVideoAds()){
                    loadRewardedVideo(config.rewardedVideoId );
                }
            }
        } );

    }

    private void loadInterstitialAd(String interstitialId){
        Log.i(LOGNAME, "loadInterstitialAd: " + interstitialId);
        interstitialAd = new MaxInterstitialAd(interstitialId, config.activity);
        interstitialAd.setListener(this);
        VirtualFamilies2.setInterstitialProvider(this);
        interstitialAd.loadAd();
    }

    private void loadRewardedVideo(String rewardedVideoId){
        Log.i(LOGNAME, "loadRewardedVideo: " + rewardedVideoId);
        rewardedAd = MaxRewardedAd.getInstance( rewardedVideoId, config.activity );
        rewardedAd.setListener( this );
        VirtualFamilies2.setVideoAdPlayer(this);
        rewardedAd.loadAd();
    }

    // ---------------------------------------------------------------------------------
    //                      VIDEO Ad methods
    // These are used when a developer triggers an offer Video ad and this provider has been
    // set to handle offer providers.
    @Override
    public void playVideoAd(String zone, String offerTriggerName) {
        // Stored before any readiness check, so later callbacks report the latest trigger even if
        // nothing is shown.
        rewardedVideoTriggerName = offerTriggerName;

        Log.i(LOGNAME, "playVideoAd:" + offerTriggerName);

        // Returns without calling onVideoAdEnd, so the caller gets no end notification in this
        // case.
        if (rewardedAd == null){
            Log.d(LOGNAME, "rewarded ad null");
            return;
        }

        // When the ad is not ready, the zone is reported unavailable and a reload is scheduled
        // with backoff.
        if (config.useVideoAds() && rewardedAd.isReady()) {
            Log.i(LOGNAME, "Okay, going to play a video ad...");
            rewardedAd.showAd();
            VirtualFamilies2.startingActivity();

        } else {
            retryAttempt++;
            // Backoff delay is 2^min(6, retryAttempt) seconds: attempt 1 waits 2 s, attempt 2
            // waits 4 s, and attempt 6 or later is capped at 64 s. The counter is shared by both
            // ad types.
            long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );

            Log.w(LOGNAME, "Couldn't play rewarded video");
            rewardedVideosAvailable = false;
            Log.i(LOGNAME, "onVideoAvailabilityChanged:"+rewardedVideosAvailable);
            VirtualFamilies2.setVideoAdReady(config.rewardedVideoZoneId, rewardedVideosAvailable);
            
            // Retry loading with exponential backoff
            
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time because the runnable may fire long after it was
                    // posted.
                    if (rewardedAd != null)
                    {
                        // Ad(s) failed to load. This operation will be re-tried.
                        rewardedAd.loadAd();
                    }
                }
            }, delayMillis );
        }
    }

    // ---------------------------------------------------------------------------------
    //                      INTERSTITIAL Ad methods
    // These are used for non-video interstitials.
    @Override
    public void runInterstitial(String interstitialName) {
        Log.d(LOGNAME, "runInterstitial:" + interstitialName);

        mInterstitialTriggerName = interstitialName;

        // If the ad is null or not ready, onInterstitialEnd is not called and nothing is shown.
        if (interstitialAd == null){
            Log.d(LOGNAME, "notYetLoaded");
        } else if (interstitialAd.isReady())
        {
            // If showing throws, the interstitial is reported as ended without success and a new
            // one is loaded for the next trigger.
            try {
                interstitialAd.showAd(interstitialName);
            } catch (Exception e){
                Log.e(LOGNAME, "runInterstitial fail:" + e);
                VirtualFamilies2.onInterstitialEnd(false);
                interstitialAd.loadAd();
            }
        }
    }

    public void onPause() {
        Log.i(LOGNAME, "onPause");
    }

    public void onResume() {
        Log.i(LOGNAME, "onResume");
    }

    // ---------------------------------------------------------------------------------
    //                      MaxAdListener methods

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Any successful load, interstitial or rewarded, resets the shared backoff counter to
        // zero.
        retryAttempt = 0;
        Log.i(LOGNAME, "onAdLoaded: " + ad.getAdUnitId());

        boolean onAdLoadedVideo = ad.getAdUnitId().equals(config.rewardedVideoId);
        Log.i(LOGNAME, "onAdLoadedVideo: " + onAdLoadedVideo);

        // With no rewarded id configured, equals(null) is false, so a load is never counted as a
        // video.
        if (onAdLoadedVideo) {
            rewardedVideosAvailable = true;
            // Set each time a rewarded ad finishes loading.
            shouldSendSwrveEvent = true;
            Log.i(LOGNAME, "onVideoAvailabilityChanged:"+rewardedVideosAvailable);
            VirtualFamilies2.setVideoAdReady(config.rewardedVideoZoneId, rewardedVideosAvailable);
        }

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (ad.getAdUnitId().equals(config.interstitialId)) {
            Log.i(LOGNAME, "DID interstitial onAdDisplayed: " + mInterstitialTriggerName);
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Any ad unit other than the interstitial id is handled as the rewarded video. Each ad is
        // reloaded after it is hidden so the next show has one ready.
        if (ad.getAdUnitId().equals(config.interstitialId)) {
            VirtualFamilies2.onAdDismissed("Applovin", "interstitial", mInterstitialTriggerName);
            VirtualFamilies2.onInterstitialEnd(true);
            interstitialAd.loadAd();
        } else {
            VirtualFamilies2.onAdDismissed("Applovin", REWARDED_VIDEO_ADTYPE, rewardedVideoTriggerName);
            rewardedAd.loadAd();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (ad.getAdUnitId().equals(config.interstitialId)) {
            Log.i(LOGNAME, "DID interstitial onAdClicked: " + mInterstitialTriggerName);

            // A click is reported as a completed interstitial and ends it.
            VirtualFamilies2.onAdCompleted("Applovin", "interstitial", mInterstitialTriggerName);
            VirtualFamilies2.onInterstitialEnd(true);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        retryAttempt++;
        // Same backoff as in playVideoAd, on the same shared counter: 2, 4, 8 … up to 64 seconds.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );

        if (adUnitId.equals(config.interstitialId)) {
            Log.i(LOGNAME, "DID interstitial onAdLoadFailed:" + mInterstitialTriggerName);

            VirtualFamilies2.onAdFailed("Applovin", "interstitial", error.getMessage() );
            VirtualFamilies2.onInterstitialEnd(false);

            // The no-argument Handler posts to the Looper of the thread that runs this callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd != null)
                    {
                        // Ad(s) failed to load. This operation will be re-tried.
                        interstitialAd.loadAd();
                    }
                }
            }, delayMillis );

        } else {
            VirtualFamilies2.onAdFailed("Applovin", REWARDED_VIDEO_ADTYPE, error.getMessage() );
            rewardedVideosAvailable = false;
            Log.i(LOGNAME, "onVideoAvailabilityChanged:"+rewardedVideosAvailable);
            VirtualFamilies2.setVideoAdReady(config.rewardedVideoZoneId, rewardedVideosAvailable);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rewardedAd != null)
                    {
                        // Ad(s) failed to load. This operation will be re-tried.
                        rewardedAd.loadAd();
                    }
                }
            }, delayMillis );
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // On a rewarded display failure the video ends without success and no reload is started
        // here.
        if (ad.getAdUnitId().equals(config.rewardedVideoId )){
            Log.e(LOGNAME, "onRewardedVideoShowFail: " + error.getMessage() );
            VirtualFamilies2.onAdFailed("Applovin", REWARDED_VIDEO_ADTYPE, "not_shown:" + error.getMessage() );
            VirtualFamilies2.onVideoAdEnd(false);
        } else {

            Log.i(LOGNAME, "DID interstitial onAdDisplayFailed:" + mInterstitialTriggerName);

            VirtualFamilies2.onAdFailed("Applovin", "interstitial", error.getMessage());
            VirtualFamilies2.onInterstitialEnd(false);

            // Guarded because this path may run for an ad unit that this helper never created.
            if (interstitialAd != null){
                interstitialAd.loadAd();
            }
        }
    }

    // ---------------------------------------------------------------------------------
    //                      MaxRewardedAdListener methods

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward rewarded) {

        Log.i(LOGNAME, "onRewardedVideoAdRewarded " + rewarded.getAmount() + ad.getNetworkName());

        if (rewarded.getAmount() == 0) {
            // A reward amount of zero falls back to 150 coins; any other amount is passed through
            // unchanged.
            VirtualFamilies2.setRewardCoinsForVideoAd(150);
        } else {
            VirtualFamilies2.setRewardCoinsForVideoAd(rewarded.getAmount());
        }
        VirtualFamilies2.onAdCompleted("Applovin", REWARDED_VIDEO_ADTYPE, rewardedVideoTriggerName);
        VirtualFamilies2.onVideoAdEnd(true);

    }
}
