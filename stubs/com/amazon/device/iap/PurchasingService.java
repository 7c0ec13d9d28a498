// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap.PurchasingService). No
// Amazon Appstore is behind it: every request is logged and answered unpaid through the
// registered listener on the main looper, as the service answers a device without a purchase:
// the user data of a local user, product data NOT_SUPPORTED with every SKU unavailable, purchase
// FAILED, purchase updates with no receipts. A paid answer comes only from a test, which hands
// its own responses to the listener.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The requests of the Amazon purchasing service. Each returns the id of its request at once; the
 * answer comes later through the registered PurchasingListener.
 */
public final class PurchasingService
{
    private static final String TAG = "AmazonIAPStandIn";

    /** No live Appstore answers here, so every purchase is a sandbox one. */
    public static final boolean IS_SANDBOX_MODE = true;

    /** The local user that the stand-in reports. */
    private static final UserData STANDIN_USER = new UserData("standin_user", "US");

    private static PurchasingListener sListener = null;

    private PurchasingService()
    {
    }

    public static void registerListener(Context context, PurchasingListener listener)
    {
        Log.d(TAG, "registerListener(" + context + ", " + listener + ")");
        sListener = listener;
    }

    public static RequestId getUserData()
    {
        RequestId requestId = new RequestId();
        Log.d(TAG, "getUserData() -> " + requestId);
        answer(new Runnable()
        {
            public void run()
            {
                sListener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, STANDIN_USER));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus)
    {
        RequestId requestId = new RequestId();
        Log.d(TAG, "getProductData(" + skus + ") -> " + requestId);
        final Set<String> unavailableSkus = new HashSet<String>(skus);
        answer(new Runnable()
        {
            public void run()
            {
                sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.NOT_SUPPORTED,
                        new HashMap<String, Product>(), unavailableSkus));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku)
    {
        final RequestId requestId = new RequestId();
        Log.d(TAG, "purchase(" + sku + ") -> " + requestId);
        answer(new Runnable()
        {
            public void run()
            {
                sListener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, STANDIN_USER, null));
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset)
    {
        final RequestId requestId = new RequestId();
        Log.d(TAG, "getPurchaseUpdates(" + reset + ") -> " + requestId);
        answer(new Runnable()
        {
            public void run()
            {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                        STANDIN_USER, new ArrayList<Receipt>(), false));
            }
        });
        return requestId;
    }

    /**
     * Only logs here; the SDK reports the fulfilment to the Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult)
    {
        Log.d(TAG, "notifyFulfillment(" + receiptId + ", " + fulfillmentResult + ")");
    }

    /**
     * Hands the answer to the listener on the main looper. Without a registered listener the
     * request goes unanswered.
     */
    private static void answer(final Runnable response)
    {
        if (sListener == null)
        {
            Log.w(TAG, "no PurchasingListener registered: request not answered");
            return;
        }
        new Handler(Looper.getMainLooper()).post(response);
    }
}
