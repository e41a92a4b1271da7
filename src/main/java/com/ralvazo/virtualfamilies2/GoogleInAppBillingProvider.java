/*
 * Connects the game to Google Play Billing and relays every result to static VirtualFamilies2
 * callbacks. Public entry points post work to the UI thread and call connect so the BillingClient
 * is ready, then either query product details and owned purchases, or launch a purchase flow for
 * one product. Product details from either query are cached in mProductDetails, which the purchase
 * flow and the price lookup in OnPurchaseFinished both read. mPurchaseProductId holds the product
 * whose flow was launched last, and OnPurchaseFinished uses it for logging, pricing and reporting.
 * Verified purchases are consumed or acknowledged before their result is reported.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Built with the hosting Activity, which is used for UI-thread posting and for launching the
 * billing flow; isProductConsumable, setProductConsumable and mProductIds come from
 * InAppBillingProvider.
 */
public class GoogleInAppBillingProvider extends InAppBillingProvider {
    static String TAG = "GoogleIABProvider";

    // The Google Play public key for validating purchases.
    private static final String mLicenseKey =
            "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * Built once in the constructor and never reassigned here, so the null checks in connect and
     * onDestroy only matter if construction did not finish.
     */
    private BillingClient mBillingClient;
    private Activity mActivity;
    /**
     * Registered on the client in the constructor, so every purchase update the client delivers is
     * handled by OnPurchaseFinished.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = (billingResult, purchases) -> OnPurchaseFinished(billingResult, purchases);
    /**
     * Handles the bulk query started by queryProductsAndPurchases: it caches each returned
     * ProductDetails, passes id, title, description and formatted price to VirtualFamilies2, then
     * reports that the update finished.
     */
    private ProductDetailsResponseListener mProductDetailsResponseListener =
    new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
            // On any non-OK code the cache is left as it is and the update is reported as failed.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Failed to query inventory: " + billingResult.getResponseCode());
                VirtualFamilies2.finishedUpdatingProductList(false);
                return;
            }

            if (VirtualFamilies2.DEBUG) {
                Log.d(TAG, "Query inventory was successful.");
            }

            List<ProductDetails> productDetails = productDetailsResult.getProductDetailsList();

            // Each row holds four strings in a fixed order: 0 id, 1 title, 2 description, 3
            // formatted price, which is the order read back in the second loop.
            ArrayList<ArrayList<String>> productDetailsList = new ArrayList<ArrayList<String>>();
            for (ProductDetails details : productDetails) {

                ProductDetails.OneTimePurchaseOfferDetails product = details.getOneTimePurchaseOfferDetails();
                ArrayList<String> productInfo = new ArrayList<String>();

                productInfo.add(details.getProductId());
                productInfo.add(details.getTitle());
                productInfo.add(details.getDescription());
                productInfo.add(product.getFormattedPrice());
                productDetailsList.add(productInfo);
                mProductDetails.put(details.getProductId(), details);
            }

            // Rows are reported only after the first loop, so every returned product is already
            // cached before any setProductDetails call.
            for (ArrayList<String> productInfo : productDetailsList) {
                VirtualFamilies2.setProductDetails(productInfo.get(0), productInfo.get(1), productInfo.get(2), productInfo.get(3));
            }

            // Success is reported even when the list is empty, for example when none of the
            // requested ids exist in the store.
            VirtualFamilies2.finishedUpdatingProductList(true);
        }


    };

    /**
     * Restores purchases the account already owns. Only PURCHASED entries are handled, so pending
     * ones are skipped. Non-consumables are restored at once and acknowledged if they are not yet
     * acknowledged. Consumables are restored only after a successful consume.
     */
    private PurchasesResponseListener mPurchasesResponseListener =
    (billingResult, purchases) -> {

        ArrayList<String> nonConsumedPurchases = new ArrayList<String>();
        ArrayList<Purchase> consumedPurchases = new ArrayList<Purchase>();
        ArrayList<String> unacknowledgedPurchases = new ArrayList<String>();

        for (Purchase p : purchases) {
            // A purchase with no product ids keeps the empty id and is still classified through
            // isProductConsumable.
            String id = "";
            if (p.getProducts().size() > 0) {
                id = p.getProducts().get(0);
            }

            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!isProductConsumable(id)) {
                    nonConsumedPurchases.add(id);
                    if (!p.isAcknowledged()) {
                        final String pid = id;
                        // The acknowledge result is only logged; the restore below does not wait
                        // for it.
                        AcknowledgePurchase(p, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult acknowledgeResultBilling) {
                                Log.i(TAG, "Acknowledge " + pid + " result: " + acknowledgeResultBilling.getResponseCode());
                            }
                        });
                    }
                }
                else {
                    consumedPurchases.add(p);
                }
            }
        }

        // Each consumable is consumed on its own; restorePurchase runs from that consume's
        // callback and only when the consume returns OK, so a failed consume grants nothing.
        if (consumedPurchases.size() != 0) {
            try {
                for (final Purchase purchase : consumedPurchases) {

                    ConsumePurchase(purchase, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)  {
                                String productId = purchase.getProducts().get(0);
                                VirtualFamilies2.restorePurchase(productId, true);
                            }
                        }
                    });
                }

            } catch (Exception err) {
                Log.e(TAG, "IAB Helper consumeAsync (during query inventory) exception: " + err);
            }
        }

        // Non-consumables are restored after the consume requests are sent, without waiting for
        // any acknowledge or consume result.
        if (nonConsumedPurchases.size() != 0) {
            for (String productId : nonConsumedPurchases) {
                VirtualFamilies2.restorePurchase(productId, true);
            }
        }
    };

    /**
     * Holds the most recent connection outcome: written by connect, by the setup callback and by
     * the disconnect callback.
     */
    private boolean mInAppBillingReady = false;
    /**
     * Set by launchPurchaseFlow. OnPurchaseFinished uses it for logging, price lookup and failure
     * reports, and onPurchaseComplete uses it as a fallback id.
     */
    private String mPurchaseProductId = null;
    /**
     * Keyed by product id and filled by the bulk query and by withProductDetails; entries are
     * overwritten, never removed here.
     */
    private HashMap<String, ProductDetails > mProductDetails = new HashMap<String, ProductDetails>();

    /**
     * Pending one-time purchases are enabled, so OnPurchaseFinished can receive purchases that are
     * not yet PURCHASED, which it reports as incomplete and skips.
     */
    GoogleInAppBillingProvider(Activity activity) {
        mActivity = activity;

        // Make the billing client
        mBillingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }

    /**
     * The ready flag is cleared before the connection ends, so it does not stay true after
     * teardown.
     */
    public void onDestroy() {
        mInAppBillingReady = false;
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    /**
     * Connects with no callbacks, so success and failure are both silent here.
     */
    public void onGameStarted() {
        connect(null, null);
    }

    /* Ensures IAB is connected. onConnected runs if successful and onFailed if not (either one can
       be null for no-op). */
    private void connect(final Runnable onConnected, final Runnable onFailed) {
        // If no billing client we clearly can't purchase anything
        if (mBillingClient == null) {
            // Failure is reported synchronously, on the caller's thread.
            if (onFailed != null) {
                onFailed.run();
            }
            return;
        }

        // If already connected, treat this as a success callback
        if (mBillingClient.isReady()) {
            // When already connected, onConnected runs synchronously; otherwise it runs later from
            // the setup callback.
            mInAppBillingReady = true;
            if (onConnected != null) {
                onConnected.run();
            }
            return;
        }

        try {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.i(TAG, "BillingClient setup result: " + billingResult.getResponseCode());
                    // Only an OK setup code counts as ready; any other code runs onFailed.
                    mInAppBillingReady = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    if (mInAppBillingReady) {
                        if (onConnected != null) {
                            onConnected.run();
                        }
                    } else {
                        if (onFailed != null) {
                            onFailed.run();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "BillingClient disconnected");
                    // A disconnect only clears the flag; neither callback runs here.
                    mInAppBillingReady = false;
                }
            });
        } catch (Exception err) {
            // A throw from startConnection is treated like a failed setup.
            Log.e(TAG, "BillingClient startConnection exception: " + err);
            mInAppBillingReady = false;
            if (onFailed != null) {
                onFailed.run();
            }
        }
    }

    /* Opens the IAB purchase dialog box to let the user purchase a product */
    public void beginPurchaseRequest(final String productId, int quantity, final boolean consumable) {
        // Connect, product-details lookup and flow launch all start from the UI thread. Any
        // failure along the way reports onPurchaseComplete(productId, false), so the game always
        // hears back for a request that does not reach the billing flow.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Make sure we're connected, then launch the purchase flow
                connect(new Runnable() {
                    public void run() {
                        // Make sure we have product details; if not, query the SKU list and then
                        // try again (or fail).
                        withProductDetails(productId, new Runnable() {
                            public void run() {
                                launchPurchaseFlow(productId, consumable);
                            }
                        });
                    }
                }, new Runnable() {
                    public void run() {
                        Log.e(TAG, "Purchase of " + productId + " failed: billing service unavailable");
                        VirtualFamilies2.onPurchaseComplete(productId, false);
                    }
                });
            }
        });
    }

    /* Ensures we have product details for the given product (onReady is called once we do,
       regardless of whether it was already there or we had to load it here). Must be called
       on the main thread. */
    private void withProductDetails(final String productId, final Runnable onReady) {
        // If we already have the details, nothing to do
        if (mProductDetails.containsKey(productId)) {
            onReady.run();
            return;
        }

        // Nope. Query the product details and retry.
        Log.i(TAG, "No cached product details for " + productId + ", querying");
        // Queries only the one requested id as an in-app product.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(
            QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build());

        mBillingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build(),
            new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult,
                                                     QueryProductDetailsResult productDetailsResult) {
                    // Results are cached only on OK; on other codes the cache check below fails
                    // and a failure is reported.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
                            mProductDetails.put(details.getProductId(), details);
                        }
                    }

                    // back on main thread to run the actual work
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The check uses the cache and not the response code, so an OK
                            // response that lacks this id also fails; for example, an OK result
                            // with an empty list reports failure.
                            if (mProductDetails.containsKey(productId)) {
                                onReady.run();
                            } else {
                                Log.e(TAG, "Purchase of " + productId + " failed: no product details ("
                                    + billingResult.getResponseCode() + ")");
                                VirtualFamilies2.onPurchaseComplete(productId, false);
                            }
                        }
                    });
                }
            }
        );
    }

    /* launches the purchase flow with the given `productId` (Must be called on the main thread
       with valid product details present. */
    private void launchPurchaseFlow(String productId, final boolean consumable) {
        // Recorded before the launch so that OnPurchaseFinished, which gets only the client's
        // result and purchases, knows which product to price and report.
        mPurchaseProductId = productId;
        VirtualFamilies2.setCurrentProduct(productId);
        // The consumable flag stored here is read later by isProductConsumable when the purchase
        // is consumed or acknowledged, and when owned purchases are restored.
        setProductConsumable(productId, consumable);

        try {
            VirtualFamilies2.startingActivity();

            ArrayList<BillingFlowParams.ProductDetailsParams> productDetails = new ArrayList<BillingFlowParams.ProductDetailsParams>();
            // Reads the cached details for productId; withProductDetails confirmed the entry
            // exists before this call.
            productDetails.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(mProductDetails.get(productId))
                    .build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetails)
                    .build();
            BillingResult result = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            // A non-OK launch code is reported as failure here. With an OK code, the outcome
            // arrives later through OnPurchaseFinished.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Purchase of " + productId + " failed: couldn't launch purchase flow ("
                        + result.getResponseCode() + ")");
                VirtualFamilies2.onPurchaseComplete(productId, false);
            }
        } catch (Exception err) {
            // Any exception while building the params or launching the flow is reported as a
            // failed purchase for this product.
            Log.e(TAG, "launchBillingFlow exception: " + err);
            VirtualFamilies2.onPurchaseComplete(productId, false);
        }

    }

    /**
     * Turns a purchase update into a result. Cancel, error, empty, pending and unverified cases
     * each log or send an iap_incomplete event. Verified purchases are collected, consumed or
     * acknowledged, and reported one by one.
     */
    private void OnPurchaseFinished(BillingResult billingResult, List<Purchase> purchases) {
        // Not changed on any path shown here, so the final report at the end is always a failure.
        boolean success = false;
        double amount = 0.0;
        String currency = "";
        final ArrayList<Purchase> purchaseList = new ArrayList<>();

        // A user cancel only logs, then falls through to the final failure report without sending
        // an event.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "Purchase of " + mPurchaseProductId + " cancelled by user");
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "Error purchasing " + mPurchaseProductId + ": " + billingResult.getResponseCode());
            VirtualFamilies2.swrve("iap_incomplete", "iap_item", mPurchaseProductId, "reason", billingResult.getResponseCode()+"");
        } else {
            if (purchases == null || purchases.size() == 0) {
                Log.d(TAG, "Null purchase!");
                VirtualFamilies2.swrve("iap_incomplete", "iap_item", mPurchaseProductId, "reason", "null Purchase");
            }
            else {

                for (Purchase purchase : purchases) {
                    // Pending or other non-PURCHASED states send an incomplete event and skip this
                    // purchase.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        Log.i(TAG, "Purchase of " + mPurchaseProductId + " is pending (state " + purchase.getPurchaseState() + ")");
                        VirtualFamilies2.swrve("iap_incomplete", "iap_item", mPurchaseProductId, "reason", "pending");
                        continue;
                    }

                    synchronized (this) {
                        // The price comes from the cached details of mPurchaseProductId, not from
                        // the purchase's own product list; without an entry, currency stays empty.
                        ProductDetails skuDetails = mProductDetails.get(mPurchaseProductId);
                        if (skuDetails != null) {
                            currency = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                            // Micros are converted to units; for example 1990000 micros becomes
                            // 1.99.
                            amount = skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0;
                        }
                    }

                    // An empty currency means no cached details were found, so the purchase is
                    // neither verified nor collected.
                    if (!currency.equals("")) {
                        // Only purchases for which Security.verifyPurchase returns true are
                        // collected and passed to onIapPlayStore with their JSON and signature.
                        if (Security.verifyPurchase(mLicenseKey, purchase.getOriginalJson(), purchase.getSignature())) {
                            purchaseList.add(purchase);
                            VirtualFamilies2.onIapPlayStore(mPurchaseProductId, amount, currency, purchase.getOriginalJson(), purchase.getSignature());
                        } else {
                            Log.e(TAG, "Purchase signature verification failed for " + mPurchaseProductId);
                            VirtualFamilies2.swrve("iap_incomplete", "iap_item", mPurchaseProductId, "reason", "Signature verification failed");
                        }
                    } else {
                        VirtualFamilies2.swrve("iap_incomplete", "iap_item", mPurchaseProductId, "reason", "No SKU details", "debug_info", mPurchaseProductId);
                    }
                }
            }
            // Consume or acknowledge verified purchases, starting from the game thread
            if (!purchaseList.isEmpty()) {
                // The consumable check runs on the game thread. The consume or acknowledge calls
                // are then posted back to the UI thread, one post for each purchase.
                VirtualFamilies2.queueRunnableOnGameThread(new Runnable() {
                    public void run() {
                        for (final Purchase purchase : purchaseList) {
                            boolean consumable = false;
                            // A purchase with no product ids is treated as non-consumable and is
                            // acknowledged.
                            if (purchase.getProducts().size() > 0) {
                                String id = purchase.getProducts().get(0);
                                if (isProductConsumable(id)) {
                                    consumable = true;
                                }
                            }
                            final boolean finalConsumable = consumable;

                            // consume or acknowledge on main thread
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        if (finalConsumable) {
                                            ConsumePurchase(purchase, new ConsumeResponseListener() {
                                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                        Log.e(TAG, "Consume failed: " + billingResult.getResponseCode());
                                                    }
                                                    // For consumables, success depends on the consume
                                                    // returning OK.
                                                    onPurchaseComplete(purchase, billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                                                }
                                            });
                                        } else {
                                            AcknowledgePurchase(purchase, new AcknowledgePurchaseResponseListener() {
                                                public void onAcknowledgePurchaseResponse(BillingResult br) {
                                                    if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                        Log.e(TAG, "Acknowledge failed: " + br.getResponseCode());
                                                    }
                                                    // even if it fails to acknowledge it went through
                                                    // and this will be reported
                                                    onPurchaseComplete(purchase, true);
                                                }
                                            });
                                        }
                                    } catch (Exception err) {
                                        Log.e(TAG, "consume/acknowledge exception: " + err);
                                        // A throw from either call reports failure for this
                                        // purchase only.
                                        onPurchaseComplete(purchase, false);
                                    }
                                }
                            });
                        }
                    }
                });
                // Returning here skips the final report, since each verified purchase reports its
                // own result from its callback.
                return;
            }
        }

        // Otherwise, signal failure immediately
        VirtualFamilies2.onPurchaseComplete(mPurchaseProductId, success);
    }

    private void onPurchaseComplete(Purchase purchase, boolean success) {
        Log.d("Appsflyer","MAPPSFLYER onPurchaseComplete GIABP");
        // Reports the purchase's first product id, or falls back to mPurchaseProductId when the
        // purchase lists none.
        VirtualFamilies2.onPurchaseComplete(purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : mPurchaseProductId, success);
    }

    public void beginUpdatingProductList() {
        // Connects first; if the service is unavailable, the update is reported as failed and no
        // query runs.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Connect, then query the products
                connect(new Runnable() {
                    public void run() { queryProductsAndPurchases(); }
                },
                new Runnable() {
                    public void run() {
                        Log.e(TAG, "Product list update failed: billing service unavailable");
                        VirtualFamilies2.finishedUpdatingProductList(false);
                    }
                });
            }
        });
    }

    // do the actual product and purchase queries (must happen on UI thread)
    private void queryProductsAndPurchases() {
        // Posts to the UI thread again, so the queries start in a later UI-thread message even
        // when called from the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    // Builds one INAPP entry for each id in the inherited mProductIds list.
                    for (String id : mProductIds) {
                        products.add(
                            QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                    }
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();
                    mBillingClient.queryProductDetailsAsync(params, mProductDetailsResponseListener);

                } catch (Exception err) {
                    Log.e(TAG, "IAB Helper queryInventoryAsync exception: " + err);
                    // Failure is reported here, but the owned-purchase query after the try block
                    // still runs.
                    VirtualFamilies2.finishedUpdatingProductList(false);
                }

                // query existing purchases too
                mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(),
                    mPurchasesResponseListener);
            }
        });
    }

    /**
     * Consumes by purchase token; the outcome arrives only through the listener.
     */
    private void ConsumePurchase(Purchase purchase, ConsumeResponseListener listener) {
        ConsumeParams params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        mBillingClient.consumeAsync(params, listener);
    }

    /**
     * Acknowledges by purchase token; the outcome arrives only through the listener.
     */
    private void AcknowledgePurchase(Purchase purchase, AcknowledgePurchaseResponseListener listener) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        mBillingClient.acknowledgePurchase(params, listener);
    }

    /**
     * Always returns false, so the caller's own result handling is left to run.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No-op: purchase results arrive through the billing client's listeners.
        return false;
    }
}
