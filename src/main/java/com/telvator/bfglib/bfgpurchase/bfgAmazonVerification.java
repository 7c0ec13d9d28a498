package com.telvator.bfglib.bfgpurchase;

import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verification of Amazon purchases by the purchase service (purchase_service setting). Each
 * purchase Amazon reports as successful waits in the queue until the service answers: verified
 * posts NOTIFICATION_VERIFICATION_SUCCEEDED and NOTIFICATION_PURCHASE_SUCCEEDED, anything else
 * NOTIFICATION_PURCHASE_FAILED. A purchase the service could not be reached for stays queued until
 * retry(). bfgPurchaseAmazon starts no purchase while the queue holds one.
 */
public class bfgAmazonVerification
{
    private static final String TAG = "bfgAmazonVerification";

    private static bfgAmazonVerification z_sharedInstance = null;

    /** Purchases waiting for verification, oldest first. The first one is the one sent. */
    private Vector<AmazonPurchase> mQueue;
    /** True while the first purchase of the queue is at the purchase service. */
    private boolean mVerifying;
    /** The vmode setting, sent with each request. */
    private int mVMode;

    private bfgAmazonVerification()
    {
        mQueue = new Vector<AmazonPurchase>();
        mVerifying = false;
        // vmode is read here once; a later change of the setting counts only after setVMode().
        setVMode();
    }

    public static synchronized bfgAmazonVerification sharedInstance()
    {
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new bfgAmazonVerification();
        }
        return z_sharedInstance;
    }

    /**
     * Re-reads the vmode setting; later requests carry the new value.
     */
    public void setVMode()
    {
        mVMode = bfgSettings.getInteger("vmode", 0);
    }

    /**
     * @return true if no purchase waits for verification
     */
    public boolean isVerificationQueueEmpty()
    {
        return mQueue.isEmpty();
    }

    /**
     * Starts the verification process of a purchase: the user is asked to confirm it.
     */
    public void start(String productId)
    {
        ((bfgPurchaseInternal)bfgPurchase.sharedInstance())._beginPurchase(productId);
    }

    /**
     * Queues a purchase Amazon reported as successful and sends it for verification.
     */
    public synchronized void onPurchaseFinished(AmazonPurchase purchase)
    {
        // Queued first, so a purchase that comes while another is at the service waits its turn
        // instead of starting a second request.
        mQueue.add(purchase);
        verifyNext();
    }

    /**
     * Sends the waiting purchases again.
     */
    public synchronized void retry()
    {
        verifyNext();
    }

    /**
     * The purchase service's reply for the first queued purchase; null when no reply came.
     * Called on the main thread by the store, the listener of the request.
     */
    synchronized void onServiceReply(byte[] reply)
    {
        // Cleared before anything else, so the next verifyNext or retry() can send again whatever
        // the reply was.
        mVerifying = false;
        if (mQueue.isEmpty())
        {
            return;
        }
        AmazonPurchase purchase = mQueue.firstElement();
        String productId = purchase.getSku();

        // Without a reply the purchase stays first, and nothing queued behind it is sent until
        // retry().
        if (reply == null)
        {
            // Kept for retry(): the purchase is paid but not verified yet.
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0L);
            return;
        }

        // Removed before the notifications, as bfgPurchaseAmazon starts no purchase while the
        // queue holds one.
        mQueue.remove(0);
        bfgPurchaseAmazon store = (bfgPurchaseAmazon)bfgPurchase.sharedInstance();
        store.cancelPurchase(productId);

        if (isVerified(reply))
        {
            Log.d(TAG, "Purchase verified: " + productId);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", productId), 0L);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productId), 0L);
        }
        else
        {
            Log.d(TAG, "Purchase not verified: " + productId);
            ((AmazonInventory)store.getVolatileInventory()).erasePurchase(productId);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0L);
        }

        // Replies chain the requests: each one sends the next queued purchase.
        verifyNext();
    }

    /**
     * Sends the first queued purchase to the purchase service, unless one is there already.
     */
    private void verifyNext()
    {
        // One request at a time: mVerifying stays true until onServiceReply.
        if (mVerifying || mQueue.isEmpty())
        {
            return;
        }
        AmazonPurchase purchase = mQueue.firstElement();

        String url;
        try
        {
            // URLEncoder.encode throws NullPointerException on null, so each of these fields must
            // be set; the price is empty unless setPrice gave one.
            String tempURL = "VAR_SERVER/3/amazon_verify.php?receipt_id=" + URLEncoder.encode(purchase.getReceiptId(), "UTF-8")
                    + "&user_id=" + URLEncoder.encode(purchase.getUserId(), "UTF-8")
                    + "&sku=" + URLEncoder.encode(purchase.getSku(), "UTF-8")
                    + "&receipt=" + URLEncoder.encode(purchase.getReceipt(), "UTF-8")
                    + "&price=" + URLEncoder.encode(purchase.getPrice(), "UTF-8")
                    + "&currency=" + URLEncoder.encode(purchase.getCurrencyCode(), "UTF-8")
                    + "&sandbox=" + (purchase.isSandbox() ? "1" : "0")
                    + "&vmode=" + mVMode + "&";
            url = bfgUtils.standardizeGetURL("purchase_service", "https://sdkservices.vendor.example", tempURL);
        }
        catch (UnsupportedEncodingException e)
        {
            // Java always supports UTF-8, so this is not expected; if it happened, the purchase
            // would stay first with nothing sent.
            return;
        }

        // Set before the connection starts, so a verifyNext meanwhile sends nothing.
        mVerifying = true;
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_STARTED", purchase.getSku()), 0L);

        bfgURLConnection connection = new bfgURLConnection(url, (bfgPurchaseAmazon)bfgPurchase.sharedInstance());
        connection.start();
    }

    /**
     * @return true only for a JSON reply whose "verified" is true
     */
    private static boolean isVerified(byte[] reply)
    {
        try
        {
            // A reply that is not JSON, or has no "verified", counts as not verified.
            return new JSONObject(new String(reply, StandardCharsets.UTF_8)).optBoolean("verified", false);
        }
        catch (JSONException e)
        {
            return false;
        }
    }
}
