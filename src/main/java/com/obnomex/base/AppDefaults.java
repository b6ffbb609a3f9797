/*
 * Groups configuration constants in nested holder classes that private constructors keep from
 * being instantiated.
 */
package com.obnomex.base;

/**
 * Defaults of the app configuration.
 */
public final class AppDefaults {

    public static final class Product {
        /** Product code of content that needs no purchase. */
        public static final String DEFAULT_ID = "free";

        private Product() {
        }
    }

    private AppDefaults() {
    }
}
