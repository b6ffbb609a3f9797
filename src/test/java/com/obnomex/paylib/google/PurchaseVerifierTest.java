/*
 * One test tries verification with an empty key and then with a made-up key. It then sets that key
 * statically and expects verifyPurchase to return null. The After method clears the static key so
 * it does not carry over into other tests.
 */
package com.obnomex.paylib.google;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

/**
 * The check every store purchase passes before it grants an issue (GooglePlayPayLib and the
 * Market Billing service both use it): with the app's values as it runs (BillingStrings unset),
 * nothing verifies.
 */
public class PurchaseVerifierTest {

    private static final String DATA = "{\"nonce\":0,\"orders\":[{\"purchaseState\":0,\"productId\":\"de.wr.epaper.kurier.abo.monthly\",\"purchaseTime\":1748822400000}]}";

    @After
    public void resetTheKey() {
        PurchaseVerifier.setPublicKey(null);
    }

    @Test
    public void withTheAppsUnsetValuesNothingVerifies() {
        // Valid Base64 whose bytes are plain text, not a real key or signature.
        String key = base64("a store's public key");
        String signature = base64("a store's signature");

        assertFalse(PurchaseVerifier.verifySignature("", DATA, signature));
        assertFalse(PurchaseVerifier.verifySignature(key, DATA, signature));
        PurchaseVerifier.setPublicKey(key);
        assertNull(PurchaseVerifier.verifyPurchase(DATA, signature));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
