package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play implementation of bfgPurchase, through the in-app billing v3 service
 * (IInAppBillingService). A purchase runs in two steps like on Amazon: beginPurchase asks the user
 * (NOTIFICATION_PURCHASE_ASKUSER), and completePurchase opens Google Play's buy screen, whose
 * result comes back through handleActivityResult. Purchases and restores count only when
 * bfgGoogleVerification verifies their signature against the store key.
 */
public class bfgPurchaseGoogle extends bfgPurchaseInternal
{
    public static final String appstoreName = "Google";

    private static final String TAG = "bfgPurchase";

    /**
     * Values of the billing v3 API. RESULT_ERROR also stands here for a missing result intent and
     * a RESPONSE_CODE of an unexpected type.
     */
    private static final int BILLING_API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /** The request code Google Play's buy screen is started with. */
    static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * The store key (android_store_key) that purchase signatures are checked against; null until
     * decryptStoreKeyAsync has read a valid one.
     */
    static volatile PublicKey sStoreKey = null;

    /**
     * Must be set by setupService before startUsingService or any request: binding and every
     * billing call use it or its package name.
     */
    private Activity mActivity;
    private ServiceConnection mServiceConn;
    /** The billing service; null while not bound or when it does not support billing v3. */
    private IInAppBillingService mService;
    private GoogleInventory mInventory;
    /** The product on Google Play's buy screen; null when no purchase is in flight. */
    private String mPurchasingSku;

    bfgPurchaseGoogle()
    {
        mServiceConn = null;
        mService = null;
        mInventory = new GoogleInventory();
        mPurchasingSku = null;

        // A store key kept from an earlier run (or the default settings) is ready before the
        // startup settings bring it again.
        String storeKey = bfgSettings.getString("android_store_key", null);
        if (storeKey != null)
        {
            // The key is made ready asynchronously, so a purchase checked right after construction
            // can still find none.
            decryptStoreKeyAsync(storeKey);
        }
    }

    /**
     * Turns the android_store_key setting (a base64 X.509 RSA public key) into the key that
     * purchase signatures are checked against. The work runs off the main thread; an invalid key
     * leaves no key, so no purchase verifies.
     *
     * @param storeKey the android_store_key setting
     */
    public static void decryptStoreKeyAsync(String storeKey)
    {
        new AsyncTask<String, Void, Void>()
        {
            @Override
            protected Void doInBackground(String... keys)
            {
                try
                {
                    byte[] encodedKey = Base64.decode(keys[0], Base64.DEFAULT);
                    // The field takes either a whole key or null; readers see it through the
                    // volatile field.
                    sStoreKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
                }
                catch (GeneralSecurityException | IllegalArgumentException e)
                {
                    Log.e(TAG, "android_store_key is not a base64 X.509 RSA public key: " + e);
                    // A bad key also clears one read earlier, so a bad setting turns all
                    // verification off.
                    sStoreKey = null;
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storeKey);
    }

    @Override
    public void setupService(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Binds Google Play's billing service. NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED follows once
     * the service is connected and supports billing v3.
     */
    @Override
    public boolean startUsingService()
    {
        // The service stays bound from one start to the next until cleanupService.
        if (mServiceConn != null)
        {
            return true;
        }

        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // Android calls this on the main thread.
                mService = IInAppBillingService.Stub.asInterface(service);
                boolean supported = false;
                try
                {
                    supported = (mService != null) && (mService.isBillingSupported(BILLING_API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK);
                }
                catch (RemoteException e)
                {
                    Log.w(TAG, "isBillingSupported failed: " + e);
                }

                if (supported)
                {
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null), 0L);
                }
                else
                {
                    Log.w(TAG, "Google Play in-app billing v3 is not available.");
                    // Cleared so that every request treats billing as unavailable; the binding
                    // itself remains until cleanupService.
                    mService = null;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // The binding stays; Android calls onServiceConnected again when the service comes
                // back.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limited to Google Play's package, so only its billing service is bound.
        serviceIntent.setPackage("com.android.vending");
        if (mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE) == false)
        {
            Log.w(TAG, "Google Play billing service not found.");
            // Cleared so that a later startUsingService tries to bind again.
            mServiceConn = null;
            return false;
        }
        return true;
    }

    @Override
    public void stopUsingService()
    {
        // The service stays bound while paused: Google Play's buy screen pauses the app.
    }

    @Override
    public void resumeUsingService()
    {
        // Google Play has no store user to reload; owned products come from restorePurchase.
    }

    @Override
    public void cleanupService()
    {
        if (mServiceConn != null)
        {
            // Must be the same activity that bound the service; unbindService throws
            // IllegalArgumentException for a connection it does not know.
            mActivity.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
    }

    /**
     * Takes the result of Google Play's buy screen. A verified purchase goes into the inventory
     * and posts NOTIFICATION_VERIFICATION_SUCCEEDED and NOTIFICATION_PURCHASE_SUCCEEDED; anything
     * else, a cancel included, posts NOTIFICATION_PURCHASE_FAILED.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != PURCHASE_REQUEST_CODE)
        {
            return false;
        }

        // Taken and cleared first, so a new purchase can start whatever this one's outcome.
        String productId = mPurchasingSku;
        mPurchasingSku = null;

        // With no result intent the purchase fails, even with RESULT_OK.
        int response = BILLING_RESPONSE_RESULT_ERROR;
        String purchaseData = null;
        String signature = null;
        if (data != null)
        {
            response = responseCode((data.getExtras() != null) ? data.getExtras().get("RESPONSE_CODE") : null);
            purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        }

        // RESULT_OK alone is not enough; Google Play's own response code must be OK too. A cancel
        // by the user arrives as RESULT_CANCELED and ends in the failure below.
        if ((resultCode == Activity.RESULT_OK) && (response == BILLING_RESPONSE_RESULT_OK) && (purchaseData != null) && (signature != null))
        {
            // A failed check falls through to NOTIFICATION_PURCHASE_FAILED; verifyPurchase has
            // logged why.
            if (bfgGoogleVerification.sharedInstance().verifyPurchase(purchaseData, signature))
            {
                try
                {
                    JSONObject purchase = new JSONObject(purchaseData);
                    // The product from the signed data replaces mPurchasingSku, so the
                    // notifications name what was bought. Data without productId throws and fails
                    // the purchase.
                    productId = purchase.getString("productId");
                    // optString, since the Hashtable takes no null token.
                    mInventory.addPurchase(productId, purchase.optString("purchaseToken"));

                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", productId), 0L);
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productId), 0L);
                    return true;
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Unreadable purchase data: " + e);
                }
            }
        }
        else
        {
            Log.d(TAG, "Purchase not completed: result " + resultCode + ", response " + response);
        }

        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0L);
        // True whenever the request code matched, failure included: the result was the store's.
        return true;
    }

    /**
     * Asks the user to confirm the purchase of a product.
     */
    @Override
    public boolean _beginPurchase(String product)
    {
        // Skips canStartPurchase; beginPurchase checks first, bfgAmazonVerification.start does
        // not.
        NSNotification notify = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", product);
        NSNotificationCenter.defaultCenter().postNotification(notify, 0L);
        return true;
    }

    /**
     * Requests the SKU details from Google Play off the main thread; they fill productInformation
     * (price, priceMicros, currency, title, description) and the inventory, then
     * NOTIFICATION_PURCHASE_PRODUCTINFORMATION is posted.
     */
    @Override
    public boolean acquireProductInformation(List<String> skuIds)
    {
        if (bfgManager.sharedInstance().checkForInternetConnection(true) == false)
        {
            return false;
        }
        // Checked here because the task keeps the service it finds when it is made.
        if (mService == null)
        {
            Log.d(TAG, "Google Play billing is not available.");
            return false;
        }
        new ProductInformationTask(skuIds).execute();
        return true;
    }

    /**
     * The checks run in order, and only the first one that fails is logged: connectivity, a
     * billing service, no purchase on the buy screen, the product not owned yet, and known product
     * information.
     */
    @Override
    public boolean canStartPurchase(String productId)
    {
        boolean canStart = true;

        if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 0)
        {
            canStart = false;
            Log.d(TAG, "The device is not connected to the internet.");
        }
        else if (mService == null)
        {
            canStart = false;
            Log.d(TAG, "Google Play billing is not available.");
        }
        else if (mPurchasingSku != null)
        {
            canStart = false;
            Log.d(TAG, "bfgPurchase is actively purchasing " + mPurchasingSku);
        }
        else if (mInventory.hasPurchase(productId))
        {
            canStart = false;
            Log.d(TAG, "The user already owns " + productId);
        }
        else if (mProductInformation.containsKey(productId) == false)
        {
            canStart = false;
            Log.d(TAG, "No product information for " + productId);
        }

        if (canStart == true)
        {
            Log.d(TAG, "Can purchase: " + productId);
        }

        return canStart;
    }

    @Override
    public boolean beginPurchase(String productId)
    {
        if (canStartPurchase(productId) == false)
        {
            Log.d(TAG, "beginPurchase aborted: canStartPurchase returned false.");
            return false;
        }
        return _beginPurchase(productId);
    }

    /**
     * Opens Google Play's buy screen for the product, or for the default product if none is given:
     * NOTIFICATION_PURCHASE_STARTED, or NOTIFICATION_PURCHASE_FAILED when it cannot open.
     */
    @Override
    public void completePurchase(String productId)
    {
        if (productId == null)
        {
            // May still be null, which posts NOTIFICATION_PURCHASE_FAILED with no product.
            productId = bfgSettings.getString("iap_default_product_id", null);
        }

        boolean started = false;
        // Conditions may have changed since beginPurchase, so they are checked again.
        if ((productId != null) && canStartPurchase(productId))
        {
            try
            {
                // The last argument is the developer payload, left empty.
                Bundle buyIntentBundle = mService.getBuyIntent(BILLING_API_VERSION, mActivity.getPackageName(), productId, ITEM_TYPE_INAPP, "");
                int response = responseCode(buyIntentBundle.get("RESPONSE_CODE"));
                if (response == BILLING_RESPONSE_RESULT_OK)
                {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Set before the screen opens, so canStartPurchase refuses a second purchase
                    // until handleActivityResult clears it.
                    mPurchasingSku = productId;
                    // The request code is how handleActivityResult tells this result from the
                    // app's others.
                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                    started = true;
                }
                else
                {
                    Log.w(TAG, "getBuyIntent answered " + response + " for " + productId);
                }
            }
            catch (RemoteException | IntentSender.SendIntentException e)
            {
                Log.w(TAG, "Buy screen not opened for " + productId + ": " + e);
                // Cleared in case startIntentSenderForResult threw after mPurchasingSku was set.
                mPurchasingSku = null;
            }
        }

        // Exactly one of the two is posted per call.
        String name = started ? "NOTIFICATION_PURCHASE_STARTED" : "NOTIFICATION_PURCHASE_FAILED";
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, productId), 0L);
    }

    /**
     * Consumes an owned product at Google Play, so it can be bought again:
     * NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED or NOTIFICATION_PURCHASE_CONSUMPTION_FAILED.
     */
    @Override
    public void consumePurchase(String productId)
    {
        // Only products bought or restored in this run have a token.
        String purchaseToken = mInventory.getPurchaseToken(productId);
        if ((mService == null) || (purchaseToken == null))
        {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId), 0L);
            return;
        }
        new ConsumeTask(productId, purchaseToken).execute();
    }

    /**
     * Reads the owned products from Google Play off the main thread. Each verified one goes into
     * the inventory; those of skuList post NOTIFICATION_RESTORE_SUCCEEDED, then
     * NOTIFICATION_RESTORE_COMPLETED. A failed request posts NOTIFICATION_RESTORE_FAILED.
     */
    @Override
    public void restorePurchase(List<String> skuList)
    {
        // An empty or null list posts nothing, not even NOTIFICATION_RESTORE_COMPLETED.
        if ((skuList == null) || (skuList.size() == 0))
        {
            return;
        }
        if (mService == null)
        {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null), 0L);
            return;
        }
        new RestoreTask(skuList).execute();
    }

    @Override
    public PublicInventory getVolatileInventory()
    {
        return mInventory;
    }

    @Override
    public String getAppstoreName()
    {
        return appstoreName;
    }

    /**
     * RESPONSE_CODE arrives as an Integer or a Long; a missing one means OK.
     */
    private static int responseCode(Object code)
    {
        if (code == null)
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Number)
        {
            return ((Number)code).intValue();
        }
        // Any other type counts as an error.
        return BILLING_RESPONSE_RESULT_ERROR;
    }

    /**
     * Google Play's inventory for this run: the purchase token of each owned product, by SKU.
     */
    private static class GoogleInventory extends PublicInventory
    {
        private Hashtable<String, String> mPurchaseTokens = new Hashtable<String, String>();

        @Override
        public boolean hasPurchase(String sku)
        {
            return mPurchaseTokens.containsKey(sku);
        }

        void addPurchase(String sku, String purchaseToken)
        {
            mPurchaseTokens.put(sku, purchaseToken);
        }

        void erasePurchase(String sku)
        {
            mPurchaseTokens.remove(sku);
        }

        String getPurchaseToken(String sku)
        {
            return mPurchaseTokens.get(sku);
        }
    }

    private class ProductInformationTask extends AsyncTask<Void, Void, List<SkuDetails>>
    {
        /**
         * Taken on the main thread when the task is made, so doInBackground does not read the
         * outer fields, which may change meanwhile.
         */
        private final IInAppBillingService mBillingService = mService;
        private final String mPackageName = mActivity.getPackageName();
        private final ArrayList<String> mSkus;

        ProductInformationTask(List<String> skus)
        {
            // A copy, so later changes to the caller's list do not reach the request.
            mSkus = new ArrayList<String>(skus);
        }

        @Override
        protected List<SkuDetails> doInBackground(Void... args)
        {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", mSkus);
            try
            {
                Bundle skuDetails = mBillingService.getSkuDetails(BILLING_API_VERSION, mPackageName, ITEM_TYPE_INAPP, querySkus);
                int response = responseCode(skuDetails.get("RESPONSE_CODE"));
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    Log.w(TAG, "getSkuDetails answered " + response);
                    return null;
                }

                List<SkuDetails> details = new ArrayList<SkuDetails>();
                // One malformed entry throws JSONException and drops the whole answer.
                for (String json : skuDetails.getStringArrayList("DETAILS_LIST"))
                {
                    details.add(new SkuDetails(ITEM_TYPE_INAPP, json));
                }
                return details;
            }
            catch (RemoteException | JSONException e)
            {
                Log.w(TAG, "getSkuDetails failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<SkuDetails> details)
        {
            // An empty answer posts no NOTIFICATION_PURCHASE_PRODUCTINFORMATION.
            if ((details == null) || details.isEmpty())
            {
                return;
            }

            for (SkuDetails skuDetails : details)
            {
                Hashtable<String, Object> productInformation = new Hashtable<String, Object>();
                productInformation.put("price", skuDetails.getPrice());
                productInformation.put("priceMicros", skuDetails.getPriceMicros());
                productInformation.put("currency", skuDetails.getCurrencyCode());
                productInformation.put("title", skuDetails.getTitle());
                productInformation.put("description", skuDetails.getDescription());
                // Keyed by the SKU Google returned; a requested SKU it does not know gets no
                // entry, so canStartPurchase refuses it.
                mProductInformation.put(skuDetails.getSku(), productInformation);

                mInventory.addSkuDetails(skuDetails);
            }

            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null), 0L);
        }
    }

    private class RestoreTask extends AsyncTask<Void, Void, Hashtable<String, String>>
    {
        private final IInAppBillingService mBillingService = mService;
        private final String mPackageName = mActivity.getPackageName();
        private final List<String> mSkus;

        RestoreTask(List<String> skus)
        {
            mSkus = new ArrayList<String>(skus);
        }

        /**
         * @return the purchase token of each verified owned product by SKU, or null if Google Play
         *         did not answer
         */
        @Override
        protected Hashtable<String, String> doInBackground(Void... args)
        {
            Hashtable<String, String> owned = new Hashtable<String, String>();
            // null asks Google Play for the first page.
            String continuationToken = null;
            try
            {
                do
                {
                    Bundle ownedItems = mBillingService.getPurchases(BILLING_API_VERSION, mPackageName, ITEM_TYPE_INAPP, continuationToken);
                    int response = responseCode(ownedItems.get("RESPONSE_CODE"));
                    if (response != BILLING_RESPONSE_RESULT_OK)
                    {
                        Log.w(TAG, "getPurchases answered " + response);
                        return null;
                    }

                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The two lists run in parallel: the signature of entry i is at index i of
                    // signatureList.
                    for (int i = 0; i < purchaseDataList.size(); i++)
                    {
                        String purchaseData = purchaseDataList.get(i);
                        if (bfgGoogleVerification.sharedInstance().verifyPurchase(purchaseData, signatureList.get(i)))
                        {
                            JSONObject purchase = new JSONObject(purchaseData);
                            // getString, so an owned entry without productId throws and the whole
                            // restore fails. A product seen twice keeps its last token.
                            owned.put(purchase.getString("productId"), purchase.optString("purchaseToken"));
                        }
                        else
                        {
                            Log.w(TAG, "Owned purchase not verified: " + purchaseData);
                        }
                    }

                    // Paging ends when the token is missing or empty.
                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                }
                while (TextUtils.isEmpty(continuationToken) == false);
            }
            catch (RemoteException | JSONException e)
            {
                Log.w(TAG, "getPurchases failed: " + e);
                return null;
            }
            return owned;
        }

        @Override
        protected void onPostExecute(Hashtable<String, String> owned)
        {
            if (owned == null)
            {
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null), 0L);
                return;
            }

            for (Map.Entry<String, String> entry : owned.entrySet())
            {
                // Every verified owned product enters the inventory, asked for or not; only those
                // in skuList are announced.
                mInventory.addPurchase(entry.getKey(), entry.getValue());
                if (mSkus.contains(entry.getKey()))
                {
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", entry.getKey()), 0L);
                }
            }
            // Posted even when none of skuList is owned.
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null), 0L);
        }
    }

    private class ConsumeTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Taken on the main thread when the task is made, as in ProductInformationTask.
         */
        private final IInAppBillingService mBillingService = mService;
        private final String mPackageName = mActivity.getPackageName();
        private final String mProductId;
        private final String mPurchaseToken;

        ConsumeTask(String productId, String purchaseToken)
        {
            mProductId = productId;
            mPurchaseToken = purchaseToken;
        }

        @Override
        protected Boolean doInBackground(Void... args)
        {
            try
            {
                // Any response but OK counts as not consumed, and the token stays in the
                // inventory, so the call can be repeated.
                return mBillingService.consumePurchase(BILLING_API_VERSION, mPackageName, mPurchaseToken) == BILLING_RESPONSE_RESULT_OK;
            }
            catch (RemoteException e)
            {
                Log.w(TAG, "consumePurchase failed: " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean consumed)
        {
            String name = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";
            if (consumed)
            {
                // Removed only after Google Play confirms, so the product can be bought again.
                mInventory.erasePurchase(mProductId);
                name = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
            }
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, mProductId), 0L);
        }
    }
}
