package com.obnomex.paylib;

import java.util.Date;

/**
 * Receives the purchases the store reports as owned, during a restore or for a purchase that
 * arrives without a waiting PurchaseListener. Only purchases whose signature was verified are
 * reported.
 */
public interface PurchaseResultListener
{
	/**
	 * A one-time purchase.
	 *
	 * @param sku the product id of the app
	 * @param developerPayload the payload given when the purchase was started
	 * @param orderId the store order id
	 * @param token the store purchase token
	 * @param storeSku the product id as the store knows it
	 */
	void onPurchaseSucceeded(String sku, String developerPayload, String orderId, String token, String storeSku);

	/**
	 * A subscription.
	 *
	 * @param sku the product id of the app
	 * @param orderId the store order id
	 * @param startDate the day the subscription was bought
	 * @param endDate the end of the subscription, null when the store does not tell it
	 * @param token the store purchase token
	 * @param storeSku the product id as the store knows it
	 */
	void onSubscriptionSucceeded(String sku, String orderId, Date startDate, Date endDate, String token, String storeSku);

	/**
	 * @param success true when the owned purchases could be read from the store
	 */
	void onRestoreResult(boolean success);
}
