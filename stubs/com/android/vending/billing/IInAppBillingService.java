// Stand-in for the store app's billing service interface (the binder interface the device's store
// app hands out for the bind action com.android.vending.billing.InAppBillingService.BIND).
// Only the calls BillingHelper makes. There is no transport across processes: asInterface answers
// the local implementation only.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** Returns 0 when the store supports the item type for this API version and package. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * Returns RESPONSE_CODE and the owned items in INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST
     * and INAPP_DATA_SIGNATURE_LIST (same order).
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Returns RESPONSE_CODE and, when it is 0, the store's buy screen as BUY_INTENT (a PendingIntent). */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** Returns 0 when the purchase with this token was consumed (is no longer owned). */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local implementation behind the binder, or null when there is none in this process. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
