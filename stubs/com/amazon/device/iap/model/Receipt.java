// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap.model): the receipt of a
// purchase.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receipt of one purchase; a canceled receipt stands for a revoked purchase.
 */
public final class Receipt
{
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final boolean mCanceled;

    /**
     * Unlike the SDK's Receipt, this one has no purchase or cancel date; canceled is a plain flag.
     */
    public Receipt(String receiptId, String sku, ProductType productType, boolean canceled)
    {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mCanceled = canceled;
    }

    public String getReceiptId()
    {
        return mReceiptId;
    }

    public String getSku()
    {
        return mSku;
    }

    public ProductType getProductType()
    {
        return mProductType;
    }

    public boolean isCanceled()
    {
        return mCanceled;
    }

    /**
     * The receipt's fields as a JSON text.
     */
    @Override
    public String toString()
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("receiptId", mReceiptId);
            json.put("sku", mSku);
            json.put("productType", mProductType.toString());
            json.put("canceled", mCanceled);
            return json.toString();
        }
        catch (JSONException e)
        {
            return mReceiptId;
        }
    }
}
