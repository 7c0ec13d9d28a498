/*
 * Collects per-session analytics into a keyed table and forwards events to Flurry and to a request
 * queue. A lazily created singleton, the concrete bfgReportingInternal, is built by
 * sharedInstance, which loads default settings, starts a Flurry session when a flurryapikey
 * setting exists, then builds the index-to-name table and asks the queue to send session data.
 * Callers record values by passing a BFG_LOG_DATA_* index to the logData family; each index is
 * turned into a field name through sessionEventStrings, and the value is stored under that name in
 * sessionEventData. Separate counters and flags track GDN taps, display outcomes and response
 * codes until resetGDNCounters clears them, and destroy drops the shared state so the next
 * sharedInstance call starts over.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConcreteConnectionProvider;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Abstract so that the error and single-fire event handlers come from a subclass; sharedInstance
 * only ever instantiates bfgReportingInternal.
 */
public abstract class bfgReporting
{
	/**
	 * Separator that logDataAppend writes followed by a space, and that logDataAppendUnique
	 * matches with any surrounding whitespace when splitting a stored list.
	 */
	private static final String                 kListDelimiter                                = ",";
	/**
	 * Number of null slots initLogSession pads the name table with before inserting names; the
	 * inserts grow the table past this size.
	 */
	public static final int 	   	            SESSION_VECTOR_SIZE_MAX 					  = 128;
	/**
	 * Positions in sessionEventStrings: initLogSession inserts each field name at its constant, so
	 * these values must stay consecutive from 0 and match the order of those inserts.
	 */
	public static final int 	    			BFG_LOG_DATA_GUID 							  = 0;
	public static final int					    BFG_LOG_DATA_IP_ADDRESS 					  = 1;
	public static final int             		BFG_LOG_DATA_BFGSDK_VERSION 				  = 2;
	public static final int             		BFG_LOG_DATA_OS_INFO 						  = 3;
	public static final int             		BFG_LOG_DATA_OS_VERSION 					  = 4;
	public static final int             		BFG_LOG_DATA_PROC_TYPE 						  = 5;
	public static final int             		BFG_LOG_DATA_SCREEN_RES 					  = 6;
	public static final int				        BFG_LOG_DATA_UDID 							  = 7;
	public static final int					    BFG_LOG_DATA_BUNDLE_ID 						  = 8;
	public static final int					    BFG_LOG_DATA_EVENT_TYPE_ID 					  = 9;
	public static final int					    BFG_LOG_DATA_TIMESTAMP 						  = 10;
	public static final int						BFG_LOG_DATA_PLAYTIME 						  = 11;
	public static final int					    BFG_LOG_DATA_LANGUAGE 						  = 12;
	public static final int					    BFG_LOG_DATA_SESSION_ID 					  = 13;
	public static final int					    BFG_LOG_DATA_SESSION_START_TIME 			  = 14;
	public static final int					    BFG_LOG_DATA_SESSION_END_TIME 				  = 15;
	public static final int					    BFG_LOG_DATA_SESSION_DURATION 				  = 16;
	public static final int					    BFG_LOG_DATA_GDN_TYPE 						  = 17;
	public static final int					    BFG_LOG_DATA_MORE_GAMES_SHOWN_COUNT 		  = 18;
	public static final int					    BFG_LOG_DATA_SPECIAL_TAPPED_FROM			  = 19;
	public static final int					    BFG_LOG_DATA_SPECIAL_TAPPED_ID 				  = 20;
	public static final int					    BFG_LOG_DATA_ICONS_TAPPED_FROM 				  = 21;
	public static final int					    BFG_LOG_DATA_ICONS_TAPPED_ID 				  = 22;
	public static final int					    BFG_LOG_DATA_RESUME_MAINMENU_TAPPED_COUNT 	  = 23;
	public static final int					    BFG_LOG_DATA_RATE_PROMPT_TYPE 				  = 24;
	public static final int					    BFG_LOG_DATA_RATE_MAINMENU_COUNT              = 25;
 	public static final int					    BFG_LOG_DATA_NOTIFICATION_SHOWN_ID 			  = 26;
	public static final int					    BFG_LOG_DATA_NOTIFICATION_RESPONSE 			  = 27;
	public static final int					    BFG_LOG_DATA_DROIDSPLASH_EMAIL_SENT_COUNT 	  = 28;
	public static final int					    BFG_LOG_DATA_MOREGAMES_EMAIL_SENT_COUNT 	  = 29;
	public static final int					    BFG_LOG_DATA_ADS_SHOWN_IDS					  = 30;
	public static final int					    BFG_LOG_DATA_ADS_SHOWN_COUNT				  = 31;
	public static final int					    BFG_LOG_DATA_AD_TAPPED_ID 					  = 32;
	public static final int					    BFG_LOG_DATA_SESSION_ENDED_TYPE 			  = 33;
	public static final int					    BFG_LOG_DATA_ONLINE 						  = 34;
	public static final int					    BFG_LOG_DATA_WIFI_CONNECTION 				  = 35;
	public static final int					    BFG_LOG_DATA_GAME_CENTER_LOGIN_ID 			  = 36;
	public static final int					    BFG_LOG_DATA_MAINMENU_SHOWN_COUNT 			  = 37;
	public static final int					    BFG_LOG_DATA_RATE_MAINMENU_CANCEL_COUNT 	  = 38;
	public static final int					    BFG_LOG_DATA_OPTIONS_SHOWN_COUNT 			  = 39;
	public static final int					    BFG_LOG_DATA_PURCHASED_TYPE 				  = 40;
	public static final int					    BFG_LOG_DATA_PURCHASE_MAIN_SHOWN_COUNT 		  = 41;
	public static final int					    BFG_LOG_DATA_PAYWALLS_SHOWN_IDS               = 42;
	public static final int						BFG_LOG_DATA_PAYWALL_SHOWN_COUNT 			  = 43;
	public static final int					    BFG_LOG_DATA_LAST_PAYWALL_SHOWN_ID 			  = 44;
	public static final int					    BFG_LOG_DATA_GAME_COMPLETED 				  = 45;
	public static final int					    BFG_LOG_DATA_LEVELS_START_IDS 				  = 46;
	public static final int					    BFG_LOG_DATA_LEVELS_START_COUNT 			  = 47;
	public static final int					    BFG_LOG_DATA_LEVELS_FINISHED_IDS 			  = 48;
	public static final int					    BFG_LOG_DATA_LEVELS_FINISHED_COUNT 			  = 49;
	public static final int					    BFG_LOG_DATA_MINIGAMES_START_IDS 			  = 50;
	public static final int					    BFG_LOG_DATA_MINIGAMES_START_COUNT 			  = 51;
	public static final int					    BFG_LOG_DATA_MINIGAME_FINISHED_IDS 			  = 52;
	public static final int					    BFG_LOG_DATA_MINIGAME_FINISHED_COUNT 		  = 53;
	public static final int					    BFG_LOG_DATA_MINIGAME_SKIPPED_IDS 			  = 54;
	public static final int					    BFG_LOG_DATA_MINIGAME_SKIPPED_COUNT 		  = 55;
	public static final int					    BFG_LOG_DATA_ACHIEVEMENT_EARNED_IDS 		  = 56;
	public static final int					    BFG_LOG_DATA_ACHIEVEMENT_EARNED_COUNT 		  = 57;
	public static final int                     BFG_LOG_DATA_GDN_TAB_TAP_COUNT                = 58;
	public static final int                     BFG_LOG_DATA_GDN_ICON_TAP_COUNT               = 59;
	public static final int                     BFG_LOG_DATA_GDN_FEATURE_TAP_COUNT            = 60;
	public static final int                     BFG_LOG_DATA_GDN_STATIC_SHOWN                 = 61;
	public static final int                     BFG_LOG_DATA_GDN_DYNAMIC_SHOWN                = 62;
	public static final int                     BFG_LOG_DATA_GDN_NOT_SHOWN                    = 63;
	public static final int                     BFG_LOG_DATA_GDN_NO_INTERNET                  = 64;
	public static final int                     BFG_LOG_DATA_API_LEVEL                        = 65;
	public static final int                     BFG_LOG_DATA_GDN_STATIC_RESPONSE_CODE         = 66;
	public static final int                     BFG_LOG_DATA_GDN_DYNAMIC_RESPONSE_CODE        = 67;
	public static final int                     BFG_LOG_DATA_SESSION_TIME_DELTA               = 68;
	public static final int                     BFG_LOG_DATA_SESSION_START_TYPE               = 69;


	public static final String BFG_SESSION_STARTED_TYPE_LAUNCH                                = "launch";
	public static final String BFG_SESSION_STARTED_TYPE_RESUME                                = "resume";
	public static final String BFG_SESSION_STARTED_TYPE_DEEP_LINK                             = "deep_link";
	public static final String BFG_SESSION_STARTED_TYPE_LOGIN                                 = "login";
	public static final String BFG_SESSION_STARTED_TYPE_LOGOUT                                = "logout";
	public static final String BFG_SESSION_END_EVENT_NOTIFICATION                             = "notification";
	public static final String BFG_SESSION_END_EVENT_RATE                                     = "rate";
	public static final String BFG_SESSION_END_EVENT_GAME_FINDER                              = "gamefinder";
	public static final String BFG_SESSION_END_EVENT_FAS                                      = "FAS";



	public static final String BFGReportingEventiSplashShown 				                  = "iSplash_email_shown";
	public static final String BFGReportingEventRatePromptShown				                  = "ratePrompt_shown";
	public static final String BFGReportingEventNotificationShown 			                  = "notification_shown";
	public static final String BFGReportingEventPurchasedAttempted							  = "purchase_attempted";
	public static final String BFGReportingEventPurchaseSuccessful							  = "purchase_successful";
	public static final String BFGReportingEventRatePromptTapped                              = "ratePrompt_tapped";
	public static final String BFGReportingEventRateButtonMainMenuTapped                      = "rate_btn_mainmenu_tapped";
	public static final String BFGReportingEventSupportButtonTapped                           = "support_btn_tapped";
	public static final String BFGReportingEventTellFriendButtonTapped                        = "tellfriend_btn_tapped";
	public static final String BFGReportingEventAdBannerTapped                                = "adBanner_tapped";
	public static final String BFGReportingEventIAPButtonTapped                               = "IAP_btn_tapped";
	public static final String BFGReportingEventMoreGamesButtonTapped                         = "moregames_shown";
	
	/**
	 * Null until the first sharedInstance call, and null again after destroy.
	 */
	private static bfgReporting             z_sharedInstance                    = null;
	private static final String             TAG                                 = "bfgReporting";
	
	/**
	 * Response codes collected as decimal strings; resetGDNCounters swaps in fresh vectors rather
	 * than clearing these, so a reference taken earlier keeps the old codes.
	 */
	protected Vector<String> _gdnDynamicResponseCode;
	protected Vector<String> _gdnStaticResponseCode;
	/**
	 * Tap counters raised by the increment methods and zeroed only by resetGDNCounters.
	 */
	protected int		   _gdnTabTapCount;
	protected int		   _gdnIconTapCount;
	protected int		   _gdnFeatureTapCount;
	/**
	 * Outcome flags that the record methods only ever set to true; resetGDNCounters is the one
	 * place that returns them to false.
	 */
	protected boolean		_gdnStaticShown;
	protected boolean		_gdnDynamicShown;
	protected boolean		_gdnNotShown;
	protected boolean		_gdnNoInternet;
	/**
	 * Raised by setDynamicInProgress or setStaticInProgress and lowered when the matching response
	 * code is recorded.
	 */
	protected boolean       _dynamicGDNInProgress;
	protected boolean       _staticGDNInProgress;
	/**
	 * Created in initLogSession and set to null by destroy; the send methods use it without a null
	 * check.
	 */
	protected bfgReportingQueue mRequestQueue;
	/**
	 * Field name to recorded value; values are Strings from logData and its variants, or a Vector
	 * from logDataArray.
	 */
	Hashtable<String, Object> sessionEventData;
	/**
	 * Index-to-name table filled by initLogSession; every logData call resolves its index through
	 * it.
	 */
	Vector<String> sessionEventStrings;
	
	/**
	 * Precondition: the singleton must exist, since the first statements dereference
	 * z_sharedInstance. Any reference still held to the old object keeps null tables, so callers
	 * should go back through sharedInstance, which rebuilds everything.
	 */
	public static void destroy()
	{
		bfgReporting.z_sharedInstance.sessionEventStrings = null;
		bfgReporting.z_sharedInstance.sessionEventData = null;
		bfgReporting.z_sharedInstance.mRequestQueue = null;
		// The Flurry session is ended only when a base context is available; the instance is
		// dropped either way.
		if(bfgManager.getBaseContext() != null)
		{
			FlurryAgent.onEndSession(bfgManager.getBaseContext());
		}
		bfgReporting.z_sharedInstance = null;
	}

	/**
	 * Padding to 128 nulls and then inserting shifts the padding right: inserting "GUID" at 0
	 * gives size 129 with "GUID" first, inserting "ipAddress" at 1 gives 130, and so on. Because
	 * the inserts run in ascending index order, no earlier name moves and each lands at its
	 * BFG_LOG_DATA constant, leaving 70 names at 0 to 69 followed by 128 nulls.
	 */
	private void initLogSession()
	{
		mRequestQueue = new bfgReportingQueue(new bfgURLConcreteConnectionProvider());
		sessionEventData = new Hashtable<String, Object>();
		sessionEventStrings = new Vector<String>();
		sessionEventStrings.setSize(SESSION_VECTOR_SIZE_MAX);
		// Zeroes the counters and creates the response-code vectors so the GDN setters can append
		// straight away.
		resetGDNCounters();

		sessionEventStrings.insertElementAt("GUID", BFG_LOG_DATA_GUID);
		sessionEventStrings.insertElementAt("ipAddress", BFG_LOG_DATA_IP_ADDRESS);
		sessionEventStrings.insertElementAt("BFGSDKVersion", BFG_LOG_DATA_BFGSDK_VERSION);
		sessionEventStrings.insertElementAt("osInfo", BFG_LOG_DATA_OS_INFO);
		sessionEventStrings.insertElementAt("osVersion", BFG_LOG_DATA_OS_VERSION);
		sessionEventStrings.insertElementAt("processorType", BFG_LOG_DATA_PROC_TYPE);
		sessionEventStrings.insertElementAt("screenResolution", BFG_LOG_DATA_SCREEN_RES);
		sessionEventStrings.insertElementAt("BFGUDID", BFG_LOG_DATA_UDID);
		sessionEventStrings.insertElementAt("bundleID", BFG_LOG_DATA_BUNDLE_ID);
		sessionEventStrings.insertElementAt("eventTypeID", BFG_LOG_DATA_EVENT_TYPE_ID);
		sessionEventStrings.insertElementAt("timestamp", BFG_LOG_DATA_TIMESTAMP);
		sessionEventStrings.insertElementAt("playtime", BFG_LOG_DATA_PLAYTIME);
		sessionEventStrings.insertElementAt("language", BFG_LOG_DATA_LANGUAGE);
		sessionEventStrings.insertElementAt("sessionID", BFG_LOG_DATA_SESSION_ID);
		sessionEventStrings.insertElementAt("sessionStartTime", BFG_LOG_DATA_SESSION_START_TIME);
		sessionEventStrings.insertElementAt("sessionEndTime", BFG_LOG_DATA_SESSION_END_TIME);
		sessionEventStrings.insertElementAt("sessionDuration", BFG_LOG_DATA_SESSION_DURATION);
		sessionEventStrings.insertElementAt("GDNType", BFG_LOG_DATA_GDN_TYPE);
		sessionEventStrings.insertElementAt("moreGamesShownCount", BFG_LOG_DATA_MORE_GAMES_SHOWN_COUNT);
		sessionEventStrings.insertElementAt("specialTappedFrom", BFG_LOG_DATA_SPECIAL_TAPPED_FROM);
		sessionEventStrings.insertElementAt("specialTappedID", BFG_LOG_DATA_SPECIAL_TAPPED_ID);
		sessionEventStrings.insertElementAt("iconsTappedFrom", BFG_LOG_DATA_ICONS_TAPPED_FROM);
		sessionEventStrings.insertElementAt("iconsTappedID", BFG_LOG_DATA_ICONS_TAPPED_ID);
		sessionEventStrings.insertElementAt("resumeMainmenuTappedCount", BFG_LOG_DATA_RESUME_MAINMENU_TAPPED_COUNT);
		sessionEventStrings.insertElementAt("ratePromptType", BFG_LOG_DATA_RATE_PROMPT_TYPE);
		sessionEventStrings.insertElementAt("rateMainmenuCount", BFG_LOG_DATA_RATE_MAINMENU_COUNT);
		sessionEventStrings.insertElementAt("notificationShownID", BFG_LOG_DATA_NOTIFICATION_SHOWN_ID);
		sessionEventStrings.insertElementAt("notificationResponse", BFG_LOG_DATA_NOTIFICATION_RESPONSE);
		sessionEventStrings.insertElementAt("iSplashEmailSentCount", BFG_LOG_DATA_DROIDSPLASH_EMAIL_SENT_COUNT);
		sessionEventStrings.insertElementAt("moregamesEmailSentCount", BFG_LOG_DATA_MOREGAMES_EMAIL_SENT_COUNT);
		sessionEventStrings.insertElementAt("adsShownIDs", BFG_LOG_DATA_ADS_SHOWN_IDS);
		sessionEventStrings.insertElementAt("adsShownCount", BFG_LOG_DATA_ADS_SHOWN_COUNT);
		sessionEventStrings.insertElementAt("adTappedID", BFG_LOG_DATA_AD_TAPPED_ID);
		sessionEventStrings.insertElementAt("sessionEndedType", BFG_LOG_DATA_SESSION_ENDED_TYPE);
		sessionEventStrings.insertElementAt("online", BFG_LOG_DATA_ONLINE);
		sessionEventStrings.insertElementAt("wifiConnection", BFG_LOG_DATA_WIFI_CONNECTION);
		sessionEventStrings.insertElementAt("gameCenterLoginID", BFG_LOG_DATA_GAME_CENTER_LOGIN_ID);
		sessionEventStrings.insertElementAt("mainmenuShownCount", BFG_LOG_DATA_MAINMENU_SHOWN_COUNT);
		sessionEventStrings.insertElementAt("rateMainmenuCancelCount", BFG_LOG_DATA_RATE_MAINMENU_CANCEL_COUNT);
		sessionEventStrings.insertElementAt("optionsShownCount", BFG_LOG_DATA_OPTIONS_SHOWN_COUNT);
		sessionEventStrings.insertElementAt("purchasedType", BFG_LOG_DATA_PURCHASED_TYPE);
		sessionEventStrings.insertElementAt("purchasedMainShownCount", BFG_LOG_DATA_PURCHASE_MAIN_SHOWN_COUNT);
		sessionEventStrings.insertElementAt("paywallsShownIDs", BFG_LOG_DATA_PAYWALLS_SHOWN_IDS);
		sessionEventStrings.insertElementAt("paywallShownCount", BFG_LOG_DATA_PAYWALL_SHOWN_COUNT);
		sessionEventStrings.insertElementAt("lastPaywallShownID", BFG_LOG_DATA_LAST_PAYWALL_SHOWN_ID);
		sessionEventStrings.insertElementAt("gameCompleted", BFG_LOG_DATA_GAME_COMPLETED);
		sessionEventStrings.insertElementAt("levelsStartIDs", BFG_LOG_DATA_LEVELS_START_IDS);
		sessionEventStrings.insertElementAt("levelsStartCount", BFG_LOG_DATA_LEVELS_START_COUNT);
		sessionEventStrings.insertElementAt("levelsFinishedIDs", BFG_LOG_DATA_LEVELS_FINISHED_IDS);
		sessionEventStrings.insertElementAt("levelsFinishedCount", BFG_LOG_DATA_LEVELS_FINISHED_COUNT);
		sessionEventStrings.insertElementAt("minigamesStartIDs", BFG_LOG_DATA_MINIGAMES_START_IDS);
		sessionEventStrings.insertElementAt("minigamesStartCount", BFG_LOG_DATA_MINIGAMES_START_COUNT);
		sessionEventStrings.insertElementAt("minigameFinishedIDs", BFG_LOG_DATA_MINIGAME_FINISHED_IDS);
		sessionEventStrings.insertElementAt("minigameFinishedCount", BFG_LOG_DATA_MINIGAME_FINISHED_COUNT);
		sessionEventStrings.insertElementAt("minigameSkippedIDs", BFG_LOG_DATA_MINIGAME_SKIPPED_IDS);
		sessionEventStrings.insertElementAt("minigameSkippedCount", BFG_LOG_DATA_MINIGAME_SKIPPED_COUNT);
		sessionEventStrings.insertElementAt("achievementEarnedIDs", BFG_LOG_DATA_ACHIEVEMENT_EARNED_IDS);
		sessionEventStrings.insertElementAt("achievementEarnedCount", BFG_LOG_DATA_ACHIEVEMENT_EARNED_COUNT);
        sessionEventStrings.insertElementAt("gdnTabTapCount", BFG_LOG_DATA_GDN_TAB_TAP_COUNT);
        sessionEventStrings.insertElementAt("gdnIconTapCount", BFG_LOG_DATA_GDN_ICON_TAP_COUNT);
        sessionEventStrings.insertElementAt("gdnFeatureTapCount", BFG_LOG_DATA_GDN_FEATURE_TAP_COUNT);
        sessionEventStrings.insertElementAt("gdnStaticShown", BFG_LOG_DATA_GDN_STATIC_SHOWN);
        sessionEventStrings.insertElementAt("gdnDynamicShown", BFG_LOG_DATA_GDN_DYNAMIC_SHOWN);
        sessionEventStrings.insertElementAt("gdnNotShown", BFG_LOG_DATA_GDN_NOT_SHOWN);
        sessionEventStrings.insertElementAt("gdnNoInternet", BFG_LOG_DATA_GDN_NO_INTERNET);
        sessionEventStrings.insertElementAt("apiLevel", BFG_LOG_DATA_API_LEVEL);
        sessionEventStrings.insertElementAt("gdnStaticResponseCode", BFG_LOG_DATA_GDN_STATIC_RESPONSE_CODE);
        sessionEventStrings.insertElementAt("gdnDynamicResponseCode", BFG_LOG_DATA_GDN_DYNAMIC_RESPONSE_CODE);
		sessionEventStrings.insertElementAt("sessionTimeDelta", BFG_LOG_DATA_SESSION_TIME_DELTA);
		sessionEventStrings.insertElementAt("sessionStartedType", BFG_LOG_DATA_SESSION_START_TYPE);
		// Runs while sharedInstance is still inside its first call; z_sharedInstance is already
		// assigned, so this returns the same object instead of building another, and the queue
		// exists because it was created at the top of this method.
		sharedInstance().sendLogSessionData();
	}
	
	public static void initialize()
	{
		// Useful for force constructing and initializing this singleton.
		sharedInstance(); 
	}
	
	/**
	 * Each static logging entry point goes through sharedInstance, so the first call also builds
	 * the singleton, then hands the work to the subclass.
	 */
	public static void logError(String errorMessage, String filename, Exception e)
	{
		sharedInstance()._logError(errorMessage, filename, e);
	}
	
	public static void logError(String errorMessage, String filename, String genericData)
	{
		sharedInstance()._logError(errorMessage, filename, genericData);
	}
	
	public static void logSingleFireEvent(String eventID)
	{
		sharedInstance()._logSingleFireEvent(eventID);
	}

	/**
	 * Creation order matters: the field is assigned before initLogSession runs, so the nested
	 * sharedInstance call inside it sees this instance rather than constructing a second one.
	 */
	public static bfgReporting sharedInstance()
	{
		if ( z_sharedInstance == null )
		{
			z_sharedInstance = new bfgReportingInternal();

			bfgSettings.loadDefaultFile("bfg_default_settings");
			
			// With no key configured, Flurry is neither initialized nor started, yet the session
			// table and queue are still set up.
			String apiKey = bfgSettings.getString("flurryapikey", null);
			if (apiKey!=null)
			{
				FlurryAgent.init(bfgManager.getBaseContext(), apiKey);
				FlurryAgent.onStartSession(bfgManager.getBaseContext(), apiKey);
			}
			
			z_sharedInstance.initLogSession();
		}
		return z_sharedInstance;
	}

    /**
     * The index must be one of the named constants 0 to 69; the stored value is cast to String,
     * and a field never logged comes back as an empty string rather than null.
     */
    public String getEventData(int field) {
        String data = (String) sessionEventData.get(sessionEventStrings.elementAt(field));
        return (null != data) ? data : "";
    }

    public abstract void _logError(String errorMessage, String filename, Exception e);
    public abstract void _logError(String errorMessage, String filename, String genericData);
    public abstract void _logSingleFireEvent(String eventID);

	/**
	 * Each GDN tap counter goes up by one per call and is written back to zero only by
	 * resetGDNCounters.
	 */
	public void incrementGDNFeatureTapCount()
	{
		this._gdnFeatureTapCount++;
	}
	
	public void incrementGDNIconTapCount()
	{
		this._gdnIconTapCount++;
	}

	public void incrementGDNTabTapCount()
	{
		this._gdnTabTapCount++;
	}
	
	/**
	 * Overwrites any earlier value stored for the same field.
	 */
	public void logData(int index, String data) {
		sessionEventData.put(sessionEventStrings.elementAt(index), data);
	}
	
	/**
	 * Builds a comma-and-space list: an existing "3" plus "7" stores "3, 7"; with no previous
	 * value the data is stored unchanged.
	 */
	public void logDataAppend(int index, String data)
	{
		String existingValue = (String)sessionEventData.get(sessionEventStrings.elementAt(index));
		if (existingValue != null)
		{
			logData(index, existingValue + kListDelimiter + " " + data);
		}
		else
		{
			logData(index, data);
		}
	}
	
	/**
	 * Splits the stored value on commas with any surrounding whitespace and compares each part
	 * with the trimmed input: with "a, b" stored, " b " is ignored while "c" produces "a, b, c".
	 * Comparison is exact and case-sensitive, and it is the untrimmed data that gets appended.
	 */
	public void logDataAppendUnique(int index, String data)
	{
		String existingValue = (String)sessionEventData.get(sessionEventStrings.elementAt(index));
		if (existingValue == null)
		{
			logDataAppend(index, data);
		}
		else
		{
			List<String> eventValues = Arrays.asList(existingValue.split("\\s*" + kListDelimiter + "\\s*"));
			if (eventValues.contains(data.trim()))
				return;
			else
				logDataAppend(index, data);
		}
	}
	
	/**
	 * Stores the caller's vector itself under the field name, so later changes to it show in
	 * sessionEventData; getEventData and the append methods cast values to String and are meant
	 * for other fields.
	 */
	public void logDataArray(int index, Vector<String> vectorData) {		
		sessionEventData.put(sessionEventStrings.elementAt(index), vectorData);		
	}

	/**
	 * Reads any stored value through toString, parses it as an int and stores the next number back
	 * as a string: "4" becomes "5", and a field with no value becomes "1". A stored value that is
	 * not a plain integer makes Integer.valueOf throw NumberFormatException.
	 */
	public void logDataIncrement(int index)
	{
		int data = 0;
		Object retVal = sessionEventData.get(sessionEventStrings.elementAt(index));
		if(retVal != null)
		{
			data = Integer.valueOf(retVal.toString());
		}
		// Writes through sharedInstance() rather than this; both are the same object while the
		// singleton is live.
		sharedInstance().logData(index, String.format("%d", ++data));
	}

	/**
	 * Goes straight to Flurry and does not touch the session table.
	 */
	public void logEvent(String eventId)
	{
		FlurryAgent.logEvent(eventId);
	}

	public void logEvent(String eventId, Map<String, String> parameters)
	{
		FlurryAgent.logEvent(eventId, parameters);
	}
	
	/**
	 * Returns null when no reporter has been registered through setRaveReporter.
	 */
	public String getRaveId()
	{
		String raveId = null;
		if (mRegisteredRaveReporter != null)
		{
			raveId = mRegisteredRaveReporter.raveId();
		}
		
		return raveId;
	}
	
	/**
	 * Each GDN outcome is a one-way flag: repeated calls keep it true, and only resetGDNCounters
	 * clears it.
	 */
	public void recordGDNDynamicShown()
	{
		this._gdnDynamicShown = true;
	}

	public void recordGDNNoInternet()
	{
		this._gdnNoInternet = true;
	}	
	
	public void recordGDNNotShown()
	{
		this._gdnNotShown = true;
	}
	
	public void recordGDNStaticShown()
	{
		this._gdnStaticShown = true;
	}
	
	/**
	 * Also run by initLogSession, so a new session always starts with zeroed counters, cleared
	 * flags and empty code lists.
	 */
	public void resetGDNCounters()
	{
		this._gdnTabTapCount = 0;
		this._gdnIconTapCount = 0;
		this._gdnFeatureTapCount = 0; 
		this._gdnStaticResponseCode = new Vector<String>();
		this._gdnDynamicResponseCode = new Vector<String>();
		this._gdnNoInternet = false;
		this._gdnStaticShown = false;
		this._gdnDynamicShown = false;
		this._gdnNotShown = false;
		this._dynamicGDNInProgress = false;
		this._staticGDNInProgress = false;
	}
	
	/**
	 * Delegates to the queue, which must already exist; initLogSession creates it before calling
	 * this.
	 */
	protected void sendLogSessionData() {
		mRequestQueue.sendLogSessionData();
	}
	
	/**
	 * The three flags are encoded as "1" or "0" before being handed to the queue; feedback is
	 * passed on unchanged.
	 */
	public void sendSurveyData(boolean support, boolean purchase, boolean tellFriend, String feedback) {
		String sv1 = support   ? "1" : "0";
		String sv2 = purchase  ? "1" : "0";
		String sv3 = tellFriend? "1" : "0";
		mRequestQueue.sendSurveyData(sv1, sv2, sv3, feedback);
	}
	
	/**
	 * Marks a dynamic GDN request as started; setGDNDynamicResponseCode clears the mark when its
	 * code arrives.
	 */
	public void setDynamicInProgress()
	{
		this._dynamicGDNInProgress = true;
	}
	
	/**
	 * Marks the dynamic request as finished and records its code, so after responses 200 and 404
	 * the vector holds "200" then "404" in arrival order.
	 */
	public void setGDNDynamicResponseCode(int code)
	{
		this._dynamicGDNInProgress = false;
		this._gdnDynamicResponseCode.add(Integer.toString(code));
	}

	/**
	 * Same as the dynamic variant, but for the static request flag and its code list.
	 */
	public void setGDNStaticResponseCode(int code)
	{
		this._staticGDNInProgress = false;
		this._gdnStaticResponseCode.add(Integer.toString(code));
	}
	
	/**
	 * Replaces any reporter registered earlier; passing null makes getRaveId return null again.
	 */
	public void setRaveReporter(bfgRaveReporting reporter) {
		mRegisteredRaveReporter = reporter;
	}
	
	public void setStaticInProgress()
	{
		this._staticGDNInProgress = true;
	}

	/**
	 * Lets another component supply the Rave id that getRaveId returns.
	 */
	public interface bfgRaveReporting {
	    public abstract String raveId();
	}
	
	/**
	 * Set by setRaveReporter and null until then.
	 */
	protected bfgRaveReporting mRegisteredRaveReporter = null;
}
