/*
 * Constants for Market Billing requests, in a class whose private constructor keeps it from being
 * instantiated.
 */
package com.obnomex.paylib.google;

/**
 * Fixed values of the Market Billing requests.
 */
final class BillingConstants {
    /**
     * Version of the Market Billing API the requests are written for.
     */
    static final int API_VERSION = 1;

    /**
     * Request id used when a response carries none; negative ids are not tracked.
     */
    static final long DEFAULT_REQUEST_ID = -1;

    private BillingConstants() {
    }
}
