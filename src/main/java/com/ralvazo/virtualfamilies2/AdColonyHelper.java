/*
 * Connects AdColony rewarded video ads to the game. Families are mapped to zone ids with addZone,
 * then onCreate configures AdColony with those zones and registers this object as AdColony
 * listener and as the game's video ad player. playVideoAd shows an ad for a family's zone. Later
 * callbacks map the zone back to a family for availability, pass the amount of a successful reward
 * to the game, and report completion or a failure reason before ending the ad. All addZone calls
 * must come before onCreate, because the zone list is read only there.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Activity;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import java.util.Hashtable;

public class AdColonyHelper implements
        AdColonyAdAvailabilityListener,
        AdColonyAdListener,
        AdColonyV4VCListener,
        VirtualFamilies2.VideoAdPlayer
{
    /**
     * Holds the last availability flag reported for any zone. It is static, so all zones and
     * instances share this one value.
     */
    static boolean shouldSendSwrveEvent = false;

    public AdColonyHelper(String appId, String storeId)
    {
        mAppId = appId;
        mStoreId = storeId;
    }

    /**
     * Two maps allow lookup in both directions. If a second family is added with the same zone id,
     * the reverse entry is overwritten, so availability for that zone goes to the family added
     * last.
     */
    public void addZone(String familyName, String zoneId)
    {
        mGameToZone.put(familyName, zoneId);
        mZoneToGame.put(zoneId, familyName);
    }

    public void onAdColonyAdAttemptFinished(AdColonyAd ad)
    {
        // Checks shown first, then the failure states in a fixed order, and reports the first that
        // holds, or "no_idea" if none holds. onVideoAdEnd runs in every case, with true only when
        // the ad was shown.
        boolean complete = false;
        if (ad.shown())
        {
            complete = true;
            VirtualFamilies2.onAdCompleted("AdColony", "rewarded_video", mTriggerName);
        }
        else
        {
            if (ad.notShown())
            {
                VirtualFamilies2.onAdFailed("AdColony", "rewarded_video", "not_shown");
            }
            else if (ad.skipped())
            {
                VirtualFamilies2.onAdFailed("AdColony", "rewarded_video", "skipped");
            }
            else if (ad.canceled())
            {
                VirtualFamilies2.onAdFailed("AdColony", "rewarded_video", "canceled");
            }
            else if (ad.noFill())
            {
                VirtualFamilies2.onAdFailed("AdColony", "rewarded_video", "no_fill");
            }
            else
            {
                VirtualFamilies2.onAdFailed("AdColony", "rewarded_video", "no_idea");
            }
        }

        VirtualFamilies2.onVideoAdEnd(complete);
    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean b, String zoneId)
    {
        shouldSendSwrveEvent = b;
        // A zone never passed to addZone gives a null family name, which is passed on unchanged.
        String familyName = mZoneToGame.get(zoneId);
        VirtualFamilies2.setVideoAdReady(familyName, b);
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {}

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward v)
    {
        if (v.success())
        {
            // Only a successful reward passes its amount to the game. A failed reward is dropped.
            VirtualFamilies2.setRewardCoinsForVideoAd(v.amount());
        }
    }

    public void onCreate(Activity activity)
    {
        mActivity = activity;

        // For example, version 1.2 and store id google give "version:1.2,store:google".
        String optionsString = "version:" + VirtualFamilies2.getVersion() + ",store:" + mStoreId;
        // Takes the zones present at this moment, so zones added later are never configured.
        String[] zones = mGameToZone.values().toArray(new String[0]);
        AdColony.configure(mActivity, optionsString, mAppId, zones);

        AdColony.addV4VCListener(this);
        AdColony.addAdAvailabilityListener(this);

        VirtualFamilies2.setVideoAdPlayer(this);
    }

    public void onPause()
    {
        AdColony.pause();
    }

    public void onResume()
    {
        AdColony.resume(mActivity);
    }

    @Override
    public void playVideoAd(String familyName, String triggerName)
    {
        // Kept so the finish callback can report it. A second call before the first ad finishes
        // replaces it.
        mTriggerName = triggerName;
        // A family that was never added gives a null zone id here.
        mPlayingAd = new AdColonyV4VCAd(mGameToZone.get(familyName)).withListener(this);
        mPlayingAd.show();

        // Tell the game that an activity is being started.
        VirtualFamilies2.startingActivity();
    }

    private AdColonyV4VCAd mPlayingAd;
    private String mTriggerName;
    private Activity mActivity;
    private Hashtable<String, String> mGameToZone = new Hashtable<String, String>();
    private Hashtable<String, String> mZoneToGame = new Hashtable<String, String>();
    private String mAppId;
    private String mStoreId;
}
