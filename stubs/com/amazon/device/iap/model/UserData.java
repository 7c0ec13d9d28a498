// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap.model): the Amazon user
// of an answer.
package com.amazon.device.iap.model;

/**
 * The Amazon user signed in to the Appstore and the marketplace of that user.
 */
public final class UserData
{
    private final String mUserId;
    /**
     * Unlike the SDK, this stub has no getMarketplace, so the marketplace is kept but cannot be
     * read.
     */
    private final String mMarketplace;

    public UserData(String userId, String marketplace)
    {
        mUserId = userId;
        mMarketplace = marketplace;
    }

    public String getUserId()
    {
        return mUserId;
    }

    /**
     * The user as text: the same user always gives the same text.
     */
    @Override
    public String toString()
    {
        return mUserId;
    }
}
