// Stand-in for Google Play's in-app billing v3 service interface
// (com.android.vending.billing.IInAppBillingService, the AIDL interface apps bind to). No Play
// Store is behind it: Stub.asInterface gives back a binder's own local implementation (a test's
// Stub subclass), and for any other binder an interface that answers unpaid: billing unavailable,
// no products, no purchases.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

/**
 * The calls of the in-app billing v3 service. Bundles carry "RESPONSE_CODE" (0 is OK) and the
 * call's results under the keys of the v3 API.
 */
public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Base of a local implementation of the service; asInterface turns a bound binder into the
     * interface.
     */
    abstract class Stub extends Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /**
         * Unlike an AIDL-generated Stub, this one has no onTransact, so calls sent through
         * transact are not dispatched; only local calls reach the methods.
         */
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService)
            {
                return (IInAppBillingService)local;
            }
            return new Unpaid(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * The service behind a binder that is not a local Stub: no store answers, so every call
         * reports billing unavailable.
         */
        private static class Unpaid implements IInAppBillingService
        {
            private static final String TAG = "InAppBillingStandIn";
            private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

            private final IBinder mRemote;

            Unpaid(IBinder remote)
            {
                mRemote = remote;
            }

            public int isBillingSupported(int apiVersion, String packageName, String type)
            {
                Log.d(TAG, "isBillingSupported(" + apiVersion + ", " + packageName + ", " + type + ")");
                return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            {
                Log.d(TAG, "getSkuDetails(" + apiVersion + ", " + packageName + ", " + type + ", " + skusBundle + ")");
                return unavailable();
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            {
                Log.d(TAG, "getBuyIntent(" + apiVersion + ", " + packageName + ", " + sku + ", " + type + ", " + developerPayload + ")");
                return unavailable();
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            {
                Log.d(TAG, "getPurchases(" + apiVersion + ", " + packageName + ", " + type + ", " + continuationToken + ")");
                return unavailable();
            }

            public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            {
                Log.d(TAG, "consumePurchase(" + apiVersion + ", " + packageName + ", " + purchaseToken + ")");
                return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            private static Bundle unavailable()
            {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return bundle;
            }
        }
    }
}
