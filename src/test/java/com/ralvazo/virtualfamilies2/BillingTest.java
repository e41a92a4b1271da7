/*
 * Drives GoogleInAppBillingProvider through VirtualFamilies2 against a mocked BillingClient.
 * playStore puts the mock into the provider's mBillingClient field by reflection. Each mocked
 * async call answers its listener at once, so results reach the engine within the same idle. The
 * tests cover a missing Play Store, the product list with restored purchases, each purchase
 * outcome that must count as a failure, and Security.verifyPurchase with a freshly made RSA key
 * pair.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingTest extends GameTestBase {
    /**
     * Builds a BillingResult carrying only a response code, the one value these tests vary.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static ProductDetails details(String id) throws Exception {
        // ProductDetails has no public constructor, so its private String constructor is called
        // with product JSON. The 990000 price micros match the formatted $0.99.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"Coins\",\"name\":\"Coins\","
                + "\"description\":\"100 coins\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,"
                + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\"}}");
    }

    private static Purchase purchase(String id, int state, boolean acknowledged) throws Exception {
        // Builds a Purchase from JSON and a Base64 signature string; the token is token- followed
        // by the product id. A purchaseState of 4 reads as pending, which the tests use for the
        // pending cases.
        return new Purchase("{\"productId\":\"" + id + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + id
                + "\",\"acknowledged\":" + acknowledged + "}", "c2lnbmF0dXJl");
    }

    /**
     * A test double for the Play Store: connected, it knows coins_100 and answers each call with OK;
     * owned are the purchases that it restores.
     */
    private BillingClient playStore(List<Purchase> owned) throws Exception {
        BillingClient client = mock(BillingClient.class);
        // isReady returns true, so the provider sees a connected client.
        when(client.isReady()).thenReturn(true);
        ProductDetails coins = details("coins_100");
        // Each doAnswer calls the listener passed as the second argument synchronously, so the
        // callback runs inside the provider's own call.
        doAnswer(call -> {
            call.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(result(BillingResponseCode.OK),
                    QueryProductDetailsResult.create(Collections.singletonList(coins), Collections.emptyList()));
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());
        doAnswer(call -> {
            call.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(result(BillingResponseCode.OK), owned);
            return null;
        }).when(client).queryPurchasesAsync(any(com.android.billingclient.api.QueryPurchasesParams.class), any());
        doAnswer(call -> {
            call.<ConsumeResponseListener>getArgument(1).onConsumeResponse(result(BillingResponseCode.OK), "token");
            return null;
        }).when(client).consumeAsync(any(), any());
        doAnswer(call -> {
            call.<AcknowledgePurchaseResponseListener>getArgument(1).onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
            return null;
        }).when(client).acknowledgePurchase(any(), any());
        // launchBillingFlow answers OK unless a test stubs it again, as the failure test does with
        // DEVELOPER_ERROR.
        when(client.launchBillingFlow(any(), any())).thenReturn(result(BillingResponseCode.OK));
        Field f = GoogleInAppBillingProvider.class.getDeclaredField("mBillingClient");
        f.setAccessible(true);
        // The mock replaces the client inside the provider the running game already built, so
        // every later VirtualFamilies2 billing call goes to it.
        f.set(VirtualFamilies2.mInAppBilling, client);
        return client;
    }

    @Test
    public void withNoPlayStoreTheProductListAndPurchasesFail() throws Exception {
        // No mock is installed here, so the game's own billing client has no Play Store to connect
        // to.
        VirtualFamilies2.resetProductList();
        VirtualFamilies2.addProduct("coins_100", true);
        VirtualFamilies2.beginUpdatingProductList();
        idle();
        VirtualFamilies2.beginPurchaseRequest("coins_100", 1, true);
        // The billing library gives up connecting after a few seconds of retries.
        List<String> calls = awaitEngine(2);
        // The two failures arrive from separate callbacks in no fixed order, so they are sorted
        // before comparing.
        Collections.sort(calls);
        assertEquals(Arrays.asList("nativeFinishedUpdatingProductList(false)", "nativeOnPurchaseComplete(coins_100, false)"), calls);
    }

    @Test
    public void theProductListHasDetailsAndOwnedPurchasesAreConsumedOrAcknowledgedAndRestored() throws Exception {
        // Of the four owned purchases, only pool, in pending state 4, is not restored. garden is
        // already acknowledged, so exactly one consume and one acknowledge call are expected.
        BillingClient client = playStore(Arrays.asList(purchase("coins_100", 0, false), purchase("house", 0, false),
                purchase("garden", 0, true), purchase("pool", 4, false)));
        VirtualFamilies2.resetProductList();
        VirtualFamilies2.addProduct("coins_100", true);
        VirtualFamilies2.addProduct("house", false);
        VirtualFamilies2.beginUpdatingProductList();
        idle();
        // Product details come first, then the end of the list, then one restore for each
        // purchased item, in the order the store returned them.
        assertEquals(Arrays.asList("nativeSetProductDetails(coins_100, Coins, 100 coins, $0.99)",
                "nativeFinishedUpdatingProductList(true)", "nativeRestorePurchase(coins_100, true)",
                "nativeRestorePurchase(house, true)", "nativeRestorePurchase(garden, true)"), engine());
        verify(client, times(1)).consumeAsync(any(), any());
        verify(client, times(1)).acknowledgePurchase(any(), any());
    }

    @Test
    public void everyPurchaseOutcomeButAVerifiedOneIsReportedAsAFailure() throws Exception {
        BillingClient client = playStore(Collections.emptyList());
        VirtualFamilies2.beginPurchaseRequest("coins_100", 1, true);
        // The listener the provider gave the billing client is read by reflection, so outcomes can
        // be fed to it directly.
        PurchasesUpdatedListener updates = (PurchasesUpdatedListener) field(VirtualFamilies2.mInAppBilling, "mPurchasesUpdatedListener");
        // A user cancel fails the request but logs no iap_incomplete event. ERROR is logged by its
        // code, 6.
        updates.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        updates.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        // OK with a null list is logged as a null Purchase, and OK with a pending purchase as
        // pending.
        updates.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        updates.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("coins_100", 4, false)));
        // The signature does not verify with the game's key, so nothing is consumed.
        updates.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("coins_100", 0, false)));
        // A launch the store refuses fails at once and makes the sixth failure; Swrve does not log
        // it either.
        when(client.launchBillingFlow(any(), any())).thenReturn(result(BillingResponseCode.DEVELOPER_ERROR));
        VirtualFamilies2.beginPurchaseRequest("coins_100", 1, true);
        idle();
        assertEquals(Collections.nCopies(6, "nativeOnPurchaseComplete(coins_100, false)"), engine());
        assertEquals(Arrays.asList("event iap_incomplete {iap_item=coins_100, reason=6}",
                "event iap_incomplete {iap_item=coins_100, reason=null Purchase}",
                "event iap_incomplete {iap_item=coins_100, reason=pending}",
                "event iap_incomplete {iap_item=coins_100, reason=Signature verification failed}"), log("Swrve"));
        verify(client, times(0)).consumeAsync(any(), any());
        // No purchase was verified, so nothing reaches AppsFlyer.
        assertTrue(log("AppsFlyer").isEmpty());
    }

    @Test
    public void securityAcceptsOnlyDataSignedWithTheKeysPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A fresh key pair means only this test's private key can make a signature the public key
        // accepts.
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        String data = "{\"productId\":\"coins_100\"}";
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // The signature and the X.509-encoded public key are both turned into Base64 text, the
        // form verifyPurchase decodes.
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Changing the data breaks the signature. A key string that is not this public key, and a
        // null signature, are rejected too.
        assertFalse(Security.verifyPurchase(key, data.replace("100", "999"), signature));
        assertFalse(Security.verifyPurchase("YOUR_GOOGLE_PLAY_LICENSE_KEY", data, signature));
        assertFalse(Security.verifyPurchase(key, data, null));
    }
}
