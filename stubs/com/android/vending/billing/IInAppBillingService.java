// Stand-in for the Play Store's in-app billing interface (version 3), which is not served here: only
// the calls that the app makes, and a Stub that binds within the same process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** 0 when the billing API of {@code apiVersion} supports items of {@code type} ("subs" or "inapp"). */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * RESPONSE_CODE, and the items owned: INAPP_PURCHASE_ITEM_LIST (skus), INAPP_PURCHASE_DATA_LIST
     * (each purchase's JSON) and INAPP_DATA_SIGNATURE_LIST.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** RESPONSE_CODE, and BUY_INTENT: the PendingIntent of the store's purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind {@code binder}, or null when it is none. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // A binder from another process gives null here, unlike an AIDL-generated asInterface,
            // which wraps it in a proxy.
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
