package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one product, read from the store's JSON (the fields of Google's getSkuDetails:
 * productId, price, price_amount_micros, price_currency_code, title, description).
 */
public class SkuDetails
{
    private String mSku;
    private String mPrice;
    private String mPriceMicros;
    private String mCurrencyCode;
    private String mTitle;
    private String mDescription;

    /**
     * @param itemType the store's product type
     * @param jsonSkuDetails the product's JSON
     * @throws JSONException if the JSON cannot be read
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
    {
        // Only unreadable JSON throws. A missing field becomes an empty string, so no getter
        // returns null.
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // Kept as the text the store sent; a price of 0.99 comes as 990000, that is 0.99 ×
        // 1,000,000.
        mPriceMicros = o.optString("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku()
    {
        return mSku;
    }

    /** @return the price as the store shows it, currency sign included */
    public String getPrice()
    {
        return mPrice;
    }

    /** @return the price in millionths of the currency unit, as a number's text */
    public String getPriceMicros()
    {
        return mPriceMicros;
    }

    public String getCurrencyCode()
    {
        return mCurrencyCode;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
