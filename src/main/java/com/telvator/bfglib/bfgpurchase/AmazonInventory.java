package com.telvator.bfglib.bfgpurchase;

import java.util.Hashtable;

/**
 * The Amazon store's inventory for this run: purchases by SKU as bfgPurchaseAmazon receives them.
 * It belongs to the current Amazon user, so a user change empties it.
 */
public class AmazonInventory extends PublicInventory
{
    /**
     * One purchase per SKU. A Hashtable takes no null key or value, so a purchase with a null SKU
     * throws.
     */
    private Hashtable<String, AmazonPurchase> mPurchaseMap = new Hashtable<String, AmazonPurchase>();

    @Override
    public boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }

    void addPurchase(AmazonPurchase purchase)
    {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    void erasePurchase(String sku)
    {
        mPurchaseMap.remove(sku);
    }

    void eraseAllPurchases()
    {
        mPurchaseMap.clear();
    }

    /**
     * Removes a consumable purchase, which is how it gets consumed.
     *
     * @return true if a consumable purchase of the SKU was removed; false if there was none or the
     *         product is not consumable
     */
    boolean eraseConsumablePurchase(String sku)
    {
        AmazonPurchase purchase = mPurchaseMap.get(sku);
        // The constant comes first, so a null item type gives false. ENTITLED and SUBSCRIPTION
        // purchases are never removed here.
        if ((purchase != null) && "CONSUMABLE".equals(purchase.getItemType()))
        {
            mPurchaseMap.remove(sku);
            return true;
        }
        return false;
    }
}
