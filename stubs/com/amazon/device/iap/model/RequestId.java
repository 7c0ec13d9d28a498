// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap.model): the id of a
// PurchasingService request.
package com.amazon.device.iap.model;

import java.util.UUID;

/**
 * Identifies one request to PurchasingService; its answer carries the same id.
 */
public final class RequestId
{
    private final String mId;

    public RequestId()
    {
        mId = UUID.randomUUID().toString();
    }

    @Override
    public String toString()
    {
        return mId;
    }
}
