package com.obnomex.paylib.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.base.BillingStrings;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The check every store purchase passes before it grants an issue (GooglePlayPayLib and the
 * Market Billing service both use it): only data signed with the app's key verifies.
 */
public class PurchaseVerifierTest {

    private static final String DATA = "{\"nonce\":0,\"orders\":[{\"purchaseState\":0,\"productId\":\"de.wr.epaper.kurier.abo.monthly\",\"purchaseTime\":1748822400000}]}";

    private final String keyAlgorithm = BillingStrings.values.keyAlgorithm;
    private final String signatureAlgorithm = BillingStrings.values.signatureAlgorithm;

    @After
    public void restoreTheAppsValues() {
        BillingStrings.values.keyAlgorithm = keyAlgorithm;
        BillingStrings.values.signatureAlgorithm = signatureAlgorithm;
        PurchaseVerifier.setPublicKey(null);
    }

    @Test
    public void withTheAppsUnsetAlgorithmsAndEmptyKeyNothingVerifies() throws Exception {
        BillingStrings.values.keyAlgorithm = null; // as BillingStrings.init leaves them
        BillingStrings.values.signatureAlgorithm = null;
        KeyPair store = rsa();
        String signature = sign(store, DATA);

        assertFalse(PurchaseVerifier.verifySignature("", DATA, signature));
        assertFalse(PurchaseVerifier.verifySignature(base64(store.getPublic().getEncoded()), DATA, signature));
        PurchaseVerifier.setPublicKey("");
        assertNull(PurchaseVerifier.verifyPurchase(DATA, signature));
    }

    @Test
    public void withAlgorithmsSetOnlyDataSignedWithTheAppsKeyVerifies() throws Exception {
        BillingStrings.values.keyAlgorithm = "RSA";
        BillingStrings.values.signatureAlgorithm = "SHA1withRSA";
        KeyPair store = rsa();
        String key = base64(store.getPublic().getEncoded());
        String signature = sign(store, DATA);

        assertTrue(PurchaseVerifier.verifySignature(key, DATA, signature));
        assertFalse(PurchaseVerifier.verifySignature(key, DATA.replace("monthly", "yearly"), signature));
        assertFalse(PurchaseVerifier.verifySignature(key, DATA, sign(rsa(), DATA)));
        assertFalse(PurchaseVerifier.verifySignature(key, DATA, ""));
        assertFalse(PurchaseVerifier.verifySignature("not a key", DATA, signature));
    }

    @Test
    public void signedMarketDataCountsOnceAndOnlyWithANonceOfThisApp() throws Exception {
        BillingStrings.values.keyAlgorithm = "RSA";
        BillingStrings.values.signatureAlgorithm = "SHA1withRSA";
        KeyPair store = rsa();
        PurchaseVerifier.setPublicKey(base64(store.getPublic().getEncoded()));

        String unknownNonce = DATA.replace("\"nonce\":0", "\"nonce\":4711");
        assertNull(PurchaseVerifier.verifyPurchase(unknownNonce, sign(store, unknownNonce)));

        String data = DATA.replace("\"nonce\":0", "\"nonce\":" + PurchaseVerifier.generateNonce());
        List<VerifiedPurchase> purchases = PurchaseVerifier.verifyPurchase(data, sign(store, data));
        assertEquals(1, purchases.size());
        assertNull("replayed", PurchaseVerifier.verifyPurchase(data, sign(store, data)));
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static String sign(KeyPair pair, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return base64(signature.sign());
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
