package com.telvator.bfglib.bfgreporting;

import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.kochava.android.tracker.Feature;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class sends events to Kochava.
 * <p>
 */
public class bfgKochava {

  private static final String TAG = "bfgKochava";
  private static bfgKochava z_sharedInstance = null;
  private Feature kTracker = null;
  private String kochavaAppID;

  public static final String KOCHAVA_FIRST_LAUNCH_KEY = "bfginstall";
  public static final String KOCHAVA_PURCHASE_KEY = "revenue";
  public static final String KOCHAVA_DAY_ONE_RETENTION = "D1";
  public static final String KOCHAVA_DAY_THREE_RETENTION = "D3";
  public static final String KOCHAVA_OPEN_KEY = "open";
  public static final String KOCHAVA_PAY_WALL_PURCHASE = "purchased_pay_wall";

  //Returns object as a key value pair object.
  public static class KeyValuePair {

    public String key = null;
    public String value = null;

    public KeyValuePair(String k, String v) {
      key = k;
      value = v;
    }
  }

  ;
  //Stores buffered Kochava events.
  private static LinkedBlockingQueue<KeyValuePair> eventQueue = new LinkedBlockingQueue<KeyValuePair>();

  /**
   * Returns a reference to the singleton object.
   *
   * @return reference to the singleton object
   */
  public static bfgKochava sharedInstance() {
    // Observers are registered only when the instance is first created, so every callback goes to
    // that one instance. destroy removes them.
    if (null == z_sharedInstance) {
      z_sharedInstance = new bfgKochava();
      NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
      NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
      NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
      NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_on_resume", "bfg_app_resume", null);
    }

    return z_sharedInstance;
  }

  /**
   * Provides a way to initialize the object within bfglib.
   */
  public static void initialize() {
    sharedInstance(); //Don't remove this line; It initializes z_sharedInstance.

    // The flag is stored before the event is sent, so the install event is tried only once for the
    // stored settings. sendEvent queues it if the tracker isn't built yet and drops it if Kochava
    // is disabled.
    if (!bfgSettings.getBoolean("bfginstall", false)) {
      bfgSettings.set("bfginstall", true);
      sharedInstance().sendEvent(KOCHAVA_FIRST_LAUNCH_KEY, KOCHAVA_FIRST_LAUNCH_KEY);
    }
  }

  /**
   * Call this method before nulling the object.
   */
  public static void destroy() {
    if (null != z_sharedInstance) {
      NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
      z_sharedInstance = null;
    }
    eventQueue.clear();
  }

  /**
   * Once the settings have updated, sets up Kochava with the API key.
   */
  private void setup() {
    if (isEnabled()) {
      String appId = (String) getKochavaSetting("app_id", null);
      // The tracker is rebuilt only when none exists or app_id changed to a different non-null
      // value. A missing app_id keeps the current tracker, so the first build may use a null id.
      if (kTracker == null || (appId != null && !appId.equals(kochavaAppID))) {
        kochavaAppID = appId;
        kTracker = new Feature(bfgManager.getBaseContext(), kochavaAppID);
      }

      // Sends events that were buffered while no tracker existed.
      runEventQueue();
    }
  }

  /**
   * Sends all buffered Kochava events and removes them from the queue.
   */
  private void runEventQueue() {
    // LinkedBlockingQueue iterators are weakly consistent, so removing the current element here
    // does not throw. Events go out in insertion order, each sent before it is removed. kTracker
    // must be non-null.
    for (KeyValuePair value : eventQueue) {
      kTracker.event(value.key, value.value);
      eventQueue.remove(value);
    }
  }

  /**
   * Returns a value from the settings.
   *
   * @param key The identifier for the setting.
   * @param defaultValue The default value for the setting.
   * @return The value for the setting.
   */
  public Object getKochavaSetting(String key, Object defaultValue) {
    // Falls back to defaultValue when the kochava table is absent or the key maps to null.
    Hashtable kochavaSettings = (Hashtable) bfgSettings.get("kochava");
    if (kochavaSettings != null && (kochavaSettings.get(key) != null)) {
      defaultValue = kochavaSettings.get(key);
    }
    return defaultValue;
  }

  /**
   * Whether local Kochava logging is enabled.
   *
   * @return true if enabled.
   */
  public boolean isEnabled() {
    // Settings are read on every call, so a settings update changes the result without rebuilding
    // anything.
    return bfgUtils.isDateEnabled((String) getKochavaSetting("start_datetime", null),
        (String) getKochavaSetting("end_datetime", null));
  }

  /**
   * Called after the BFGUDID has been updated; links it to the Kochava identity.
   *
   * @param notification The notification for the BFGUDID update.
   */
  public void notification_bfgudid_updated(NSNotification notification) {
    // setup runs first so the tracker can exist before linkIdentity is called.
    setup();

    if (isEnabled()) {
      String bfgudid = (String) bfgSettings.get("BFGUDID");
      if (kTracker != null && bfgudid != null && !bfgudid.equals("0000000000000000000000000000000000000000")) {
        Map<String, String> kochavaParameterMap = new HashMap<String, String>();
        kochavaParameterMap.put("BFGUDID", bfgudid);
        kTracker.linkIdentity(kochavaParameterMap);
      }
    }
  }


  /** Called on app open. */
  public void notification_on_resume(NSNotification notification) {
    sendEvent(KOCHAVA_OPEN_KEY, KOCHAVA_OPEN_KEY);
  }

  /**
   * Called after startup settings update.
   *
   * @param notification The notification with information regarding the completed settings update.
   */
  public void notification_startup_settings_updated(NSNotification notification) {
    setup();
  }

  /** Called on successful purchase verification. */
  public void notification_verification_succeeded(NSNotification notification) {
    String productID = (String) notification.getObject();
    Hashtable<String, Object> product = bfgPurchase.sharedInstance().productInformation(productID);
    String price = null;
    String priceMicros = null;
    String currency = ""; // Set this to a blank string as a default value.
    if (product != null) {
      price = (String) product.get("price");
    }
    if (product != null) {
      priceMicros = (String) product.get("priceMicros");
    }
    if (product != null) {
      currency = (String) product.get("currency");
    }

    // The price comes from reporting_price_override first, then priceMicros, then price. For
    // example, priceMicros "4990000" gives 4.99.
    String priceValue = bfgSettings.getString("reporting_price_override", null);
    if (priceValue != null) {
      trackSimplePurchase(Double.parseDouble(priceValue), currency, productID);
    } else { // Cascade for price update data in the bfgPurchase manager info.
      if (priceMicros != null) {
        double price_double = Double.parseDouble(priceMicros) / 1000000;
        trackSimplePurchase(price_double, currency, productID);
      } else if (price != null) {
        trackSimplePurchase(Double.parseDouble(price.replace("$", "")), currency, productID);
      } else {
        Log.d(TAG, "bfgKochava.notification_verification_succeeded: No price retrieved; no Kochava event sent.");
      }
    }
  }

  /**
   * A simple helper method for creating a purchase event from a cost (double), currency (ISO code
   * string), and product ID (string).
   */
  private void trackSimplePurchase(double cost, String currency, String productID) {
    boolean restored = false;

    String udid = (String) bfgSettings.get("BFGUDID");

    JSONObject eventData = new JSONObject();
    try {
      // The same JSON string is sent as the revenue event and, for paywall purchases, again as
      // purchased_pay_wall.
      eventData.put(bfgKochava.KOCHAVA_PURCHASE_KEY, cost);
      eventData.put("currency", currency);
      eventData.put("restore", restored);
      eventData.put("BFGUDID", udid);
      eventData.put("productID", productID);
    } catch (JSONException e) {
      Log.d(TAG, "bfgKochava.trackSimplePurchase: JSONException thrown while populating JSON object.  No Kochava event will be sent.");
      return;
    }
    String jsonString = eventData.toString();

    sendEvent(bfgKochava.KOCHAVA_PURCHASE_KEY, jsonString);

    if ("paywall".equals(bfgGameReporting.sharedInstance().getPurchaseLocation())) {
      sendEvent(KOCHAVA_PAY_WALL_PURCHASE, jsonString);
    }
  }

  /**
   * Sends a tracking event to Kochava (or store event when not ready to report).
   * @param key for refering to the event type
   * @param value a string representing any JSON representation associated with an event
   */
  public void sendEvent(String key, String value) {
    if (isEnabled()) {
      // Events are queued while no tracker exists. Once it exists, buffered events are sent before
      // this one, so order is kept. Events are dropped, not queued, while disabled.
      if (kTracker == null) {
        eventQueue.add(new KeyValuePair(key, value));
      } else {
        // First run the event queue, if there are any events in it.
        runEventQueue();

        // Send the event that occurred
        kTracker.event(key, value);
      }
    }
  }
}
