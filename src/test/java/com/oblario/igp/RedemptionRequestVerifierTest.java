/*
 * Checks a RedemptionRequestVerifier built with the nonce 42. verifyNonce accepts a reply only
 * when it is a JSON object whose Nonce equals that number. verifySignature rejects a signature the
 * server did not make, and a null one.
 */
package com.oblario.igp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedemptionRequestVerifierTest {
    private final RedemptionRequestVerifier verifier = new RedemptionRequestVerifier(42);

    @Test
    public void theNonceMustMatchTheOneSent() {
        assertTrue(verifier.verifyNonce("{\"Nonce\":42,\"Items\":[]}"));
        assertFalse(verifier.verifyNonce("{\"Nonce\":41}"));
        // A missing Nonce key, a top-level array and truncated JSON each give false instead of
        // throwing.
        assertFalse(verifier.verifyNonce("{\"Items\":[]}"));
        assertFalse(verifier.verifyNonce("[42]"));
        assertFalse(verifier.verifyNonce("{\"Nonce\":"));
    }

    @Test
    public void aSignatureNotMadeByTheServerIsRejected() {
        assertFalse(verifier.verifySignature("{\"Nonce\":42}", "c2lnbmF0dXJl"));
        assertFalse(verifier.verifySignature("{\"Nonce\":42}", null));
    }
}
