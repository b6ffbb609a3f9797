package com.obnomex.paylib.google;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obnomex.base.BillingStrings;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

/**
 * The check every store purchase passes before it grants an issue (GooglePlayPayLib and the
 * Market Billing service both use it): with the app's values as it runs (unset), nothing verifies.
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
