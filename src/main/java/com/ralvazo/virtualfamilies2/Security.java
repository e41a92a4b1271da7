package com.ralvazo.virtualfamilies2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a store purchase was signed with the private key that belongs to the app's public
 * key.
 */
class Security {
    private static final String TAG = "IABUtil/Security";

    /**
     * base64PublicKey is the Base64 X.509 RSA public key, signedData the purchase JSON and
     * signature its Base64 SHA1withRSA signature. Any missing or malformed input gives false.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (base64PublicKey == null || signedData == null || signature == null) {
            Log.e(TAG, "Purchase verification failed: missing data");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
