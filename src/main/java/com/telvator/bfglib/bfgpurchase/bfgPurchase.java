package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * In-app purchase API of the library. The store's implementation is created by
 * bfgPurchaseInternal.initialize from the app_store setting; results are posted as NOTIFICATION_*
 * notifications through NSNotificationCenter.
 */
public abstract class bfgPurchase
{
    /**
     * Holds the store's implementation; set by bfgPurchaseInternal.initialize and cleared by
     * bfgPurchaseInternal.destroy().
     */
    protected static bfgPurchase z_sharedInstance = null;

    /**
     * Retrieve the shared bfgPurchase instance of the configured store.
     * @return shared bfgPurchase instance, or null before initialize and after destroy
     */
    public static bfgPurchase sharedInstance()
    {
        // Never creates a store itself; callers must expect null.
        return z_sharedInstance;
    }

    /** Gives the store the activity it works with. */
    public abstract void setupService(Activity activity);

    /** Connects to the store; NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED follows once billing is ready. */
    public abstract boolean startUsingService();

    /**
     * Google keeps the billing service bound here, since its buy screen pauses the app.
     */
    public abstract void stopUsingService();

    public abstract void resumeUsingService();

    /** Disconnects from the store. */
    public abstract void cleanupService();

    /**
     * Hands an activity result to the store.
     * @return true if the result belonged to the store's purchase screen
     */
    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /** Requests product information; NOTIFICATION_PURCHASE_PRODUCTINFORMATION follows. */
    public abstract boolean acquireProductInformation(String productId);

    /**
     * Google asks for all the SKUs in one request and posts one
     * NOTIFICATION_PURCHASE_PRODUCTINFORMATION for the lot.
     */
    public abstract boolean acquireProductInformation(List<String> skuIds);

    /** Product information of the default product (iap_default_product_id). */
    public abstract Hashtable<String, Object> productInformation();

    /** Product information (price, currency, title, description; priceMicros on Google), or null. */
    public abstract Hashtable<String, Object> productInformation(String productId);

    public abstract boolean canStartPurchase();

    /**
     * Google's version checks, in order: connectivity, billing service, no open buy screen,
     * product not owned, known product information.
     */
    public abstract boolean canStartPurchase(String productId);

    public abstract boolean beginPurchase();

    /** Starts a purchase: NOTIFICATION_PURCHASE_ASKUSER asks the app to confirm it through completePurchase. */
    public abstract boolean beginPurchase(String productId);

    /** Sends the confirmed purchase to the store. */
    public abstract void completePurchase(String productId);

    public abstract void finishPurchase(String productId);

    /**
     * On Google the product must be in this run's inventory, bought or restored, to have a token
     * to consume.
     */
    public abstract void consumePurchase(String productId);

    /** Reinitiates the verification of unverified purchases. */
    public abstract void retry();

    public abstract void restorePurchase();

    public abstract void restorePurchase(String productId);

    /** Restores owned products: NOTIFICATION_RESTORE_SUCCEEDED per product, then NOTIFICATION_RESTORE_COMPLETED. */
    public abstract void restorePurchase(List<String> skuList);

    public abstract boolean postCurrentInventory();

    public abstract void defineConsumableSKUs(Set<String> consumableSKU);

    /** @return the purchased items and product details known in this run */
    public abstract PublicInventory getVolatileInventory();

    /** @return "Google" or "Amazon" */
    public abstract String getAppstoreName();

    public abstract String getCurrentUser();

    /**
     * On Amazon a different user empties the store's inventory.
     */
    public abstract void setCurrentUser(String newUserId);
}
