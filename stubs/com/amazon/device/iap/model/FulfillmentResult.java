// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap.model): the result a
// purchase's fulfilment is reported with.
package com.amazon.device.iap.model;

/**
 * What the app did with a purchased item, as reported through PurchasingService.notifyFulfillment.
 */
public enum FulfillmentResult
{
    /**
     * The SDK also has UNAVAILABLE; this stub has only FULFILLED.
     */
    FULFILLED
}
