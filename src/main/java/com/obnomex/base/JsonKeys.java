/*
 * Nests JSON field names by answer type; Subscription holds the field naming a subscription's
 * product code.
 */
package com.obnomex.base;

/**
 * Keys of the JSON answers of the payment service.
 */
public final class JsonKeys {

    public static final class Subscription {
        public static final String PRODUCT_CODE = "productCode";

        private Subscription() {
        }
    }

    private JsonKeys() {
    }
}
