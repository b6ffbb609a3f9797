/*
 * Wraps the platform base64 decoder so callers get one checked BillingException for both null
 * input and malformed text.
 */
package com.obnomex.paylib.google.exception;

import android.util.Base64;

/**
 * Decodes the base64 keys and signatures of the store.
 */
public final class Base64Decoder {

    private Base64Decoder() {
    }

    /**
     * @throws BillingException when s is null or not base64
     */
    public static byte[] decode(String s) throws BillingException {
        if (s == null) {
            throw new BillingException("no base64 data");
        }
        try {
            // Malformed input comes back from android.util.Base64 as IllegalArgumentException,
            // which is turned into BillingException below.
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new BillingException("bad base64 data");
        }
    }
}
