package com.obnomex.paylib.google;

/**
 * Enumeration of the states a successful purchase order can be in.
 * 0: Purchased
 * 1: Canceled
 * 2: Refunded
 * 3: Expired
 */
public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED,
    EXPIRED;

    /**
     * Out-of-range values map to CANCELED rather than throwing.
     */
    public static PurchaseState fromOrdinal(int ordinal) {
        PurchaseState[] states = PurchaseState.values();
        return (ordinal >= 0 && ordinal < states.length)
                ? states[ordinal]
                : CANCELED;
    }
}
