/*
 * Immutable holder of one order as PurchaseVerifier.verifyPurchase reads it from signed data;
 * every field is final and set once by the constructor.
 */
package com.obnomex.paylib.google;

/**
 * One order from purchase data whose signature was verified.
 */
final class VerifiedPurchase {
    final PurchaseState purchaseState;
    /** Null when the store sent no notification for this order. */
    final String notificationId;
    final String sku;
    /**
     * An empty string, not null, when the order had no orderId.
     */
    final String orderId;
    /**
     * Taken unchanged from the purchaseTime field of the order.
     */
    final long purchaseTime;
    /** The store's purchase token, null when it has none. */
    final String transactionId;

    VerifiedPurchase(PurchaseState purchaseState, String notificationId, String sku, String orderId, long purchaseTime, String transactionId) {
        this.purchaseState = purchaseState;
        this.notificationId = notificationId;
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.transactionId = transactionId;
    }
}
