// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap.model): the answer to
// PurchasingService.purchase.
package com.amazon.device.iap.model;

/**
 * The outcome of one purchase request, with its receipt when the purchase went through.
 */
public final class PurchaseResponse
{
    public enum RequestStatus
    {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final UserData mUserData;
    private final Receipt mReceipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt)
    {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mUserData = userData;
        mReceipt = receipt;
    }

    public RequestId getRequestId()
    {
        return mRequestId;
    }

    public RequestStatus getRequestStatus()
    {
        return mRequestStatus;
    }

    public UserData getUserData()
    {
        return mUserData;
    }

    public Receipt getReceipt()
    {
        return mReceipt;
    }
}
