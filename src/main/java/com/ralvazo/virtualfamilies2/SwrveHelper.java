/*
 * Bridges engine analytics to Swrve and AppsFlyer. onCreate stores the activity, registers this
 * helper with VirtualFamilies2, and routes Swrve button actions and remote GameConfig values back
 * into the engine. User properties set through props are buffered and pushed to Swrve only in
 * onPause. Events go to Swrve, and a few are also logged to AppsFlyer. onCreate must run before
 * event or iap, because both use the stored activity.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;
import com.swrve.sdk.SwrveResourceManager;
import com.swrve.sdk.SwrveResourcesListener;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.messaging.SwrveCustomButtonListener;

import java.util.HashMap;
import java.util.Map;

public class SwrveHelper implements VirtualFamilies2.SwrveProvider
{
	private static final String TAG = SwrveHelper.class.getSimpleName();

	/**
	 * mProps and mPropsChanged are shared by props and onPause and are only touched while holding
	 * this object's lock.
	 */
	private HashMap<String, String> mProps = new HashMap<>();
	private boolean mPropsChanged = false;

	private Activity activity;

	public void onCreate(Activity activity) {
		this.activity = activity;

		SwrveSDK.setCustomButtonListener(new SwrveCustomButtonListener() {
			public void onAction(String action)
			{
				VirtualFamilies2.swrveAction(action);
			}
		});

		VirtualFamilies2.setSwrve(this);

		SwrveSDK.setResourcesListener(new SwrveResourcesListener() {
			@Override
			public void onResourcesUpdated() {
				SwrveResourceManager srm = SwrveSDK.getResourceManager();
				// Each GameConfig value is read with a default that applies when it is missing,
				// then passed to the engine in this fixed order; for example, if no config
				// arrives, Inter-first is 3600 and Inter-max_per_day is 3.
				VirtualFamilies2.onSwrveResourcesLoaded(
					srm.getAttributeAsInt ("GameConfig", "IAP-set", 0),
					srm.getAttributeAsInt ("GameConfig", "Inter-exclude_payers", 0),
					srm.getAttributeAsInt ("GameConfig", "Inter-first", 3600),
					srm.getAttributeAsInt ("GameConfig", "Inter-first_days", 3),
					srm.getAttributeAsInt ("GameConfig", "Inter-max_per_day", 3),
					srm.getAttributeAsInt ("GameConfig", "Inter-min", 180),
					srm.getAttributeAsInt ("GameConfig", "Inter-session", 20),
					srm.getAttributeAsInt ("GameConfig", "Inter-tutorial", 900),
					srm.getAttributeAsInt ("GameConfig", "Inter-video", 600)
				);
			}
		});
	}

	public void onNewIntent (Intent intent) {
	}

	public void onResume(Activity activity) {
	}

	/**
	 * Properties are pushed only if they changed since the last push; clearing the flag keeps
	 * unchanged properties from being resent on later pauses.
	 */
	public void onPause() {
		synchronized(this) {
			if(mPropsChanged) {
				SwrveSDK.userUpdate(mProps);
				mPropsChanged = false;
			}
		}

		// Check end session status and send event if necessary
		if(VirtualFamilies2.isSessionEnd()) {
			// Goes through event, which forwards it to Swrve only, with an empty payload.
			event("session_end", new HashMap<String, String>());
		}
	}

	public void onDestroy(Activity activity) {
	}

	public void onLowMemory() {
	}

	public void event(String event, Map<String, String> payload) {
		Map<String, Object> attributions = new HashMap<>();
		
		// Lets ui_ad_prompt through only while ApplovinHelper.shouldSendSwrveEvent is set, then
		// clears the flag; when the flag is false the method returns before Swrve sees the event.
		if (event.equals("ui_ad_prompt")) {
			if (!ApplovinHelper.shouldSendSwrveEvent) return;
			ApplovinHelper.shouldSendSwrveEvent = false;
		}
		
		// Appsflyer
		else if (event.equals("ad_complete")) {
			AppsFlyerLib.getInstance().logEvent(activity, "ad_complete", attributions);
		} else if (event.equals("tutorial_completed")) {
			AppsFlyerLib.getInstance().logEvent(activity, "tutorial_completed", attributions);
		} else if (event.equals("interstitial_shown")) {
			AppsFlyerLib.getInstance().logEvent(activity, "interstitial_shown", attributions);
		} else if (event.equals("bedroom1complete")) {
			AppsFlyerLib.getInstance().logEvent(activity, "bedroom1complete", attributions);
		}
		SwrveSDK.event(event, payload);
		
	}

	public void purchase(String item, String currency, int cost, int quantity) {
			SwrveSDK.purchase(item, currency, cost, quantity);
	}

	public void currencyGiven(String given_currency, double given_amount) {
		SwrveSDK.currencyGiven(given_currency, given_amount);
	}

	/**
	 * Reports the purchase to Swrve, then logs af_purchase to AppsFlyer with the price as revenue
	 * and the product id as both content type and content id.
	 */
	public void iap(int quantity, String product_id, double product_price, String local_currency) {
		SwrveSDK.iap(quantity, product_id, product_price, local_currency);

		Map<String, Object> eventValue = new HashMap<>();
		eventValue.put(AFInAppEventParameterName.REVENUE, product_price);
		eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, product_id);
		eventValue.put(AFInAppEventParameterName.CONTENT_ID, product_id);
		eventValue.put(AFInAppEventParameterName.CURRENCY, local_currency);
		AppsFlyerLib.getInstance().logEvent(activity, "af_purchase", eventValue);
	}

	/**
	 * No-op here; GoogleSwrveHelper overrides it.
	 */
	public void iapPlayStore(String product_id, double product_price, String local_currency, String receipt, String receipt_signature)
	{
	}
	
	/**
	 * Replaces all earlier properties with the given ones, then adds the session counts as
	 * strings; for example, a count of 5 sessions is stored as "sessions" = "5".
	 */
	public void props(Map<String,String> properties) {
		synchronized(this) {
			mProps.clear();
			mProps.putAll(properties);

			mProps.put("sessions", "" + VirtualFamilies2.getSessionCount());
			mProps.put("offline_sessions", "" + VirtualFamilies2.getOfflineSessionCount());

			mPropsChanged = true;
		}
	}
}
