/*
 * Holds static billing state shared with the service: the current purchase handler, which is told
 * about cancellations, and the last response code. Each purchase notification runs on its own new
 * thread.
 */
package com.obnomex.paylib.google;

public class BillingManager {

	static PurchaseHandler currentHandler;
    static int lastResponseCode;
    public synchronized static void clearHandler() {
        currentHandler = null;
	}
    
    public static void setLastResponseCode(int lastResponseCode) {
		BillingManager.lastResponseCode = lastResponseCode;
	}
    
    // handles the purchase on a new thread
    public static void postNotification(final PurchaseState state, final String sku, final String orderId, final long timestamp, final String transactionId) {
        new Thread(new PurchaseNotificationTask(sku, state, orderId, transactionId, timestamp)).start();
    }
    
	public static void dispatchCanceled() {
		if (currentHandler != null) {
			currentHandler.notifyCanceled();
		}
	}
    
    
}
