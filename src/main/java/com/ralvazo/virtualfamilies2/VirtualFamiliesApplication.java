/*
 * Application start-up. onCreate logs through the SafeDK logger, calls the DexBridge hook, then
 * runs safedk_VirtualFamiliesApplication_onCreate_01386b7e979035b54267a418c37ac992. That method
 * calls the framework onCreate, installs MultiDex, sets VirtualFamilies2.DEBUG from resources and,
 * for the googlePlay flavor, creates the Swrve instance.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Application;
import android.content.res.Resources;

import androidx.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;

public class VirtualFamiliesApplication extends Application
{
	private static final String TAG = VirtualFamiliesApplication.class.getName();

	public static void safedk_VirtualFamiliesApplication_onCreate_01386b7e979035b54267a418c37ac992(VirtualFamiliesApplication app)
	{
		// A static method cannot call super.onCreate itself, so it goes through the private
		// superOnCreate wrapper.
		app.superOnCreate();

		Resources r = app.getResources();

		// Initialise MultiDex
		MultiDex.install(app);

		// Tell the engine whether to do debug stuff or not
		VirtualFamilies2.DEBUG = r.getBoolean(R.bool.vf2Debug);
		// Passes TAG explicitly because Log.init needs an Activity and has not run yet.
		if(VirtualFamilies2.DEBUG) Log.d(TAG, "DEBUG MODE");

		// Initialise Swrve
		try {
			if("googlePlay".equals(BuildConfig.FLAVOR)) {
				SwrveConfig swc = new SwrveConfig();
				SwrveSDK.createInstance(app, r.getInteger(R.integer.swrve_app_id), r.getString(R.string.swrve_api_key), swc);
			}
		} catch (IllegalArgumentException e) {
			// The error is logged and start-up continues without a Swrve instance.
			Log.e(TAG, "Could not initialise Swrve SDK: " + e.getMessage());
		}
	}

	@Override
	public void onCreate() {
		Logger.d("SafeDK|SafeDK: App> Lcom/ralvazo/virtualfamilies2/VirtualFamiliesApplication;->onCreate()V");
		// The hook runs before the static start-up method, so it comes ahead of the framework
		// onCreate.
		DexBridge.appClassOnCreateBefore(this);
		safedk_VirtualFamiliesApplication_onCreate_01386b7e979035b54267a418c37ac992(this);
	}

	private void superOnCreate() {
		super.onCreate();
	}
}
