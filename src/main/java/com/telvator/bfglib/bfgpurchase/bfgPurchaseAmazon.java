package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon Appstore implementation of bfgPurchase. A purchase runs in two steps: beginPurchase hands
 * the product to bfgAmazonVerification, and completePurchase later sends the actual request to
 * PurchasingService. Results come back through onPurchaseTaskComplete.
 */
public class bfgPurchaseAmazon extends bfgPurchaseInternal implements bfgURLConnectionListener
{
    public static final String appstoreName = "Amazon";

    private Activity mActivity;
    bfgPurchasingObserver mObserver;

    /**
     * Maps the lowercased product id to the Amazon request id of its purchase in flight. A product
     * id with an entry here counts as actively purchasing. A response is traced back to its
     * product by searching the values, so each product id has at most one pending request.
     */
    private Hashtable<String, String> mActivePurchases;
    /**
     * Product ids with a restore in flight. Single add, remove and contains calls are
     * synchronized. Iterating the set is not.
     */
    private Set<String> mActiveRestores;
    private AmazonInventory mInventory;

    private String mDefaultProductId;

    bfgPurchaseAmazon()
    {
        mObserver = null;

        mActivePurchases = new Hashtable<String, String>();
        mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
        mInventory = new AmazonInventory();

        //Check for an iap_default_product_id defined in bfg_default_settings.json. This will be the product
        //that gets purchased by default when a non-specifid product is purchased. Or if a specific product
        //is passed in, than this product will be "ignored".
        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        // Lowercasing here keeps the default id in the same form as the ids stored by
        // completePurchase and checked by canStartPurchase.
        if (mDefaultProductId != null)
        {
            //toLowerCase all product ids before processing to be safe.
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());
        }
    }

    @Override
    public void setupService(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public boolean startUsingService()
    {
        // The observer must exist before any restore, because restorePurchase calls straight into
        // it.
        mObserver = new bfgPurchasingObserver(mActivity);
        PurchasingService.registerListener(mActivity, mObserver);
        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onSdkAvailable();
        return true;
    }

    @Override
    public void stopUsingService()
    {
    }

    @Override
    public void resumeUsingService()
    {
        // User data is requested only when no purchase is pending and nothing waits for
        // verification. Reloading the user here could otherwise change mCurrentUserId while a
        // purchase or its verification is in flight.
        if (mActivePurchases.size() == 0)
        {
            if (bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty() == true)
            {
                //asking for the user data will trigger NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED.
                PurchasingService.getUserData();
            }
        }
    }

    @Override
    public void cleanupService()
    {

    }

    @Override
    public void destroy()
    {
        super.destroy();
        mActivePurchases.clear();
        mActivePurchases = null;
        mActiveRestores.clear();
        mActiveRestores = null;
    }

    /**
    * Asks the user to confirm the purchase of a product.
    */
    @Override
    public boolean _beginPurchase(String product)
    {
        //Send a notification to the client
        NSNotification notify = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", product.toLowerCase(Locale.getDefault()));
        NSNotificationCenter.defaultCenter().postNotification(notify, 0L);

        return true;
    }

    @Override
    public boolean acquireProductInformation(String productId)
    {
        List<String> skuIds = new ArrayList<String>();
        skuIds.add(productId);
        return acquireProductInformation(skuIds);
    }

    @Override
    public boolean acquireProductInformation(List<String> skuIds)
    {
        if (bfgManager.sharedInstance().checkForInternetConnection(true) == false)
        {
            return false;
        }
        else
        {
            Set<String> productSkus = new HashSet<String>();
            for (String sku : skuIds)
            {
                productSkus.add(sku);
            }
            PurchasingService.getProductData(productSkus);
            return true;
        }
    }

    @Override
    public void onProductInfoRetrieved(Product product)
    {
        if (product != null)
        {
            //Query the product id and prices for all users.
            Hashtable<String, Object> productInformation = new Hashtable<String, Object>();
            productInformation.put("price", product.getPrice());
            productInformation.put("currency", product.getPrice());
            productInformation.put("title", product.getTitle());
            productInformation.put("description", product.getDescription());
            mProductInformation.put(product.getSku(), productInformation);

            //Add a corresponding SkuDetails object to inventory.
            if (mInventory.hasDetails(product.getSku()) == false)
            {
                try
                {
                    JSONObject o = new JSONObject();
                    o.put("productId", product.getSku());
                    o.put("type", product.getProductType().toString());
                    o.put("price", product.getPrice());
                    o.put("currency", product.getPrice());
                    o.put("title", product.getTitle());
                    o.put("description", product.getDescription());
                    SkuDetails skuDetails = new SkuDetails(product.getProductType().toString(), o.toString());
                    mInventory.addSkuDetails(skuDetails);
                }
                catch (JSONException e)
                {
                    Log.w("bfgPurchase", "Error forming SkuDetails to store in Inventory");
                }

            }

            //Send out a notification letting everyone know we have valid product information available.
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null), 0L);
        }
    }

    public void onPurchaseUpdatesLastBatchProcessed()
    {
        mActiveRestores.clear();
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null), 0L);
    }

    @Override
    public void onPurchaseTaskComplete(PurchaseResponse response)
    {
        String amazonRequestId = null;
        String productId = null;
        String bfgEventName = null;

        // Get a few preliminary parameters
        Receipt receipt = response.getReceipt();
        // This string must match the value completePurchase stored in mActivePurchases. Otherwise
        // the FAILED and ALREADY_PURCHASED branches cannot find the product.
        amazonRequestId = response.getRequestId().toString();

        // See what kind of request status we have
        switch (response.getRequestStatus())
        {
            case SUCCESSFUL:
                // A successful status with no receipt sets no event name, so nothing gets reported
                // for it.
                if (receipt != null)
                {
                    AmazonPurchase newPurchase = createAmazonPurchaseFromReceipt(receipt, response.getUserData().getUserId());

                    // Successfully purchased the item. Now store it in the volatile inventory and await verification.
                    productId = newPurchase.getSku();

                    // mActivePurchases is not cleared on success. The product keeps counting as
                    // actively purchasing after this.
                    if (mInventory != null) { mInventory.addPurchase(newPurchase); }
                    bfgAmazonVerification.sharedInstance().onPurchaseFinished(newPurchase);
                    bfgEventName = "purchase_successful";
                }
                break;

            // An item the user already owns is treated like a restore, and it is reported with the
            // same "purchase_successful" event as a new purchase.
            case ALREADY_PURCHASED:
                Log.d("bfgPurchase", "User already owns requested");

                // User already owns the item.
                // Look up the product id, and if we can find it then remove it from the pending purchases
                productId = findKeyForValue(mActivePurchases, amazonRequestId);

                if (productId != null)
                {
                    cancelPurchase(productId);
                    NSNotification notify = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productId);
                    NSNotificationCenter.defaultCenter().postNotification(notify, 0L);
                }
                bfgEventName = "purchase_successful";
                break;

            case NOT_SUPPORTED:
                // Nothing to do
                break;

            case FAILED:
            case INVALID_SKU:
                productId = findKeyForValue(mActivePurchases, amazonRequestId);
                if (productId != null)
                {
                    cancelPurchase(productId);
                }
                // The failure notification is posted even when no pending request matched. In that
                // case productId is null.
                NSNotification notify = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
                NSNotificationCenter.defaultCenter().postNotification(notify, 0L);
                bfgEventName = "purchase_error";
                break;
        }

        // An event is logged only for the branches that set bfgEventName. NOT_SUPPORTED and a
        // receipt-less success log nothing.
        if (bfgEventName != null)
        {
            String playTime = Float.toString(bfgManager.sharedInstance().currentPlaytime()); // assuming the user is at the wheel at time of purchase

            // set an event for an in-app purchase transaction
            String currentPrice = "";

            Hashtable<String, Object> productData = (Hashtable<String, Object>)mProductInformation.get(productId);
            if (productData != null)
            {
                currentPrice = (String)productData.get("price");
            }
            // Turns "$1.99" into "1.99", so the reported result reads "purchase_successful sku
            // 1.99". When no price is known, it stays the empty string.
            currentPrice = currentPrice.replace("$", ""); // remove the dollar sign, as we will be tracking dollar amounts as numbers.
            String result = bfgEventName + " " + productId + " " + currentPrice;

            Hashtable<String, String> parameters = new Hashtable<String, String>();
            parameters.put("Result", result);
            parameters.put("playtime", playTime);
            bfgReporting.sharedInstance().logEvent("purchase_attempted", parameters);
        }
    }

    @Override
    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response)
    {
        NSNotification notify = null;

        // We keep the Amazon User in the Inventory to uphold the idea that when the user changes, all inventory from the last user goes away
        String recipientUserId = response.getUserData().getUserId();

        // Any status other than SUCCESSFUL and FAILED is ignored, and no restore notification is
        // sent for it.
        switch (response.getRequestStatus())
        {
            case SUCCESSFUL:

                // loop through all receipts
                for (Receipt receipt : response.getReceipts())
                {
                    // Cancelled receipts means purchase revocation
                    if (receipt.isCanceled())
                    {
                        // A canceled receipt is reported as revoked and removed from inventory. It
                        // is never added back as a restored purchase.
                        notify = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_REVOKED", receipt.getSku());
                        NSNotificationCenter.defaultCenter().postNotification(notify, 0L);

                        // Just broadcast the notification
                        // But erase it from Inventory
                        if (mInventory != null) { mInventory.erasePurchase(receipt.getSku()); }
                        continue;
                    }

                    // If we got this far, then we have a regular receipt
                    switch (receipt.getProductType())
                    {
                        // Only durable and subscription receipts are restored into inventory.
                        // Consumable receipts are skipped.
                        case ENTITLED:  // Durable (non-consumable)
                        case SUBSCRIPTION:

                            // Purchase restored successfully
                            String productId = receipt.getSku();
                            // Clears the restore mark for this SKU only. The whole set is cleared
                            // when the last batch is processed.
                            if (mActiveRestores.contains(productId))
                            {
                                mActiveRestores.remove(productId);
                            }
                            notify = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productId);
                            NSNotificationCenter.defaultCenter().postNotification(notify, 0L);

                            // Add this purchase to Inventory
                            // And continue processing rest
                            AmazonPurchase newPurchase = createAmazonPurchaseFromReceipt(receipt, recipientUserId);
                            // The user id comes from this response, not from mCurrentUserId, so
                            // each purchase records the account that owns it.
                            if (mInventory != null) { mInventory.addPurchase(newPurchase); }
                            break;
                        default:
                            break;
                    }
                }

                break;
            case FAILED:
                notify = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
                NSNotificationCenter.defaultCenter().postNotification(notify, 0L);
                break;
        }
    }

    public void onSdkAvailable()
    {
        NSNotification notification =  NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
    }

    @Override
    public boolean postCurrentInventory()
    {
        return true;
    }
    
    /**
    Returns whether the default product purchase can start immediately or not.
    
    @return Returns true if the user can initiate productId immediately, otherwise false.
    */
    @Override
    public boolean canStartPurchase()
    {
        // Without a configured default product, this always reports that no purchase can start.
        if (mDefaultProductId == null)
        {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
            return false;
        }
        return canStartPurchase(mDefaultProductId);
    }

    /**
    Returns whether a purchase can start immediately or not.
    
    @param productId The product id that the purchase wants to purchase.
    @return Returns true if the user can initiate productId immediately, otherwise false.
    */
    @Override
    public boolean canStartPurchase(String productId)
    {
        // The checks run in order, and only the first one that fails is logged: connectivity, a
        // signed-in Amazon user, a purchase already pending, a restore already running, known
        // product information, and an empty verification queue.
        boolean canStart = true;

        // A reachability status of 0 is treated as no connection.
        if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 0)
        {
            canStart = false;
            Log.d("bfgPurchase", "The device is not connected to the internet.");
        }
        else if (mCurrentUserId == null)
        {
            canStart = false;
            Log.d("bfgPurchase", "No user currently logged into the Amazon client.");
        }
        else
        {
            //Make sure that the product id is in lowercase, since all product ids should be in lowercase to be consistent.
            productId = productId.toLowerCase(Locale.getDefault());

            if (isPurchaseActive(productId) == true)
            {
                canStart = false;
                Log.d("bfgPurchase", "bfgPurchase is actively purchasing " + productId);
            }
            else if (mActiveRestores.contains(productId))
            {
                canStart = false;
                Log.d("bfgPurchase", "bfgPurchase is actively restoring " + productId);
            }
            else if (mProductInformation.containsKey(productId) == false)
            {
                canStart = false;
                Log.d("bfgPurchase", "No product information for " + productId);
            }
            else if (bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty() == false)
            {
                canStart = false;
                Log.d("bfgPurchase", "bfgPurchase is actively in purchase right now.");
            }
        }

        if (canStart == true)
        {
            Log.d("bfgPurchase", "Can purchase: " + productId);
        }

        return canStart;
    }

    /**
    Returns true if the default product is actively in the process of being purchased.
    
    @return Returns true if the default product is actively in the process of being purchased.
    */
    public boolean isPurchaseActive()
    {
        if (mDefaultProductId == null)
        {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        }
        return isPurchaseActive(mDefaultProductId);
    }

    /**
    Returns true if the product is actively in the process of being purchased.
    
    @param productId The product id that the purchase wants to purchase.
    @return Returns true if the product is actively in the process of being purchased.
    */
    public boolean isPurchaseActive(String productId)
    {
        // The lookup is case-sensitive. Callers are expected to pass the lowercased id.
        return mActivePurchases.containsKey(productId);
    }


    /**
    Start the default product purchase process.
    */
    @Override
    public boolean beginPurchase()
    {
        boolean starting = false;
        if (mDefaultProductId == null)
        {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        }
        else
        {
            starting = beginPurchase(mDefaultProductId);
        }
        return starting;
    }

    /**
    Start a specific product purchase process.
    
    @param productId The product id that the purchase wants to purchase.
    */
    @Override
    public boolean beginPurchase(String productId)
    {
        //Check to make sure that we can actually purchase the provided product id right now.
        if (canStartPurchase(productId) == false)
        {
            Log.d("bfgPurchase", "beginPurchase aborted: canStartPurchase returned false.");
            return false;
        }

        //Make sure that the product id is in lower case because all product ids should be in lowercase in order to be consistent.
        productId = productId.toLowerCase(Locale.getDefault());

        //Inform Amazon that we are starting the verification process
        bfgAmazonVerification.sharedInstance().start(productId);

        return true;
    }

    /**
    Starts the purchase request with Amazon for a product, or for the default product if none is given.
    
    @param productId The product id that the purchase wants to purchase.
    */
    @Override
    public void completePurchase(String productId)
    {
        boolean started = false;
        String amazonRequestId = null;

        // A null productId falls back to the default product. A failure notification is posted
        // only when both are null.
        if ((productId == null) && (mDefaultProductId == null))
        {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        }
        else
        {
            if (productId == null)
            {
                productId = mDefaultProductId;
            }
            productId = productId.toLowerCase(Locale.getDefault());

            // Conditions may have changed since beginPurchase, so they are checked again before
            // the request is sent.
            if (canStartPurchase(productId))
            {
                amazonRequestId = PurchasingService.purchase(productId).toString();
                if (amazonRequestId != null)
                {
                    started = true;
                }
            }
        }

        NSNotification notification = null;
        if (started)
        {
            notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productId);
            //Remember the request id so the response can be matched to the product.
            mActivePurchases.put(productId, amazonRequestId);
        }
        else
        {
            notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
        }
        NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
    }

    /**
    * Find a key corresponding to a given value in a hash table
    * This is mostly just a utility method for match a given Amazon requestId
    * (which is the Hashtable value) to its corresponding productId (i.e. SKU)
    */
    public static String findKeyForValue(Hashtable<String, String> table, String value)
    {
        // This is a linear scan that returns the first key whose value equals the given value, or
        // null when nothing matches. Values are compared with equals, so every stored value must
        // be non-null.
        String returnKey = null;
        for (String nextKey : table.keySet())
        {
            if (table.get(nextKey).equals(value))
            {
                returnKey = nextKey;
                break;
            }
        }
        return returnKey;
    }

    public void cancelPurchase(String productId)
    {
        // Removing an id that has no pending purchase does nothing.
        if (mActivePurchases.containsKey(productId))
        {
            mActivePurchases.remove(productId);
        }
    }

    @Override
    public void setCurrentUser(String newUserId)
    {
        // The inventory is emptied on every user change, even to null, so purchases from the
        // previous account never carry over.
        mCurrentUserId = newUserId;
        if (mInventory != null) { mInventory.eraseAllPurchases(); }
        if (mCurrentUserId != null)
        {
            NSNotification notification =  NSNotification.notificationWithName("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", mCurrentUserId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
            //Store the mobile user id in the settings.
            bfgSettings.set("iap_amzn_user_id", mCurrentUserId);
            bfgSettings.write();
        }
    }

    @Override
    public String getCurrentUser()            
    {  
        // Falls back to the last persisted user id, and then to the empty string if none was ever
        // stored.
        return (mCurrentUserId != null) ? mCurrentUserId : (String)bfgSettings.get("iap_amzn_user_id", "");
    }
            
    @Override
    public Hashtable<String, Object> productInformation()                            
    {
        if (mDefaultProductId == null)
        {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        }
        return (Hashtable<String, Object>)mProductInformation.get(mDefaultProductId);
    }
    
    @Override
    public Hashtable<String, Object> productInformation(String productId)            
    {     
        return (Hashtable<String, Object>)mProductInformation.get(productId);
    }

    /**
     * Only the product type, receipt id and SKU are serialized. This JSON becomes the receipt
     * string of the AmazonPurchase.
     */
    protected String receiptToJSON(Receipt receipt) throws JSONException
    {
        JSONObject jsonObj = new JSONObject();

        jsonObj.put("itemType",     receipt.getProductType());
        jsonObj.put("receiptId",     receipt.getReceiptId());
        jsonObj.put("sku",     receipt.getSku());

        return jsonObj.toString();
    }

    private AmazonPurchase createAmazonPurchaseFromReceipt(Receipt receipt, String userId)
    {
        // Start by returning null
        // and overwrite it below on success
        AmazonPurchase newPurchase = null;

        // Bail if we don't have a receipt
        // Otherwise, get its details
        if (receipt == null)
        {
            return newPurchase;
        }

        String productId = receipt.getSku();

        // If serialization fails, the purchase keeps an empty receipt string and is still created.
        String strReceipt = "";
        try
        {
            strReceipt = receiptToJSON(receipt);
        }
        catch (JSONException e)
        {

        }

        // Get item price info from our product dictionary
        Hashtable<String, Object> mProductInfo = (Hashtable<String, Object>)mProductInformation.get(productId);
        // Price and currency stay empty strings when no product information has been loaded for
        // this SKU.
        String strPrice = "";
        if (mProductInfo != null) { strPrice = (String)mProductInfo.get("price"); }
        String strCurrencyCode = "";
        if (mProductInfo != null) { strCurrencyCode = (String)mProductInfo.get("currency"); }

        // Bring it over to a new AmazonPurchase subclass
        strPrice = strPrice.replace("$", "");
        boolean mIsSandboxMode = PurchasingService.IS_SANDBOX_MODE;

        newPurchase = new AmazonPurchase(receipt.getProductType().toString(), receipt.toString(), receipt.getSku(), receipt.getReceiptId(), userId, mIsSandboxMode, strCurrencyCode);
        newPurchase.setReceipt(strReceipt);
        newPurchase.setPrice(strPrice);
        newPurchase.setCurrencyCode(strCurrencyCode);

        return newPurchase;
    }

    @Override
    public void defineConsumableSKUs(Set<String> consumableSKU)
    {

    }

    @Override
    public String getSupportURL()
    {
        StringBuilder strURL = new StringBuilder();

        strURL.append("http://help.VAR_COUNTRY_CODE.gamestudio.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile");

        String supportID      = "1873";

        return strURL.toString().replace("VAR_SUPPORT_ID", supportID);
    }

    @Override
    public void consumePurchase(String productId)
    {
        //Send notification
        NSNotification notification = null;
        // Fails when there is no inventory or when the inventory did not remove a consumable
        // purchase for this id.
        if ((mInventory != null) && (mInventory.eraseConsumablePurchase(productId)))
        {
            notification =  NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", productId);
        }
        else
        {
            notification =  NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);
        }

        NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
    }

    @Override
    public void finishPurchase(String productId)
    {

    }

    /**
    Reinitiate the unverified purchase verification service.
    */
    @Override
    public void retry()
    {
        bfgAmazonVerification.sharedInstance().retry();
    }

    /**
    Returns all previously purchased products items. This is used to populate our list
    of purchased items and usually is used when the customer switches their stored crendentials
    or goes through a reinstall process.
    */
    @Override
    public void restorePurchase()
    {
        if (mDefaultProductId == null)
        {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        }
        restorePurchase(mDefaultProductId);
    }

    @Override
    public void restorePurchase(String productId)
    {
        // A null default product results in no restore at all. Only the missing-setting error is
        // logged.
        if (productId != null)
        {
            List<String> skuList = new ArrayList<String>();
            skuList.add(productId);
            restorePurchase(skuList);
        }
    }

    /**
    Returns all previously purchased products. This is used to populate our list
    of purchased items and usually is used when the customer switches their stored crendentials
    or goes through a reinstall process.
    */
    @Override
    public void restorePurchase(List<String> skuList)
    {
        // The restore is all-or-nothing. If any SKU is already being restored, the whole call
        // returns without a notification and without marking the other SKUs.
        if ((skuList == null) || (skuList.size() == 0))
        {
            return;
        }

        //Check to make sure we aren't currently restoring any of the skus we want to start.
        for (String sku : skuList)
        {
            if (mActiveRestores.contains(sku))
            {
                return;
            }
        }

        // These marks block purchases and repeat restores of the same SKUs until
        // onPurchaseUpdatesLastBatchProcessed clears the set.
        for (String sku : skuList)
        {
            //Mark the product ids as actively being restored.
            mActiveRestores.add(sku);
        }

        // The SKU list is used only to mark restores here. The request sent through the observer
        // takes no SKU.
        mObserver.initiatePurchaseUpdatesRequest(true);
    }

    /**
     * @return The volatile inventory of purchased items.
     */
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

}
