package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class extends the base bfgReporting class to report errors through Flurry
 * and to assemble the common session data sent at the end of a session.
 *
 * @ingroup com.telvator.bfglib.bfgreporting
 */
public class bfgReportingInternal extends bfgReporting
{
    /**
     * Log an error. Use this method to automatically post errors to flurry.
     * @param eventId String with event name identifier that can be seen on Flurry developer portal
     * @param message String with error message or any other information that would be helpful in identifying the problem
     * @param errorClass An exception instance representing the error that occurred which will be logged to Flurry
     */
    public void _logError(String eventId, String message, Exception errorClass) {
        // Passing a null errorClass throws a NullPointerException here, before anything reaches
        // Flurry.
        FlurryAgent.onError(eventId, message, errorClass.toString());
    }
    
    /**
     * Log an error. Use this method to automatically post errors to flurry.
     * @param eventId String with event name identifier that can be seen on Flurry developer portal
     * @param message String with error message or any other information that would be helpful in identifying the problem
     * @param errorClass A description of the error to log to flurry.
     */
    public void _logError(String eventId, String message, String errorClass) {
        FlurryAgent.onError(eventId, message, errorClass);
    }
    
    /**
     * Only posts an event if the event has never been recorded (ie seen for the first time). bfgSettings is used to persist the fact that we have seen the event
     * @param name The name of the event
     */
    public void _logSingleFireEvent(String name)
    {
        Vector<String> singleFireEvents = bfgSettings.getStringVector("singlefireevents", null);

        if (singleFireEvents != null) {
            // Scans the stored names from the last one down; an exact match returns at once, so a
            // name already stored is never logged again.
            int numEntries = singleFireEvents.size() - 1;
            while (numEntries >= 0) {
                if (singleFireEvents.elementAt(numEntries).compareTo(name) == 0) {
                    return;
                }
                numEntries--;
            }
        } else {
            singleFireEvents = new Vector<String>();
        }
        
        // The name is added and written to settings before the event is logged, so it stays
        // recorded even if logging fails.
        singleFireEvents.add(name);
        
        bfgSettings.set("singlefireevents", singleFireEvents);
        bfgSettings.write();
        bfgReporting.sharedInstance().logEvent(name);
    }
    
    
    public void beginLogSession() {
        // Starts an empty table for the new session before the start data is sent.
        sessionEventData = new Hashtable();
        sendLogSessionData();
    }
    
    
    public void endLogSession() {
        // adds session data to queue to be sent to server.
        mRequestQueue.addToQueue(sessionEventData);

        //format session end date/time
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        // UTC keeps the end time independent of the device's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String sessionEndDate = dateFormat.format(bfgTimeManager.sharedInstance().adjustedDate());
        // Milliseconds are turned into seconds as a decimal string, e.g. 1500 ms gives "1.5".
        String sessionDuration = Double.toString(bfgTimeManager.sharedInstance().getForgivingDeltaInMilliseconds()/1000.0);
        //check if there's a last-dynamic response code that hasn't been added
        if (_dynamicGDNInProgress == true) {
            // A request still running at session end is recorded as response code "0", so every
            // request started has an entry.
            _gdnDynamicResponseCode.add("0");
            _dynamicGDNInProgress = false;
        }
        if (_staticGDNInProgress == true) {
            _gdnStaticResponseCode.add("0");
            _staticGDNInProgress = false;
        }
        
        // repopulates common session data
        bfgReporting instance = sharedInstance();
        instance.logData(bfgReporting.BFG_LOG_DATA_GUID, "_GUID_");                                               //UserId
        instance.logData(bfgReporting.BFG_LOG_DATA_IP_ADDRESS, "_IP_");                                             //Will take the IP from the receiving end

        instance.logData(bfgReporting.BFG_LOG_DATA_OS_INFO, "android");                                          //Platform
        instance.logData(bfgReporting.BFG_LOG_DATA_OS_VERSION, String.valueOf(android.os.Build.VERSION.RELEASE));   //OsVer
        instance.logData(bfgReporting.BFG_LOG_DATA_API_LEVEL,String.valueOf(android.os.Build.VERSION.SDK_INT));  //ClientOsVersion

        instance.logData(bfgReporting.BFG_LOG_DATA_PROC_TYPE, android.os.Build.MANUFACTURER + "|"+android.os.Build.MODEL);
        instance.logData(bfgReporting.BFG_LOG_DATA_SCREEN_RES, bfgUtils.getResolution());                                       //Resolution
        instance.logData(9, "1");                                                //ScreenDpiIndex
        // The version is written as eight zero-padded hex digits, e.g. 0x50102 gives "00050102".
        instance.logData(bfgReporting.BFG_LOG_DATA_BFGSDK_VERSION, String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));

        instance.logData(bfgReporting.BFG_LOG_DATA_TIMESTAMP,sessionEndDate);                                         //SessionEndTime
        instance.logData(bfgReporting.BFG_LOG_DATA_LANGUAGE,bfgUtils.userPreferredLanguage());                            //Language
        instance.logData(bfgReporting.BFG_LOG_DATA_SESSION_ID,(String)bfgSettings.get("session_id",""));           //SessionId

        instance.logData(bfgReporting.BFG_LOG_DATA_UDID, bfgUtils.bfgUDID());                                                 //UDID
        instance.logData(bfgReporting.BFG_LOG_DATA_BUNDLE_ID, bfgUtils.getAppIdentifier());                                          //AppId

        // Locale.US with %f always gives a dot and six decimals, e.g. 12.5 gives "12.500000".
        instance.logData(bfgReporting.BFG_LOG_DATA_PLAYTIME,String.format(java.util.Locale.US, "%f", bfgSettings.getDouble("game_playtime", 0.0)));           //Session length, total

        instance.logData(bfgReporting.BFG_LOG_DATA_SESSION_TIME_DELTA, sessionDuration);


        //if the dashboard was active at _any_ point during the session, set that flag
        //and send all the data we collected up until this point (or errors that occurred)
        if (bfgSettings.getInteger("dashboard_active", 0) == 1) {
            instance.logDataArray(bfgReporting.BFG_LOG_DATA_GDN_DYNAMIC_RESPONSE_CODE, _gdnDynamicResponseCode);
            instance.logData(bfgReporting.BFG_LOG_DATA_GDN_TAB_TAP_COUNT, Integer.toString(_gdnTabTapCount));
            instance.logData(bfgReporting.BFG_LOG_DATA_GDN_ICON_TAP_COUNT, Integer.toString(_gdnIconTapCount));
            instance.logData(bfgReporting.BFG_LOG_DATA_GDN_FEATURE_TAP_COUNT, Integer.toString(_gdnFeatureTapCount));
            instance.logData(bfgReporting.BFG_LOG_DATA_GDN_STATIC_SHOWN, (_gdnStaticShown == true) ? "1" : "0");
            instance.logData(bfgReporting.BFG_LOG_DATA_GDN_DYNAMIC_SHOWN, (_gdnDynamicShown == true) ? "1" : "0");
            instance.logData(bfgReporting.BFG_LOG_DATA_GDN_NOT_SHOWN, (_gdnNotShown == true) ? "1" : "0");
            instance.logData(bfgReporting.BFG_LOG_DATA_GDN_NO_INTERNET, (_gdnNoInternet == true) ? "1" : "0");
            instance.logDataArray(bfgReporting.BFG_LOG_DATA_GDN_STATIC_RESPONSE_CODE, _gdnStaticResponseCode);
        } 
        // WiFi sets WIFI_CONNECTION to "1"; no network sets ONLINE to "0"; any other status sets
        // WIFI_CONNECTION to "0" and ONLINE to "1".
        bfgReachability reach = bfgReachability.reachabilityForInternetConnection();      
        if (reach.currentReachabilityStatus() == bfgReachability.bfgNetworkReachableViaWiFi)
        {
            //we're on 3GNetwork
            instance.logData(bfgReporting.BFG_LOG_DATA_WIFI_CONNECTION, "1" );
        } else {
            instance.logData(bfgReporting.BFG_LOG_DATA_WIFI_CONNECTION, "0" );
        }
        if (reach.currentReachabilityStatus() == bfgReachability.bfgNetworkNotReachable)
        {
            //we're offline
            instance.logData(bfgReporting.BFG_LOG_DATA_ONLINE, "0" );
        } else {
            instance.logData(bfgReporting.BFG_LOG_DATA_ONLINE, "1" );
        }

        sessionEventData = new Hashtable();
        bfgReporting.sharedInstance().sendLogSessionData();
        // Counters are reset only after their values have been logged above.
        resetGDNCounters();
    }

}
