package com.telvator.bfglib.bfgpurchase;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Base of the store implementations: creates the store's class from the app_store setting, holds
 * the product information and the current store user, and gives the parts every store shares.
 * It also takes the purchase service's replies when a store is the listener of the request
 * (bfgAmazonVerification sends Amazon receipts that way).
 */
public abstract class bfgPurchaseInternal extends bfgPurchase
{
    private static final String TAG = "bfgPurchase";

    /**
     * Product information by product id; each value is a Hashtable<String, Object> of Strings. A
     * null id finds nothing: a failed restore asks with none.
     */
    protected HashMap<String, Object> mProductInformation = new HashMap<String, Object>();
    /** The store user the purchases belong to; null until the store names one. */
    protected String mCurrentUserId = null;

    /** The body of the purchase service's reply, until the request finishes loading. */
    private byte[] mServiceReply = null;

    /**
     * Creates the store's implementation: Amazon for "amazon" in any letter case, Google for any
     * other store.
     *
     * @param appStore the app_store setting
     */
    public static void initialize(String appStore)
    {
        // appStore must not be null: equalsIgnoreCase is called on it and would throw
        // NullPointerException. Only the exact name, in any case, picks Amazon.
        if (appStore.equalsIgnoreCase(bfgPurchaseAmazon.appstoreName))
        {
            z_sharedInstance = new bfgPurchaseAmazon();
        }
        else
        {
            z_sharedInstance = new bfgPurchaseGoogle();
        }
    }

    /**
     * Drops the product information and the shared instance.
     */
    public void destroy()
    {
        mProductInformation.clear();
        // After this, z_sharedInstance stays null until initialize() creates a store again.
        z_sharedInstance = null;
    }

    /**
     * Asks the user to confirm the purchase of a product (NOTIFICATION_PURCHASE_ASKUSER).
     */
    public abstract boolean _beginPurchase(String product);

    /**
     * @return the support page, with VAR_COUNTRY_CODE left for the browser to replace
     */
    public String getSupportURL()
    {
        return "http://help.VAR_COUNTRY_CODE.gamestudio.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", "1873");
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a store with a purchase screen of its own takes activity results.
        return false;
    }

    @Override
    public boolean acquireProductInformation(String productId)
    {
        // A single id goes through the list form, so every store only has to handle the list
        // request.
        List<String> skuIds = new ArrayList<String>();
        skuIds.add(productId);
        return acquireProductInformation(skuIds);
    }

    @Override
    public Hashtable<String, Object> productInformation()
    {
        // A missing iap_default_product_id gives null here, without looking in the product table.
        String productId = bfgSettings.getString("iap_default_product_id", null);
        return (productId != null) ? productInformation(productId) : null;
    }

    @Override
    public Hashtable<String, Object> productInformation(String productId)
    {
        // The cast is unchecked: a stored value that is not a Hashtable throws ClassCastException
        // here. An unknown id gives null.
        return (Hashtable<String, Object>)mProductInformation.get(productId);
    }

    @Override
    public boolean canStartPurchase()
    {
        String productId = bfgSettings.getString("iap_default_product_id", null);
        if (productId == null)
        {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
            return false;
        }
        return canStartPurchase(productId);
    }

    @Override
    public boolean beginPurchase()
    {
        String productId = bfgSettings.getString("iap_default_product_id", null);
        if (productId == null)
        {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
            return false;
        }
        return beginPurchase(productId);
    }

    @Override
    public void restorePurchase()
    {
        // With no default id set, null is passed on and no restore is asked for.
        restorePurchase(bfgSettings.getString("iap_default_product_id", null));
    }

    @Override
    public void restorePurchase(String productId)
    {
        // A null id sends no request at all, so no listener hears anything back.
        if (productId != null)
        {
            List<String> skuList = new ArrayList<String>();
            skuList.add(productId);
            restorePurchase(skuList);
        }
    }

    /**
     * A purchase needs no finishing step unless the store asks for one.
     */
    @Override
    public void finishPurchase(String productId)
    {
    }

    /**
     * Unverified purchases wait only in a store whose verification is queued.
     */
    @Override
    public void retry()
    {
    }

    /**
     * The inventory is posted as it changes, so there is nothing left to post.
     */
    @Override
    public boolean postCurrentInventory()
    {
        // True reports that the inventory is posted.
        return true;
    }

    /**
     * Consumable products are known from the store's own product types.
     */
    @Override
    public void defineConsumableSKUs(Set<String> consumableSKU)
    {
    }

    @Override
    public String getCurrentUser()
    {
        return mCurrentUserId;
    }

    @Override
    public void setCurrentUser(String newUserId)
    {
        mCurrentUserId = newUserId;
    }

    /** Product data from the Amazon SDK; only bfgPurchaseAmazon is sent it. */
    public void onProductInfoRetrieved(Product product)
    {
        Log.w(TAG, getAppstoreName() + " store ignores Amazon product data");
    }

    /** A purchase answer from the Amazon SDK; only bfgPurchaseAmazon is sent it. */
    public void onPurchaseTaskComplete(PurchaseResponse response)
    {
        Log.w(TAG, getAppstoreName() + " store ignores an Amazon purchase answer");
    }

    /** Purchase updates from the Amazon SDK; only bfgPurchaseAmazon is sent them. */
    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response)
    {
        Log.w(TAG, getAppstoreName() + " store ignores Amazon purchase updates");
    }

    //*********** URLConnectionDelegate Methods (purchase service replies)
    public void connection(bfgURLConnectionInterface connection, int statusCode)
    {
        // The status is only logged. A non-200 reply still ends in connectionDidFinishLoading,
        // with no body stored.
        Log.d(TAG, "purchase service status " + statusCode);
    }

    public void connection(bfgURLConnectionInterface connection, String message)
    {
        // No reply at all: the purchase stays unverified.
        Log.w(TAG, "purchase service unreachable: " + message);
        bfgAmazonVerification.sharedInstance().onServiceReply(null);
    }

    public void connection(bfgURLConnectionInterface connection, byte[] data)
    {
        // Holds the body until connectionDidFinishLoading. A second call replaces the first body
        // rather than adding to it.
        mServiceReply = data;
    }

    public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
    {
        // The body is null when the status was not 200.
        byte[] reply = mServiceReply;
        // Cleared before it is handed on, so the next request starts without this reply's body.
        mServiceReply = null;
        bfgAmazonVerification.sharedInstance().onServiceReply(reply);
    }
    //*********** END: URLConnectionDelegate Methods
}
