/*
 * Checks that analytics calls made through VirtualFamilies2 are logged by Swrve and AppsFlyer,
 * read back by the tag each one logs under. Startup output comes from the log GameTestBase
 * captured, because the shared log is cleared after start. User properties go out in one
 * userUpdate when the app pauses, together with the session counters, just before session_end.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.swrve.sdk.SwrveSDK;

import org.junit.Test;

import java.util.Arrays;

public class AnalyticsTest extends GameTestBase {
    @Test
    public void gameAnalyticsReachSwrveAndAppsFlyer() throws Exception {
        // During startup the engine receives the Swrve resource values once they load.
        assertTrue(started.contains("nativeOnSwrveResourcesLoaded(0, 0, 3600, 3, 3, 180, 20, 900, 600)"));
        VirtualFamilies2.swrve("tutorial_completed", "step", "3");
        VirtualFamilies2.swrvePurchase("sofa", "coins", 50, 1);
        VirtualFamilies2.swrveCurrencyGiven("coins", 100);
        VirtualFamilies2.onIap(1, "coins_100", 0.99, "USD");
        // A Play Store purchase is also sent to AppsFlyer for validation. That validation fails
        // here and is logged under the differently cased Appsflyer tag.
        VirtualFamilies2.onIapPlayStore("coins_100", 0.99, "USD", "{}", "c2ln");
        VirtualFamilies2.swrveProps("level", "5");
        app.pause();
        assertEquals(Arrays.asList("event tutorial_completed {step=3}", "purchase sofa coins 50 1", "currencyGiven coins 100.0",
                "iap 1 coins_100 0.99 USD", "iapPlay coins_100 0.99 USD", "userUpdate {level=5, offline_sessions=0, sessions=1}",
                "event session_end {}"), log("Swrve"));
        // For tutorial_completed only the event name reaches AppsFlyer; its step parameter stays
        // with Swrve.
        assertEquals(Arrays.asList("logEvent tutorial_completed {}",
                "logEvent af_purchase {af_content_id=coins_100, af_content_type=coins_100, af_currency=USD, af_revenue=0.99}",
                "validateAndLogInAppPurchase 0.99 USD {}"), log("AppsFlyer"));
        assertEquals(Arrays.asList("MAPPSFLYER onValidateInAppFailure called no validation server"), log("Appsflyer"));
    }

    @Test
    public void appsFlyerStartsWithTheSwrveUserId() {
        assertEquals(Arrays.asList("init APPSFLYER_DEV_ID", "start APPSFLYER_DEV_ID", "setCustomerUserId " + SwrveSDK.getUserId(),
                "setDebugLog true"), startedLog("AppsFlyer"));
    }

    @Test
    public void aSwrveButtonOpensAUrlOnlyForUrlActionsTheEngineDoesNotTake() {
        // The action is split at the comma. Only the url_ part opens a view intent, and both parts
        // still reach the engine in order.
        VirtualFamilies2.swrveAction("url_https://game.example/news,reward_coins");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://game.example/news", opened.getDataString());
        // reward_coins starts no second activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("nativeSwrveAction(url_https://game.example/news)", "nativeSwrveAction(reward_coins)"), engine());
    }

    @Test
    public void swrveEventsPairKeysWithValuesAndPropsSkipEmptyValues() {
        // The trailing key colour has no value and is dropped. Empty property values are skipped,
        // so the first swrveProps call sends nothing and the second sends only name.
        VirtualFamilies2.swrve("shop", "item", "sofa", "colour");
        VirtualFamilies2.swrveProps("name", "");
        VirtualFamilies2.swrveProps("name", "Ann", "pet", "");
        app.pause();
        assertEquals(Arrays.asList("event shop {item=sofa}", "userUpdate {name=Ann, offline_sessions=0, sessions=1}",
                "event session_end {}"), log("Swrve"));
    }
}
