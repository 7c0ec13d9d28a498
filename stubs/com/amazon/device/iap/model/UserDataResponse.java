// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap.model): the answer to
// PurchasingService.getUserData.
package com.amazon.device.iap.model;

/**
 * The signed-in user, or why there is none.
 */
public final class UserDataResponse
{
    public enum RequestStatus
    {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus mRequestStatus;
    private final UserData mUserData;

    /**
     * Unlike the SDK's response, this one has no getRequestId.
     */
    public UserDataResponse(RequestStatus requestStatus, UserData userData)
    {
        mRequestStatus = requestStatus;
        mUserData = userData;
    }

    public RequestStatus getRequestStatus()
    {
        return mRequestStatus;
    }

    public UserData getUserData()
    {
        return mUserData;
    }
}
