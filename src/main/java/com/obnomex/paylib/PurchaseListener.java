package com.obnomex.paylib;

/**
 * Receives the outcome of one store purchase started with PayLib.startPurchase.
 */
public interface PurchaseListener
{
	/**
	 * @param item the product that was bought, or tried
	 * @param success true only for a verified purchase
	 * @param tag the extra object given to startPurchase
	 */
	void onPurchaseResult(ProductItem item, boolean success, Object tag);
}
