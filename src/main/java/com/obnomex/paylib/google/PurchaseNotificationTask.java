/*
 * Carries the sku, state and ids of one order. When run on any thread, it posts a delivery to the
 * main looper, so BillingManager.currentHandler is read and called there and never on the calling
 * thread.
 */
package com.obnomex.paylib.google;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands one purchased order to the current PurchaseHandler on the main thread.
 */
final class PurchaseNotificationTask implements Runnable {
    private final String sku;
    private final PurchaseState state;
    private final String orderId;
    private final String transactionId;

    PurchaseNotificationTask(String sku, PurchaseState state, String orderId, String transactionId, long timestamp) {
        this.sku = sku;
        this.state = state;
        this.orderId = orderId;
        this.transactionId = transactionId;
    }

    @Override
    public final void run() {
        // A new Handler bound to the main looper lets run() be called from a worker thread while
        // the inner callback always runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the posted callback runs, not when the task was built, so a handler
                // set or cleared in between is the one that counts.
                PurchaseHandler handler = BillingManager.currentHandler;
                // No handler: nobody waits for this purchase.
                if (handler != null) {
                    handler.onPurchaseResult(state, sku, orderId, transactionId);
                }
            }
        });
    }
}
