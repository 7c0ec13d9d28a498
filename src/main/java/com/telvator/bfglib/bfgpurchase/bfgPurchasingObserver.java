package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Amazon Appstore listener that hands each callback to an AsyncTask, so the response is processed
 * off the callback thread. The current user id held by bfgPurchase decides which purchase-update
 * responses are accepted.
 */
public class bfgPurchasingObserver implements PurchasingListener
{
    private static final String TAG = "bfgPurchasingObserver";

    /** A pointer to the application's Activity. */
    private final Activity mActivity;

    /**
     * Set of purchase-update request ids. It is wrapped as a synchronized set because entries are
     * removed from AsyncTask background threads.
     */
    private Set<String> mUnfiltertedPurchaseUpdateRequests;

    public bfgPurchasingObserver(Activity activity){
        mActivity = activity;
        mUnfiltertedPurchaseUpdateRequests =
                Collections.synchronizedSet(new HashSet<String>());



    }

    /**
     * Obtains an instance of the shared preferences to be used to store Amazon Product
     * related data for the currently logged in user.
     *
     * @return The shared preferences editor for the current user.
     */
    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferencesForCurrentUser().edit();
    }

    /**
     * Obtains an instance of the shared preferences to be used to store Amazon Product
     * related data for the currently logged in user.
     *
     * @return The shared preferences for the current user.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        // Preferences are keyed by whatever getCurrentUser returns, so changing the user selects a
        // different preferences file.
        final String currentUser = bfgPurchase.sharedInstance().getCurrentUser();
        /*
         * Use the current user's userId to create the SharedPreferences
         * filename. This ensures the data doesn't get mixed up if a
         * different customer logs into the app. But if the customer
         * re-logs in, they will be able to pick up the data they had
         * previously stored on disk.
         */
        return mActivity.getSharedPreferences(currentUser, Activity.MODE_PRIVATE);
    }

    /**
     * Initiate a purchase updates request to the Puchasing Service.
     * @param isRetry passed to getPurchaseUpdates as its reset flag.
     */
    public void initiatePurchaseUpdatesRequest(final boolean isRetry)
    {
        /*
         * Initiate a purchase updates request to obtain information about any new entitlements the
         * user has. If the request succeeds, onPurchaseUpdatesResponse() will be called.
         */
        PurchasingService.getPurchaseUpdates(isRetry).toString();
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response)
    {
        new ProductDataAsyncTask().execute(response);
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
    {
        new PurchaseAsyncTask().execute(purchaseResponse);
    }


    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
        new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
    }


    @Override
    public void onUserDataResponse(final UserDataResponse response)
    {
        new UserDataResponseAsyncTask().execute(response);
    }

    private void printReceipt(final Receipt receipt) {
    }

    /**
     * Use this method to perform actions when results from a onProductDataResponse() callback are
     * returned by the Appstore SDK.
     *
     */
    private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {

        @Override
        protected Void doInBackground(final ProductDataResponse... args) {
            final ProductDataResponse productDataResponse = args[0];

            // NOT_SUPPORTED has no break on purpose: it logs the unavailable SKUs and then falls
            // into SUCCESSFUL, so any products that did come back are still forwarded.
            switch (productDataResponse.getRequestStatus()) {
                case NOT_SUPPORTED:
                    Iterator unavailableSKUSIterator = productDataResponse.getUnavailableSkus().iterator();
                    while(unavailableSKUSIterator.hasNext()) {
                        Log.v(TAG,  "Unavailable SKU:" + unavailableSKUSIterator.next());
                    }
                    // falls through to process any returned products
                case SUCCESSFUL:

                    final Map<String, Product> products = productDataResponse.getProductData();
                    for (final String key : products.keySet()) {
                        final Product product = products.get(key);

                        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onProductInfoRetrieved(product);
                        Log.v(TAG,
                                String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                        product.getTitle(), product.getProductType(), product.getSku(),
                                        product.getPrice(), product.getDescription()));
                    }
                    break;

                case FAILED:
                    break;
            }

            return null;
        }

    }

    /**
     * Use this method to perform actions when results from a onPurchaseResponse() callback are
     * returned by the Appstore SDK.
     *
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final PurchaseResponse... args) {
            final PurchaseResponse purchaseResponse = args[0];
            final String currentUserId = bfgPurchase.sharedInstance().getCurrentUser();

            if (purchaseResponse.getUserData() == null)
            {
                Log.d(TAG, "No user currently logged into the Amazon client.");
                return false;
            }

            /*
             * Check userId to see if the user has changed since the last PurchaseUpdates request
             * was made. If so, store the new user and perform a new PurchaseUpdates request.
             */
            if (!purchaseResponse.getUserData().getUserId().equals(currentUserId)) {
                bfgPurchase.sharedInstance().setCurrentUser(purchaseResponse.getUserData().getUserId());

                // The reset flag is true, so a user switch asks for the full purchase history
                // rather than only the changes since the last request.
                initiatePurchaseUpdatesRequest(true);

            }

            ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseTaskComplete(purchaseResponse);

            switch (purchaseResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    printReceipt(purchaseResponse.getReceipt());
                    /*
                     * Send an item fulfilled notification to the Amazon Appstore
                     */
                    PurchasingService.notifyFulfillment(purchaseResponse.getReceipt().getReceiptId(),
                            FulfillmentResult.FULFILLED);

                    return true;

                case FAILED:
                    break;

                case NOT_SUPPORTED:
                    break;

                case INVALID_SKU:
                    break;

                case ALREADY_PURCHASED:
                    return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (success) {
            }
        }
    }


    /**
     * Use this method to perform actions when results from a onPurchaseUpdatesResponse() callback are
     * returned by the Appstore SDK.
     *
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final PurchaseUpdatesResponse... args) {
            final PurchaseUpdatesResponse purchaseUpdatesResponse = args[0];
            final String currentUserId = bfgPurchase.sharedInstance().getCurrentUser();

            if (purchaseUpdatesResponse.getUserData() == null)
            {
                Log.d(TAG, "No user currently logged into the Amazon client.");
                return false;
            }

            /*
             * Ignore responses that belong to a user other than the current one.
             */
            if (!purchaseUpdatesResponse.getUserData().getUserId().equals(currentUserId)) {
                return false;
            }

            final String requestId = purchaseUpdatesResponse.getRequestId().toString();

            // Remove the current request ID from the list of unfiltered purchase update requests.
            mUnfiltertedPurchaseUpdateRequests.remove(requestId);


            ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseUpdatesTaskComplete(purchaseUpdatesResponse);

            switch (purchaseUpdatesResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    final List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();

                    for (final Receipt receipt : receipts) {

                        switch (receipt.getProductType()) {
                            case ENTITLED:
                                break;
                            case SUBSCRIPTION:
                                break;
                            case CONSUMABLE:
                                break;
                        }

                        printReceipt(receipt);
                    }

                    // Pages are chained by requesting again with reset false, which continues from
                    // the last batch. onPurchaseUpdatesLastBatchProcessed fires only after the
                    // final page.
                    if (purchaseUpdatesResponse.hasMore()) {
                        initiatePurchaseUpdatesRequest(false);
                    } else {
                        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseUpdatesLastBatchProcessed();
                    }


                    return true;
                case FAILED:
                    break;
                case NOT_SUPPORTED:
                    break;
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (success) {
            }
        }

    }


    /**
     * Use this method to perform actions when results from a onUserDataResponse() callback are
     * returned by the Appstore SDK.
     *
     */
    private class UserDataResponseAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final UserDataResponse... args) {
            final UserDataResponse response = args[0];

            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    final UserData userData = response.getUserData();
                    // The new current user is stored on the background thread. The
                    // purchase-updates request is started only in onPostExecute, after the user id
                    // has been stored.
                    bfgPurchase.sharedInstance().setCurrentUser(userData.getUserId());

                    return true;
                case FAILED:
                case NOT_SUPPORTED:
                    break;
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            /*
             * On a successful retrieval of the user data, request the user's purchase updates.
             */
            if (success) {
                // The reset flag is true, so the full purchase history is requested for the newly
                // known user.
                initiatePurchaseUpdatesRequest(true);
            }
        }
    }

}
