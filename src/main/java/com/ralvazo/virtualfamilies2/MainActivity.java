/*
 * The game's activity. It creates the engine with a Play SKU store and the files directory,
 * installs the engine view, then sets up ads, analytics and attribution plus the Play Games
 * helper, and finally tells the engine its views exist. Lifecycle callbacks go to the Swrve and
 * Applovin helpers before VirtualFamilies2, and activity results are offered to the engine first.
 * System bars are hidden on each resume and on each focus regain, to keep the game full screen.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.swrve.sdk.SwrveSDK;

import java.util.Map;

public class MainActivity extends Activity {
    private SwrveHelper mSwrve;
    /**
     * Compile-time switches for the plugin blocks below; a false flag skips that setup and the
     * matching lifecycle forwarding.
     */
    private static final boolean ENABLE_APPLOVIN = true;
    private static final boolean ENABLE_CHARTBOOST = false;
    private static final boolean ENABLE_CHARTBOOST_INTERSTITIALS = false;
    private static final boolean ENABLE_SUPERSONIC = false;
    private static final boolean ENABLE_SWRVE = true;
    private static final boolean ENABLE_APPFLYER = true;

    private ApplovinHelper applovinHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.init(this);
        // Log.init has already run, so the package-name tag is set before anything uses the
        // one-argument log calls.
        VirtualFamilies2.onCreate(this, new GooglePlaySKU(getFilesDir()), BuildConfig.FLAVOR, getFilesDir().getPath(), savedInstanceState);
        setContentView(VirtualFamilies2.createView(this));
        setupPlugins(new GoogleSwrveHelper());
        // The helper registers itself with the engine as its achievements provider, so the
        // instance does not need to be kept here.
        new GooglePlayGamesHelper(this);
        VirtualFamilies2.onViewsCreated();
    }

    /**
     * Takes the Swrve helper as a parameter so a build variant can pass its own subclass, as
     * onCreate does with GoogleSwrveHelper.
     */
    protected void setupPlugins(SwrveHelper swrveHelper) {
        // applovin
        if (ENABLE_APPLOVIN) {
            String VIDEO_PLACE = "coins";

            // Enables interstitials and rewarded video, with the rewarded placement named "coins".
            ApplovinHelper.Config conf = new ApplovinHelper.Config(this, ApplovinHelper.INTERSTITIALS | ApplovinHelper.VIDEOADS)
                .addRewardedVideoId(VIDEO_PLACE, "0cd7efb476a9e888")
                .addInterstitialId("547a9a25441180cc");

            applovinHelper = new ApplovinHelper(conf);
        }

        // swrve
        if (ENABLE_SWRVE) {
            mSwrve = swrveHelper;
            // The helper is kept in mSwrve so that pause, resume and destroy can reach it later.
            swrveHelper.onCreate(this);
        }

        // apps flyer
        if (ENABLE_APPFLYER) {
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    for (String attrName : attributionData.keySet())
                        Log.d("Appsflyer", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.d("Appsflyer", "error onAttributionFailure : " + errorMessage);
                }
            };

            AppsFlyerLib.getInstance().init(getResources().getString(R.string.appsflyer_dev_id), conversionListener, getApplicationContext());
            AppsFlyerLib.getInstance().start(getApplication(), getResources().getString(R.string.appsflyer_dev_id));
            // Uses the Swrve user id as the AppsFlyer customer id, tying both services to one
            // user; the Swrve instance is created in the Application's start-up.
            AppsFlyerLib.getInstance().setCustomerUserId(SwrveSDK.getUserId());
            AppsFlyerLib.getInstance().setDebugLog(true);

            // The purchase-validation listener only logs its outcome.
            AppsFlyerLib.getInstance().registerValidatorListener(this, new AppsFlyerInAppPurchaseValidatorListener() {
                @Override
                public void onValidateInApp() {
                    Log.d("Appsflyer", "MAPPSFLYER onValidateInApp success");
                }

                @Override
                public void onValidateInAppFailure(String errorMsg) {
                    Log.d("Appsflyer", "MAPPSFLYER onValidateInAppFailure called " + errorMsg);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        if (ENABLE_SWRVE) {
            // Plugins are torn down before the engine, and the framework's onDestroy runs last.
            if (mSwrve != null) mSwrve.onDestroy(this);
        }
        VirtualFamilies2.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (ENABLE_SWRVE) {
            if (mSwrve != null) mSwrve.onPause();
        }
        if (ENABLE_APPLOVIN) {
            if (applovinHelper != null) applovinHelper.onPause();
        }
        VirtualFamilies2.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (ENABLE_APPLOVIN) {
            if (applovinHelper != null) applovinHelper.onResume();
        }

        if (ENABLE_SWRVE) {
            if (mSwrve != null) mSwrve.onResume(this);
        }

        super.onResume();
        // The helpers resume before the framework's onResume, and the engine resumes after it; the
        // bars are then hidden again.
        VirtualFamilies2.onResume(this);
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemBars();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        VirtualFamilies2.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        VirtualFamilies2.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The engine gets the first chance at every result; only results it does not handle reach
        // the framework.
        if (!VirtualFamilies2.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty, so the back button does nothing and the activity is never finished this way.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Lets content draw behind the system bars and hides the status and navigation bars; a swipe
     * shows them for a moment. Without a window there is nothing to change.
     */
    protected void hideSystemBars() {
        Window w = getWindow();
        if(w == null) return;
        WindowCompat.setDecorFitsSystemWindows(w, false);
        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(w, w.getDecorView());
        wic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        wic.hide(WindowInsetsCompat.Type.systemBars());
    }
}
