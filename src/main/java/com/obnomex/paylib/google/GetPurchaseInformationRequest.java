/*
 * Sends a GET_PURCHASE_INFORMATION request for a set of notification ids through the shared
 * billing service and returns the request id from the synchronous reply. The nonce registered with
 * PurchaseVerifier ties the later signed answer to this request. PurchaseVerifier.verifyPurchase
 * uses the nonce up when the answer arrives, and a remote failure drops it here instead.
 */
package com.obnomex.paylib.google;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the Market for the purchase data of notifications; the data arrives later as a
 * PURCHASE_STATE_CHANGED broadcast carrying the nonce sent here.
 */
final class GetPurchaseInformationRequest extends BillingRequest {
    final String[] notificationIds;
    /**
     * Set again on every sendRequest, so onRemoteException removes the nonce of the latest
     * attempt.
     */
    private long nonce;

    public GetPurchaseInformationRequest(GoogleBillingService service, int startId, String[] notificationIds) {
        super(service, startId);
        this.notificationIds = notificationIds;
    }

    @Override
    protected final long sendRequest() throws RemoteException {
        // Registered before the bundle is sent, so an answer that comes back quickly already finds
        // its nonce among the known ones.
        nonce = PurchaseVerifier.generateNonce();
        Bundle request = createRequestBundle("GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", nonce);
        request.putStringArray("NOTIFY_IDS", notificationIds);
        Bundle response = GoogleBillingService.billingService.sendBillingRequest(request);
        checkResponseCode(response);
        // A reply without REQUEST_ID yields BillingConstants.DEFAULT_REQUEST_ID instead of
        // failing.
        return response.getLong("REQUEST_ID", BillingConstants.DEFAULT_REQUEST_ID);
    }

    @Override
    protected final void onRemoteException(RemoteException re) {
        super.onRemoteException(re);
        // the answer can't come any more
        PurchaseVerifier.removeNonce(nonce);
    }
}
