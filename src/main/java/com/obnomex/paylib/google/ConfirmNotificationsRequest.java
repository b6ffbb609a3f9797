/*
 * Sends a CONFIRM_NOTIFICATIONS request with the given notification ids through the shared bound
 * billing service, and returns the request id from the response.
 */
package com.obnomex.paylib.google;

import android.os.Bundle;
import android.os.RemoteException;

final class ConfirmNotificationsRequest extends BillingRequest {
    final GoogleBillingService service;
    final String[] notificationIds;

    public ConfirmNotificationsRequest(GoogleBillingService service, int startId, String[] notificationIds) {
        super(service, startId);
        this.service = service;
        this.notificationIds = notificationIds;
    }
    
	@Override
	protected final long sendRequest() throws RemoteException {
		Bundle request = createRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", notificationIds);
        Bundle response = GoogleBillingService.billingService.sendBillingRequest(request);
        checkResponseCode(response);
        // Without a REQUEST_ID the default id is returned; tryRun records the request only for ids
        // of zero or more.
        long requestId = response.getLong("REQUEST_ID", BillingConstants.DEFAULT_REQUEST_ID);
		return requestId;
	}
}
