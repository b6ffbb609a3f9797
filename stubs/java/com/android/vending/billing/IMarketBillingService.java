// Stand-in for com.android.vending.billing.IMarketBillingService, the interface of the Play Store's
// legacy Market Billing v2 service. Google ships it only as an .aidl file, and the Play Store can't
// be had here: a plain interface with the one call GoogleBillingService makes. A binder that doesn't
// carry a local implementation gives no service (null), so billing stays unavailable.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    /**
     * This Stub is final and cannot be built or extended, unlike the AIDL-generated Stub, an
     * abstract Binder subclass.
     */
    final class Stub {
        static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        private Stub() {
        }

        public static IMarketBillingService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
        }
    }
}
