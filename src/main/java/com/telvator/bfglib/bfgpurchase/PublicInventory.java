package com.telvator.bfglib.bfgpurchase;

import java.util.Hashtable;

/**
 * The inventory a store keeps for this run: the details of the products it knows and the
 * products the user owns. The app reads it through bfgPurchase.getVolatileInventory(); only the
 * store changes it.
 */
public abstract class PublicInventory
{
    /** Product details by SKU. */
    private Hashtable<String, SkuDetails> mSkuMap = new Hashtable<String, SkuDetails>();

    /**
     * @return true if the details of the product are known
     */
    public boolean hasDetails(String sku)
    {
        return mSkuMap.containsKey(sku);
    }

    /**
     * @return true if the user owns the product
     */
    public abstract boolean hasPurchase(String sku);

    void addSkuDetails(SkuDetails skuDetails)
    {
        // Keyed by the details' own SKU; new details replace earlier ones for the same SKU.
        // Package-private, so only the stores change it.
        mSkuMap.put(skuDetails.getSku(), skuDetails);
    }
}
