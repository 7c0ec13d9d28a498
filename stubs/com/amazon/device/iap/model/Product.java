// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap.model): a product's data.
package com.amazon.device.iap.model;

/**
 * A product as the Appstore describes it; the price is the display text, currency sign included.
 */
public final class Product
{
    private final String mSku;
    private final ProductType mProductType;
    private final String mDescription;
    private final String mPrice;
    private final String mTitle;

    public Product(String sku, ProductType productType, String description, String price, String title)
    {
        mSku = sku;
        mProductType = productType;
        mDescription = description;
        mPrice = price;
        mTitle = title;
    }

    public String getSku()
    {
        return mSku;
    }

    public ProductType getProductType()
    {
        return mProductType;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public String getTitle()
    {
        return mTitle;
    }
}
