/*
 * Checked exception with an optional detail message and no extra state.
 */
package com.obnomex.paylib.google.exception;

public final class BillingException extends Exception {

    public BillingException() {
    }

    public BillingException(String detailMessage) {
        super(detailMessage);
    }

}
