package com.obnomex.paylib.google;

import android.content.Intent;
import android.content.IntentSender;

import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductItem;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.paylib.PurchaseResultListener;

/**
 * Delivers the result of a purchase to the registered listeners.
 */
public final class PurchaseHandler {
    private ProductItem product;
    private PurchaseListener listener;
    private Object payload;
    private PurchaseResultListener fallbackListener;

    /**
     * Parameter types (IntentSender, Intent, int, int, int) for a reflective call.
     */
    private static final Class[] intentParamTypes = new Class[]{
            IntentSender.class,
            Intent.class,
            Integer.TYPE, Integer.TYPE,
            Integer.TYPE};


    public final void notifyCanceled() {
        if (listener != null) {
            listener.onPurchaseResult(product, false, payload);
        }
	}

    /**
     * Called to handle a return from a purchase request.
     * @param state purchase result state
     * @param sku google play store sku
     * @param orderId purchase order id
     * @param transactionId purchase transaction id
     */
    public final void onPurchaseResult(PurchaseState state, String sku, String orderId, String transactionId) {
        // A mismatched sku or missing listener goes to the fallback listener whatever the state,
        // reported as a success.
        if (listener == null || !product.getStoreSku().equalsIgnoreCase(sku)) {
            // product does not match or no listener registered: use the fallback listener with the mapped sku
            if (fallbackListener != null) {
                // With no sku mapper the raw store sku is passed through unchanged.
                String mappedSku = PayLib.getSkuMapper() != null ? PayLib.getSkuMapper().stripSuffix(sku) : sku;
                fallbackListener.onPurchaseSucceeded(mappedSku, orderId, transactionId, null, null);
            }
            return;
        }
        // The transaction id is stored on the product as its subscription period before the state
        // is checked.
        product.setSubscriptionPeriod(transactionId);
        // Only PURCHASED reaches the listener; other states just update the product.
        if (state == PurchaseState.PURCHASED) {
            listener.onPurchaseResult(product, true, payload);
        }
    }
}
