package com.telvator.bfglib.bfgpurchase;

/**
 * One Amazon purchase, made from its receipt: what bfgAmazonVerification sends to the purchase
 * service and what AmazonInventory keeps.
 */
public class AmazonPurchase
{
    private String mItemType;
    private String mReceipt;
    private String mSku;
    private String mReceiptId;
    private String mUserId;
    private boolean mIsSandbox;
    private String mPrice;
    private String mCurrencyCode;

    /**
     * @param itemType the receipt's product type (CONSUMABLE, ENTITLED, SUBSCRIPTION)
     * @param receipt the receipt as text, until setReceipt replaces it
     * @param sku the product id
     * @param receiptId the receipt id
     * @param userId the Amazon user who owns the purchase
     * @param isSandbox true for a purchase in the SDK's sandbox
     * @param currencyCode the currency of the price
     */
    public AmazonPurchase(String itemType, String receipt, String sku, String receiptId, String userId, boolean isSandbox, String currencyCode)
    {
        // Every string but the item type is URL-encoded into the verification request, where a
        // null throws, so all of them must be set before it is sent.
        mItemType = itemType;
        mReceipt = receipt;
        mSku = sku;
        mReceiptId = receiptId;
        mUserId = userId;
        mIsSandbox = isSandbox;
        // The receipt has no price: it stays empty until setPrice, and an empty price is what the
        // verification request carries then.
        mPrice = "";
        mCurrencyCode = currencyCode;
    }

    public String getItemType()
    {
        return mItemType;
    }

    public String getReceipt()
    {
        return mReceipt;
    }

    public void setReceipt(String receipt)
    {
        mReceipt = receipt;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getReceiptId()
    {
        return mReceiptId;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public boolean isSandbox()
    {
        return mIsSandbox;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public void setPrice(String price)
    {
        mPrice = price;
    }

    public String getCurrencyCode()
    {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String currencyCode)
    {
        mCurrencyCode = currencyCode;
    }
}
