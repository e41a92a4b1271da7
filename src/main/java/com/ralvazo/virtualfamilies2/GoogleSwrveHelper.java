/*
 * Google Play variant of SwrveHelper: Play Store purchases, with receipt and signature, go to
 * SwrveSDK.iapPlay instead of the base no-op.
 */
package com.ralvazo.virtualfamilies2;

import com.swrve.sdk.SwrveSDK;

public class GoogleSwrveHelper extends SwrveHelper {
    @Override
    public void iapPlayStore(String productId, double productPrice, String productCurrency, String receipt, String receiptSignature) {
        SwrveSDK.iapPlay(productId, productPrice, productCurrency, receipt, receiptSignature);
    }
}
