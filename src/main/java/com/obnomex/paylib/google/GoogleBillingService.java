/*
 * Android service between the app and the market billing service: start intents select an action,
 * requests are sent at once when bound or queued while binding, and purchase-state broadcasts are
 * verified, dispatched and confirmed. Queued requests are drained in order on connection, and the
 * static binder, queue and id map are shared with the request classes.
 */
package com.obnomex.paylib.google;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GoogleBillingService extends Service implements ServiceConnection {	
    
	/**
	 * Null until connected, and reset on disconnect or on a remote failure; BillingRequest.tryRun
	 * only sends while it is set.
	 */
	static com.android.vending.billing.IMarketBillingService billingService;
		
	/**
	 * Requests waiting for the connection, in arrival order; onServiceConnected removes each only
	 * after it has been sent.
	 */
	static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
    /**
     * Sent requests keyed by the id from the billing response, removed when a RESPONSE_CODE intent
     * for that id arrives.
     */
    static HashMap<Long, BillingRequest> pendingRequestsById = new HashMap<Long, BillingRequest>();

    
    /** Calls the named method of the application with three string arguments, if it has one. */
    private void invokeAppCallback(String obj, Object[] args) {
		try {
			// Only a public method taking exactly three Strings matches, and every reflection
			// failure is ignored, so an application without the callback is skipped silently.
			Method m = this.getApplication().getClass().getMethod(obj, new Class<?>[] {String.class, String.class, String.class});
			m.invoke(getApplication(), args);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
    }

    /**
     * Asynchronously sends a CONFIRM_NOTIFICATIONS request to Android Market.
     */
    private boolean confirmNotifications(int startId, String[] notifyIds) {
        BillingRequest request = new ConfirmNotificationsRequest(this, startId, notifyIds);
        return request.execute();
    }
    
    /**
     * Connects this {@code GoogleBillingService} with Android Market.
     *
     * @return true if the binding succeeded; false if it did not
     */
    final boolean bindBillingService() {
        try {
            // Binds with auto-create and this object as the connection, so onServiceConnected
            // later drains the queue; a denied binding reports false.
            return getApplicationContext().bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND"), this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind here; the service works only through start
        // intents.
        return null;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    	billingService = com.android.vending.billing.IMarketBillingService.Stub.asInterface(service);
        int lastStartId = -1;
        
        // Requests are tried head first; a failure rebinds and leaves that request queued, so the
        // order holds for the next connection.
        for (;;) {
            BillingRequest request = pendingRequests.peek();
            if (request == null) {
                break;
            }
            if (!request.tryRun()) {
                // try again later
                bindBillingService();
                return;
            }
            pendingRequests.remove();
            // Keeps the highest start id sent; stopSelf with it stops only if no later start came,
            // e.g. start ids 3 and 5 give stopSelf(5).
            if (lastStartId < request.getStartId()) {
                lastStartId = request.getStartId();
            }
        }
        if (lastStartId >= 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    	billingService = null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        
        
        if ("com.obnomex.action.CONFIRM_NOTIFICATION".equals(action)) {
            String[] notifyIds = intent.getStringArrayExtra("notification_id");
            confirmNotifications(startId, notifyIds);
        } 
        else if ("com.obnomex.action.GET_PURCHASE_INFORMATION".equals(action)) {
            // A missing extra yields an array holding one null id.
            String[] notifyIds = {intent.getStringExtra("notification_id")};
            new GetPurchaseInformationRequest(this, startId, notifyIds).execute();
        } 
        else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            List<VerifiedPurchase> purchases = PurchaseVerifier.verifyPurchase(signedData, signature);

            // Unverifiable data is reported as a cancellation to the current handler, and nothing
            // is confirmed.
            if (purchases == null){
    			BillingManager.dispatchCanceled();	
    			return Service.START_NOT_STICKY;
            }
            
            List<String> notifyList = new ArrayList<String>();
            // Stores the number of verified purchases, not a market response code.
            BillingManager.setLastResponseCode(purchases.size());
            for (VerifiedPurchase purchase : purchases) {
            	// Every purchase that has an id is confirmed, whatever its state, expired ones
            	// included.
            	if (purchase.notificationId != null) {
                    notifyList.add(purchase.notificationId);
                }
            	// Purchases go to a new notification thread; refunds and cancellations go to
            	// optional application callbacks with sku, transaction id and order id.
            	if (com.obnomex.paylib.google.PurchaseState.PURCHASED == purchase.purchaseState){
            		BillingManager.postNotification(purchase.purchaseState, purchase.sku, purchase.orderId, purchase.purchaseTime, purchase.transactionId);
            	}
            	else if (com.obnomex.paylib.google.PurchaseState.REFUNDED == purchase.purchaseState){
            		this.invokeAppCallback("payLibRefundResult", new Object[] {purchase.sku, purchase.transactionId, purchase.orderId});
            	}
            	else if (com.obnomex.paylib.google.PurchaseState.CANCELED == purchase.purchaseState){
            		this.invokeAppCallback("payLibCancelResult", new Object[] {purchase.sku, purchase.transactionId, purchase.orderId});
            	}
            }
            if (!notifyList.isEmpty()) {
                String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
                confirmNotifications(startId, notifyIds);
            }
        } 
        else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            long requestId = intent.getLongExtra("request_id", -1);
            ResponseCode.fromOrdinal(intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal()));
            pendingRequestsById.get(requestId);
            // Drops the request stored under this id; without the extra the key is -1, which
            // tryRun never stores.
            pendingRequestsById.remove(requestId);
        } 
        return Service.START_NOT_STICKY;
    }
}
