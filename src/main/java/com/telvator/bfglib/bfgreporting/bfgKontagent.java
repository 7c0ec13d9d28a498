package com.telvator.bfglib.bfgreporting;

import android.os.Build;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.kontagent.Kontagent;
import com.kontagent.session.ISession;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * The bfgKontagent class manages sending data to the Kontagent system.
 * 
 * <p>
 * To access the services offered by bfgKontagent, use bfgKontagent.sharedInstance().
 * 
 * <p>
 * Sends custom events and revenue events to Kontagent.
 * 
 */
public class bfgKontagent {

  private static final String KT_SETTING_APP = "app_version";
  private static final String KT_SETTING_API_KEY1 = "api_key1";
  private static final String KT_SETTING_API_KEY2 = "api_key2";
  private static final int KT_MAX_LEVEL_VALUE = 255;
  private static final int KT_MIN_LEVEL_VALUE = 0;
  private static final int KT_MAX_STRING = 32;
  private static final int KT_MAX_DATA_JSON = 2000;
  private static final String[] KT_API_KEY_LIST = {KT_SETTING_API_KEY1, KT_SETTING_API_KEY2};
  private static final String TAG = "bfgKontagent";
  private static bfgKontagent z_sharedInstance = null;
  private Vector<ISession> mKTSessions;
  private String currBFGUDID = null;

  /**
   * Returns a reference to the singleton object.
   * 
   * @return reference to the singleton object
   */
  public static bfgKontagent sharedInstance() {
    if (null == z_sharedInstance) {
      z_sharedInstance = new bfgKontagent();
      NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated",
          "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
      NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded",
          "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
      NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_pause_app", "bfg_app_pause",
          null);
    }

    return z_sharedInstance;
  }

  /** Provide a way to initialize the object within bfgreporting */
  public static void initialize() {
    sharedInstance(); // Don't remove this line; It initializes z_sharedInstance.
  }

  /** Call this method before nulling the object. */
  public static void destroy() {
    if (null != z_sharedInstance) {
      NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
      // Every session is stopped before the list is dropped.
      if (z_sharedInstance.mKTSessions != null) {
        for (ISession kontagentSession : z_sharedInstance.mKTSessions) {
          kontagentSession.stop();
        }
        z_sharedInstance.mKTSessions = null;
      }
      z_sharedInstance = null;
    }
  }

  /**
   * Sets up kontagent with API keys, and starts a session
   */
  private void setup() {
    // Needs both an enabled config and a BFGUDID. Until this succeeds, currBFGUDID stays null and
    // verifyEventParams rejects every custom event.
    if (isEnabled() && bfgUtils.bfgUDID() != null) {
      currBFGUDID = bfgUtils.bfgUDID();

      Hashtable deviceParams = new Hashtable();

      String developmentMode = "production";

      deviceParams.put("data", bfgUtils.standardizePostPayload(true, null));
      deviceParams.put("v_maj", (String) getKTSetting(KT_SETTING_APP, "Default"));

      // Sessions are created once per instance, one for each API key that has a value, so the list
      // holds zero to two sessions. Keys that appear in later settings updates get no session.
      if (mKTSessions == null) {
        mKTSessions = new Vector<ISession>();
        for (String keyString : KT_API_KEY_LIST) {
          String kontagentKey = (String) getKTSetting(keyString, null);
          if (kontagentKey != null) {
            ISession session = Kontagent.createSession(bfgManager.getParentViewController(), kontagentKey, null,
                developmentMode, "TRUE");
            mKTSessions.add(session);
          }
        }
      }

      // Only stopped sessions are restarted, for example after notification_pause_app. Each
      // restart resends the custom id and device information.
      for (ISession session : mKTSessions) {
        if (!session.isStarted()) {
          session.setCustomId(currBFGUDID);
          session.start();
          session.sendDeviceInformation(deviceParams);
        }
      }
    }
  }

  /**
   * Create a custom event and independently track a variety of metrics.
   * 
   * @param custom_event_name The event name. (REQUIRED field).
   * @param value Any integer value that is associated with the event. (OPTIONAL field).
   * @param level Any integer value in the range 0 to 255.
   * @param details1 String that helps extend your taxonomy to further categorize the event. This is a variable length
   *          string up to 32 characters. (OPTIONAL field).
   * @param details2 String that helps extend your taxonomy to further categorize the event. This is a variable length
   *          string up to 32 characters. (OPTIONAL field).
   * @param details3 String that helps extend your taxonomy to further categorize the event. This is a variable length
   *          string up to 32 characters. (OPTIONAL field).
   * @param customEventParams A key-value pair object containing any additional data you want to send.
   */
  public static void logCustomEvent(String custom_event_name, Integer value, Integer level, String details1,
      String details2, String details3, Hashtable<String, Object> customEventParams) {

    // Does nothing until initialize or sharedInstance has created the instance.
    if (null != z_sharedInstance) {
      z_sharedInstance._logCustomEvent(custom_event_name, value, level, details1, details2, details3, customEventParams);
    }
  }

  private void _logCustomEvent(String custom_event_name, Integer value, Integer level, String details1, String details2,
      String details3, Hashtable<String, Object> customEventParams) {
    if (isEnabled()) {
      String jsonString = generateStandardParamsJSON(customEventParams);

      if (verifyEventParams(custom_event_name, value, level, details1, details2, details3, jsonString)) {
        // Fills gaps so the detail slots stay contiguous. details3 is checked first so that a
        // filled-in details2 then forces details1. For example, (null, null, "x") sends st1 "",
        // st2 "" and st3 "x".
        if (details3 != null && details2 == null) {
          details2 = "";
        }
        if (details2 != null && details1 == null) {
          details1 = "";
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        if (value != null)
          params.put("v", Integer.toString(value));
        if (level != null) {
          // A level outside 0 to 255 is sent as "0" instead of rejecting the event. A null level
          // omits "l".
          if (level >= KT_MIN_LEVEL_VALUE && level <= KT_MAX_LEVEL_VALUE) {
            params.put("l", Integer.toString(level));
          } else {
            params.put("l", "0");
          }
        }
        if (details1 != null) {
          // Keeps at most the first 32 characters. Shorter strings are sent unchanged.
          params.put("st1", details1.substring(0, Math.min(details1.length(), KT_MAX_STRING)));
        }
        if (details2 != null) {
          params.put("st2", details2.substring(0, Math.min(details2.length(), KT_MAX_STRING)));
        }
        if (details3 != null) {
          params.put("st3", details3.substring(0, Math.min(details3.length(), KT_MAX_STRING)));
        }
        addEventParamsData(params, jsonString);

        // Every event goes to each session, one per configured API key.
        for (ISession session : mKTSessions) {
          session.customEvent(custom_event_name, params);
        }
      }
    }
  }

  /**
   * Only a missing name, an unset BFGUDID or data JSON over 2000 characters rejects the event. A
   * bad level or long details are only logged and still pass.
   */
  private boolean verifyEventParams(String custom_event_name, Integer value, Integer level, String details1,
      String details2, String details3, String jsonString) {
    if (custom_event_name == null) {
      Log.e(TAG, "Kontagent custom event: Not sent -  No name specified.");
    } else if (currBFGUDID == null) {
      Log.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
    } else if (!verifyDataJSON(jsonString)) {
      Log.e(TAG,
          "Kontagent custom event: Not sent - JSON representation of data is greater than " + KT_MAX_DATA_JSON
              + " characters.");
    } else {
      if (level != null && (level < KT_MIN_LEVEL_VALUE || level > KT_MAX_LEVEL_VALUE))
        Log.e(TAG, "Kontagent custom event: The specified level isn't between "
            + KT_MIN_LEVEL_VALUE + " and " + KT_MAX_LEVEL_VALUE + ". Defaulting level to " + KT_MIN_LEVEL_VALUE + ".");

      if ((details1 != null && details1.length() > KT_MAX_STRING) || (details2 != null && details2.length() > KT_MAX_STRING)
          || (details3 != null && details3.length() > KT_MAX_STRING)) {
        Log.w(TAG, "details length > KT_MAX_STRING. Details string will be truncated.");
      }

      return true;
    }
    return false;
  }

  protected void addEventParamsData(Hashtable<String, String> params, String jsonString) {
    if (params != null && jsonString != null) {
      params.put("data", jsonString);
    }
  }

  protected void addStandardParamsToTable(Hashtable<String, Object> baseParamsTable) {
    if (baseParamsTable != null) {
      AdvertisingIdClient.Info idInfo = null;
      try {
        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());
      } catch (Exception e) {
        // The advertising id is optional; continue without it.
      }
      if (idInfo != null) {
        baseParamsTable.put("IFA", idInfo.getId());
      }
      // These standard fields overwrite any caller entries with the same keys.
      baseParamsTable.put("playSessionId", (String) bfgSettings.get("session_id", ""));
      baseParamsTable.put("appVersion", bfgUtils.getAppVersion());
      baseParamsTable.put("platform", "android");
      baseParamsTable.put("build", Build.VERSION.RELEASE);
      baseParamsTable.put("bfgudid", currBFGUDID);
      String raveID = bfgReporting.sharedInstance().getRaveId();
      // An empty or missing Rave id leaves the raveID field out.
      if (raveID != null && !raveID.equals("")) {
        baseParamsTable.put("raveID", raveID);
      }
    }
  }

  protected String generateStandardParamsJSON(Hashtable<String, Object> customEventParams) {
    Hashtable baseParams;
    if (customEventParams == null) {
      baseParams = new Hashtable();
    } else {
      // A shallow copy, so the caller's table does not receive the standard fields.
      baseParams = (Hashtable) customEventParams.clone();
    }
    addStandardParamsToTable(baseParams);
    return bfgSettings.writeToJSON(baseParams);
  }

  protected boolean verifyDataJSON(String json) {
    // Null JSON counts as within the limit. addEventParamsData then leaves the data field out.
    if (json == null || json.length() <= KT_MAX_DATA_JSON) {
      return true;
    }
    return false;
  }

  /**
   * Returns a value from the settings.
   * 
   * @param key The identifier for the setting.
   * @param defaultValue The default value for the setting.
   * @return The value for the setting.
   */
  public static Object getKTSetting(String key, Object defaultValue) {
    Hashtable ktSettings = (Hashtable) bfgSettings.get("kontagent");
    if (ktSettings != null && (ktSettings.get(key) != null)) {
      defaultValue = ktSettings.get(key);
    }
    return defaultValue;
  }

  /** Whether local Kontagent logging is enabled. */
  public boolean isEnabled() {
    String start_datetime = (String) getKTSetting("start_datetime", null);
    String end_datetime = (String) getKTSetting("end_datetime", null);
    String apiKey1 = (String) getKTSetting(KT_SETTING_API_KEY1, null);
    String apiKey2 = (String) getKTSetting(KT_SETTING_API_KEY2, null);
    // Enabled needs the date window from bfgUtils.isDateEnabled and at least one API key.
    return bfgUtils.isDateEnabled(start_datetime, end_datetime) && (apiKey1 != null || apiKey2 != null);
  }

  /** Called on app pause. */
  public void notification_pause_app(NSNotification notification) {
    stopSessions();
  }

  /** Called after startup settings update. */
  public void notification_startup_settings_updated(NSNotification notification) {
    setup();
  }

  /** Called on successful purchase verification. */
  public void notification_verification_succeeded(NSNotification notification) {
    String productID = (String) notification.getObject();
    Hashtable<String, Object> product = bfgPurchase.sharedInstance().productInformation(productID);
    String price = null;
    String priceMicros = null;
    if (product != null) {
      price = (String) product.get("price");
    }
    if (product != null) {
      priceMicros = (String) product.get("priceMicros");
    }

    String priceValue = bfgSettings.getString("reporting_price_override", null);
    if (priceValue != null) {
      // Revenue is sent as whole hundredths, truncated. An override of "2.5" gives 250, and
      // priceMicros "1990000" gives 1.99, then 199. With no price at all, nothing is sent or
      // logged.
      int price_int = (int) (Math.round(Double.parseDouble(priceValue) * 10000) / 100);
      logRevenueEvent(price_int);
    } else { // Cascade for price update data in the bfgPurchase manager info.
      if (priceMicros != null) {
        double price_double = Double.parseDouble(priceMicros) / 1000000;
        int price_int = (int) (Math.round(price_double * 10000) / 100);
        logRevenueEvent(price_int);
      } else if (price != null) {
        int price_int = (int) (Math.round(Double.parseDouble(price.replace("$", "")) * 10000) / 100);
        logRevenueEvent(price_int);
      }
    }
  }

  private void logRevenueEvent(int price_int) {
    // Before setup has created the sessions there is none to send to.
    if (isEnabled() && mKTSessions != null) {
      String jsonString = generateStandardParamsJSON(null);
      // The revenue event carries only the standard fields and has the same 2000-character limit
      // as custom events.
      if (!verifyDataJSON(jsonString)) {
        Log.e(TAG,
            "Kontagent revenue event: Not sent - JSON representation of data is greater than " + KT_MAX_DATA_JSON
                + " characters.");
      } else {
        Hashtable<String, String> params = new Hashtable<String, String>();
        addEventParamsData(params, jsonString);
        for (ISession session : mKTSessions) {
          session.revenueTracking(price_int, params);
        }
      }
    }
  }

  /**
   * Stops the open sessions.
   */
  public void stopSessions() {
    // Sessions are kept in the list so a later setup can restart them.
    if (mKTSessions != null) {
      for (ISession session : mKTSessions) {
        session.stop();
      }
    }
  }
}
