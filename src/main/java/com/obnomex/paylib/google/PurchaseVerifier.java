/*
 * Checks a signature against a base64 public key using the algorithms named in BillingStrings. For
 * Market Billing data it also requires a nonce from the shared set: generateNonce fills that set,
 * and removeNonce or verifyPurchase empties it. The set is the one piece of state shared across
 * threads and is guarded by its own monitor. The key is volatile, so a key set on one thread is
 * seen by verifiers on another. setPublicKey has to run before verifyPurchase, because a null key
 * fails every check.
 */
package com.obnomex.paylib.google;

import com.obnomex.base.BillingStrings;
import com.obnomex.paylib.google.exception.Base64Decoder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Checks purchase data of the store against the public key of the app. Market Billing data must also
 * carry a nonce this app sent and has not used yet.
 */
public final class PurchaseVerifier {
    private static final SecureRandom random = new SecureRandom();
    /**
     * Nonces handed out and not yet answered; a repeated answer finds its nonce already gone and
     * is refused, so each signed answer is accepted once.
     */
    private static final HashSet<Long> knownNonces = new HashSet<Long>();
    private static volatile String publicKey;

    private PurchaseVerifier() {
    }

    /**
     * Sets the base64 public key of the app that Market Billing data is checked against.
     */
    public static void setPublicKey(String key) {
        publicKey = key;
    }

    /**
     * True only if signature is a valid signature of data by the base64 public key. Any error, also
     * a missing key or algorithm, counts as not verified.
     */
    public static boolean verifySignature(String base64Key, String data, String signature) {
        // Null inputs or an empty signature return false at once, before any key or algorithm
        // lookup.
        if (base64Key == null || data == null || signature == null || signature.length() == 0) {
            return false;
        }
        try {
            // Both algorithm names come from BillingStrings.values, so changing them there changes
            // every check made here.
            KeyFactory factory = KeyFactory.getInstance(BillingStrings.values.keyAlgorithm);
            PublicKey key = factory.generatePublic(new X509EncodedKeySpec(Base64Decoder.decode(base64Key)));
            Signature sig = Signature.getInstance(BillingStrings.values.signatureAlgorithm);
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of data, so the exact received string must be
            // passed, not a re-serialised copy.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64Decoder.decode(signature));
        } catch (Throwable t) {
            return false;
        }
    }

    static long generateNonce() {
        // A 64-bit random value from the shared SecureRandom, added to the set under its lock so
        // concurrent requests can register at the same time.
        long nonce = random.nextLong();
        synchronized (knownNonces) {
            knownNonces.add(nonce);
        }
        return nonce;
    }

    static void removeNonce(long nonce) {
        synchronized (knownNonces) {
            knownNonces.remove(nonce);
        }
    }

    /**
     * Verifies signed Market Billing data and returns its orders, or null when the signature or
     * the nonce does not check out or the data can't be read. The nonce is used up.
     */
    static List<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        if (!verifySignature(publicKey, signedData, signature)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(signedData);
            long nonce = json.optLong("nonce");
            synchronized (knownNonces) {
                // remove both checks and uses up the nonce in one step under the lock, so two
                // threads verifying the same data cannot both succeed.
                if (!knownNonces.remove(nonce)) {
                    return null;
                }
            }

            List<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
            JSONArray orders = json.optJSONArray("orders");
            // A missing orders array gives an empty list, not null, so a verified answer with no
            // orders still counts as verified.
            int count = orders == null ? 0 : orders.length();
            for (int i = 0; i < count; i++) {
                // getInt, getString and getLong throw when purchaseState, productId or
                // purchaseTime is missing, and the catch then returns null for the whole batch
                // after its nonce is already used up; orderId falls back to an empty string
                // instead.
                JSONObject order = orders.getJSONObject(i);
                purchases.add(new VerifiedPurchase(
                        PurchaseState.fromOrdinal(order.getInt("purchaseState")),
                        order.has("notificationId") ? order.getString("notificationId") : null,
                        order.getString("productId"),
                        order.optString("orderId", ""),
                        order.getLong("purchaseTime"),
                        order.has("purchaseToken") ? order.getString("purchaseToken") : null));
            }
            return purchases;
        } catch (Throwable t) {
            return null;
        }
    }
}
