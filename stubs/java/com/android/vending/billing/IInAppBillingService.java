// Stand-in for com.android.vending.billing.IInAppBillingService, the interface of Google Play's
// In-app Billing v3 service in the Play Store app. Google ships it only as an .aidl file, and the
// Play Store can't be had here: this is a plain interface with the calls PayLib makes. A binder
// that doesn't carry a local implementation gives no service (null), so billing stays unavailable.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /**
     * This Stub is final with a private constructor, so nothing can extend it to serve billing
     * calls, unlike the AIDL-generated Stub, an abstract Binder subclass that a service
     * implements.
     */
    final class Stub {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        private Stub() {
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }
    }
}
