/*
 * Reports sessions and verified purchases to the MobileAppTracker SDK, within an optional time
 * window taken from the "hasoffers" settings. A singleton registers for three notifications. The
 * UDID-updated one builds the tracker through setup, the resume one resends the user id and
 * session, and the verification one prices the product and records a purchase action. setup,
 * sendEvent and trackSimplePurchase check isEnabled, and every sender needs the tracker to exist.
 * destroy unregisters and drops the instance, so the next sharedInstance call starts over.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.provider.Settings;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mobileapptracker.MobileAppTracker;

import java.util.Hashtable;

public class bfgHasOffers
{
	private static final String TAG = "bfgHasOffers";
	private static bfgHasOffers z_sharedInstance = null;
    public static final String ADVERTISER_ID = "YOUR_ADVERTISER_ID";
    public static final String CONVERSION_KEY = "YOUR_CONVERSION_KEY";
    /**
     * Every tracked purchase sends the first action name; a purchase made while the last purchase
     * screen was the paywall also sends the second, with the same revenue and currency.
     */
    private static final String HO_PURCHASE_EVENT_NAME = "purchase";
    private static final String HO_PAY_WALL_PURCHASE_EVENT_NAME = "purchased_pay_wall";

    /**
     * Stays null until setup builds it; the send methods and the resume handler do nothing while
     * it is null.
     */
    private MobileAppTracker mMobileAppTracker = null;

    /**
     * Unregisters before dropping the instance so no notification reaches it after teardown; the
     * next sharedInstance call registers a fresh instance, which needs another UDID notification
     * before it gets a tracker.
     */
    public static void destroy()
    {
        if (z_sharedInstance != null)
        {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance.mMobileAppTracker = null;
            z_sharedInstance = null;
        }
    }

	/**
	 * A missing "hasoffers" table, a missing key or a null value all yield defaultVal.
	 */
	public static Object getHOSetting(String setting, Object defaultVal)
	{
		Hashtable<String, Object> hoSettings = (Hashtable<String, Object>)bfgSettings.get("hasoffers");

		if (hoSettings != null && hoSettings.get(setting) != null)
		{
			return hoSettings.get(setting);
		}
		return defaultVal;
	}

    /**
     * Only forces the singleton into existence, so its observers are registered before the
     * notifications it depends on are posted.
     */
    public static void initialize()
    {
        sharedInstance();
    }

    /**
     * The null check means this runs at most once per instance; if isEnabled is false at that
     * moment no tracker is made, and a later UDID notification may try again.
     */
    private void setup(boolean isUpdate)
    {
        if (isEnabled() && mMobileAppTracker == null)
        {
            MobileAppTracker.init(bfgManager.getBaseContext(), ADVERTISER_ID, CONVERSION_KEY);
            mMobileAppTracker = MobileAppTracker.getInstance();

            // Attempt to auto-collect the Google Advertising ID under a background thread, on the
            // tracker and context of this setup, which destroy may clear meanwhile

            final MobileAppTracker tracker = mMobileAppTracker;
            final Context context = bfgManager.getBaseContext();
            // getAdvertisingIdInfo does blocking work and may not be called on the main thread, so
            // it runs here; any exception falls back to reporting the device ANDROID_ID.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        tracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    }
                    catch (Exception e)
                    {
                        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        tracker.setAndroidId(android_id);
                    }
                }
            }).start();

            // Only an update sets the user id during setup; later sessions get it from the resume
            // handler.
            if (isUpdate)
            {
                mMobileAppTracker.setUserId(bfgUtils.bfgUDID());
            }

            mMobileAppTracker.setReferralSources(bfgManager.getParentViewController());
            mMobileAppTracker.measureSession();
        }
    }

    public static bfgHasOffers sharedInstance()
    {
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new bfgHasOffers();
            // Each registration pairs a notification name with the name of one notification_
            // method below.
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_on_resume", "bfg_app_resume", null);
        }
        return z_sharedInstance;
    }

    /**
     * A purchase is dropped silently unless the tracker exists, a "BFGUDID" setting is stored and
     * isEnabled is true.
     */
    private void trackSimplePurchase(double revenueAmount, String currencyCode)
    {
        String bfgUDID = (String)bfgSettings.get("BFGUDID");
        if (mMobileAppTracker != null && bfgUDID != null && isEnabled())
        {
            mMobileAppTracker.measureAction(HO_PURCHASE_EVENT_NAME, revenueAmount, currencyCode, bfgUDID);

            if (bfgGameReporting.sharedInstance().getPurchaseLocation() == bfgGameReporting.BFG_PURCHASE_TYPE_PAYWALL)
            {
                mMobileAppTracker.measureAction(HO_PAY_WALL_PURCHASE_EVENT_NAME, revenueAmount, currencyCode, bfgUDID);
            }
        }
    }

    public boolean isEnabled()
    {
        // With neither bound set, tracking is always on; if either is set, the decision goes to
        // bfgUtils.isDateEnabled, possibly with one bound null.
        String dateStart = (String)getHOSetting("start_datetime", null);
        String dateEnd = (String)getHOSetting("end_datetime", null);
        if (dateStart == null && dateEnd == null)
        {
            return true;
        }

        return bfgUtils.isDateEnabled(dateStart, dateEnd);
    }

    public void sendEvent(String eventName)
    {
        // Null event names and calls made before setup are ignored.
        if (isEnabled() && eventName != null && mMobileAppTracker != null)
        {
            mMobileAppTracker.measureAction(eventName);
        }
    }


    //----------------------------------------------------------------------------------------------
    public void notification_bfgudid_updated(NSNotification notification)
    {
        // The object must be a non-null Boolean, since it is unboxed to become setup's isUpdate
        // flag.
        setup((Boolean)notification.getObject());
    }

    public void notification_on_resume(NSNotification notification)
    {
        // Unlike setup, this path checks only that the tracker exists, not isEnabled.
        if (mMobileAppTracker != null)
        {
            // If the UDID is still all zeros, do not set it as the user id.
            if (!bfgUtils.bfgUDID().equals("0000000000000000000000000000000000000000"))
            {
                mMobileAppTracker.setUserId(bfgUtils.bfgUDID());
            }

            mMobileAppTracker.setReferralSources(bfgManager.getParentViewController());
            mMobileAppTracker.measureSession();
        }
    }

    public void notification_verification_succeeded(NSNotification notification)
    {
        // The notification object is the product id; productInformation supplies its price fields,
        // and a null result leaves both prices null.
        String productId = (String)notification.getObject();
        Hashtable<String, Object> productInfo = bfgPurchase.sharedInstance().productInformation(productId);

        String price = productInfo != null ? (String)productInfo.get("price") : null;
        String priceMicros = productInfo != null ? (String)productInfo.get("priceMicros") : null;
        String currency = productInfo != null ? (String)productInfo.get("currency") : "";
        String priceOverride = bfgSettings.getString("reporting_price_override", null);

        // reporting_price_override is a hard-coded numeric price string, eg "0.99".
        // Use the override if present, otherwise convert priceMicros (1000000x the price) to a double,
        // otherwise parse the price itself.

        if (priceOverride != null)
        {
            trackSimplePurchase(Double.parseDouble(priceOverride), currency);
        }
        else if (priceMicros != null)
        {
            // Example: a priceMicros of "990000" becomes 990000 / 1000000 = 0.99.
            trackSimplePurchase(Double.parseDouble(priceMicros) / 1000000, currency);
        }
        else if (price != null)
        {
            // Example: "$0.99" becomes "0.99" and then 0.99; if all three price sources are null,
            // no purchase is tracked.
            trackSimplePurchase(Double.parseDouble(price.replace("$", "")), currency);
        }
    }
};
