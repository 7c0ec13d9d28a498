// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap.model): the kinds of
// product.
package com.amazon.device.iap.model;

/**
 * The kind of a product: used up once bought, owned for good, or a subscription.
 */
public enum ProductType
{
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
