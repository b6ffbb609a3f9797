package com.obnomex.paylib.google;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Base class for one call to the billing binder, tied to the start id of the command that created
 * it.
 */
abstract class BillingRequest {
	final GoogleBillingService service;
    private final int startId;
    protected long requestId;
    
    public BillingRequest(GoogleBillingService service, int startId) {
        this.service = service;
        this.startId = startId;
    }
    
    protected static void checkResponseCode(Bundle bundle) {
        ResponseCode.fromOrdinal(bundle.getInt("RESPONSE_CODE"));
    }

    public final int getStartId() {
        return startId;
    }
    
    /**
     * Every request carries its type, the API version and this app's package name.
     */
    protected final Bundle createRequestBundle(String requestType) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", requestType);
        request.putInt("API_VERSION", BillingConstants.API_VERSION);
        request.putString("PACKAGE_NAME", service.getPackageName());
        return request;
    }
    
    /**
     * Runs this {@code BillingRequest} now if the billing service is bound;
     * otherwise starts binding and queues the request.
     *
     * @return {@code true} if the request was sent or queued; {@code false} otherwise.
     */
    public final boolean execute() {
        // Queued only if not sent immediately and a bind was started; returns false when neither
        // happened.
        if (tryRun()) {
            return true;
        }
        if (service.bindBillingService()) {
            // Service is now binding. The request will be run when the service
            // is connected.
        	GoogleBillingService.pendingRequests.add(this);
            return true;
        }
        return false;
    }
    
    public final boolean tryRun() {
        // Without a connection the request is not sent and false is returned, leaving queueing to
        // the caller.
        if (GoogleBillingService.billingService != null) {
            try {
				requestId = sendRequest();
	            // Negative ids, such as a default when the response has none, are not tracked for
	            // a later response.
	            if (requestId >= 0) {
	            	GoogleBillingService.pendingRequestsById.put(requestId, this);
	            }
	            return true;
			} catch (RemoteException e) {
				onRemoteException(e);
				return false;
			}
        } else {
        	return false;
        }
    }
    
    /**
     * Sends this {@code BillingRequest} and returns its request id.
     */
    protected abstract long sendRequest() throws RemoteException;
    
    /**
     * Called when a {@link RemoteException} is thrown while trying to send a
     * request to Android Market.
     */
    protected void onRemoteException(RemoteException re) {
    	// Dropping the binder makes later tryRun calls fail until onServiceConnected sets it
    	// again.
    	GoogleBillingService.billingService = null;
    }

    
}
