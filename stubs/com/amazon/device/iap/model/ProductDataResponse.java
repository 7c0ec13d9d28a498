// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap.model): the answer to
// PurchasingService.getProductData.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/**
 * The products found, by SKU, and the SKUs that are not available.
 */
public final class ProductDataResponse
{
    public enum RequestStatus
    {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus mRequestStatus;
    private final Map<String, Product> mProductData;
    private final Set<String> mUnavailableSkus;

    /**
     * Unlike the SDK's response, this one has no getRequestId.
     */
    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus)
    {
        mRequestStatus = requestStatus;
        mProductData = productData;
        mUnavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus()
    {
        return mRequestStatus;
    }

    public Map<String, Product> getProductData()
    {
        return mProductData;
    }

    public Set<String> getUnavailableSkus()
    {
        return mUnavailableSkus;
    }
}
