package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a settings database.<br>
 */
public class bfgSettings
{
    private static final String TAG = bfgSettings.class.getSimpleName();
	
	// change notification
	public static final String NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED"; //!< the notification's name
	
	// preference keys
	public static final String BFG_SETTING_SESSION_ID = "session_id"; 				//!< The session ID.
	
	public static final String BFG_SETTING_VMODE = "vmode"; 						//!< The virtual mode override.
	public static final String BFG_SETTING_GDN = "bfg_gdn";	
	public static final String BFG_SETTING_GDN_TIMEOUT = "gdnt";	
	public static final String BFG_SETTING_SERVER = "server_domain";				//!< The virtual server override.
	public static final String BFG_SETTING_AD_URL = "ad_url";
	public static final String BFG_SETTING_APPLE_APP_ID = "app_id";

	public static final String BFG_SETTING_UID = "UID";								//!< The user ID.
	public static final String BFG_SETTING_BFGUDID = "BFGUDID";						//!< The device ID.
    public static final String BFG_SETTING_MID = "MID";
	public static final String BFG_SETTING_SESSION_PLAYTIME = "game_playtime";		//!< The play time.
	public static final String BFG_SETTING_SESSION_STARTTIME = "session_starttime";	//!< The session start time.
	public static final String BFG_SETTING_STARTUP_PACKAGE_VER = "package_version";	//!< The package version.
	
	public static final String BFG_SETTING_MOBILE_SERVICE_DBG = "mobile_service";
	public static final String BFG_SETTING_DEVICE_SERVICE_DBG = "device_service";
	public static final String BFG_SETTING_PURCHASE_SERVICE_DBG = "purchase_service";
	public static final String BFG_SETTING_REPORTING_SERVICE_DBG = "reporting_service";
	
	/*                            Kochava                             */
	public static final String BFG_SETTING_KOCHAVA = "kochava";
	public static final String BFG_SETTING_KOCHAVA_APP_ID = "app_id";
	public static final String BFG_SETTING_NOTIFICATION_PROMPTS = "prompts";
	public static final String BFG_SETTING_WEEKLY_SPECIALS = "weekly_specials";
	
	/*                          PlayHaven                             */
	public static final String BFG_SETTING_PLAYHAVEN = "playhaven";
	public static final String BFG_SETTING_PLAYHAVEN_DEBUG_MODE = "play_haven_debug";
	public static final String BFG_SETTING_PLAYHAVEN_PROJECT_NUMBER = "projectNumber";
	public static final String BFG_SETTING_PLAYHAVEN_SECRET = "secret";
	public static final String BFG_SETTING_PLAYHAVEN_TOKEN = "token";
	
	/*                          In App Purchase                       */
	public static final String BFG_SETTING_APP_STORE = "app_store";
	public static final String BFG_SETTING_DEBUG_APP_STORE = "purchaseDebugMode";
	public static final String BFG_SETTING_DEFAULT_IAP_APPID = "iap_default_product_id";
	public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";
	public static final String BFG_SETTING_STORE_KEY = "android_store_key";	
	public static final String BFG_SETTING_JAILED_SKUS = "jailed_skus";
	public static final String BFG_SETTING_REPORTING_PRICE_OVERRIDE = "reporting_price_override";
	
	/*                             Reporting                          */
	public static final String BFG_SETTING_KONTAGENT = "kontagent";
	
    public static final String BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS = "time_manager_delta";	//!< Time delta to calculate game server time
	
	public static final String BFG_SETTING_HASOFFERS = "hasoffers";
	
	/*                            Rating Prompt                       */
	public static final String BFG_SETTING_RATING_ENABLED = "ratings_prompt";	//!< A boolean to turn on rating.
	public static final String BFG_SETTING_RATING_USED = "rating_happened";	//!< A boolean, changes to true after first rating.
	public static final String BFG_SETTING_ICON_URL = "icon_url";				//!< The url where the icon is stored.
	public static final String BFG_SETTING_REVIEW_URL = "review_url";			//!< The url for the review link to the app
	public static final String BFG_SETTING_RATING_URL = "rating_url";           //!< The url for the rating link to the app.
	
	/*			               DashboardSettings                      */
	public static final String BFGPROMODASHBOARD_SETTING_ENABLED = "dashboard_active";				//!< The dashboard toggle state.
	public static final String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN = "dashboard_show_after_this_many_runs";	//!< The number of times the app needs to run before it triggers the automated dashboard look
	public static final String BFGPROMODASHBOARD_SETTING_TIMEOUT = "dashboard_timeout";				//!< The dashboard timeout.
	
	/*				            Local Push                            */
	public static final String BFG_SETTING_LOCAL_NOTIFICATION_SET = "local_notification_set";
	public static final String BFG_SETTING_LOCAL_NOTIFICATION_SEQUENCE_ID = "local_notification_sequence_id";
	public static final String BFGSETTING_NEWSLETTER_SENT = "newsletter_subscribed";
	
	// local vars
    private Hashtable<String, Object> settings;	//!< The root container for information about bfgSetting.
	private static final String BFGLIB_PREFERENCES = "bfglib_settings";	/// The name of the preferences store.
	private static bfgSettings sharedInstance;
	
	/** 
	 * Stops the bfgSetting instance from observing notifications.
	 *
	 */
	public static void destroy()
	{
		// stop observing notifications
		if(sharedInstance != null) 
		{			
			NSNotificationCenter.defaultCenter().removeObserver(sharedInstance);
		}
	}
	
	/** 
	 * Retrieve a setting from the database.
	 *
	 * @param settingName The name of the setting.
	 * @return The setting.
	 */
    public static Object get(String settingName)
    {    	
    	bfgSettings dbInstance = getSharedInstance();
    	// Returns null until initialize() has created the shared instance; callers cannot tell an
    	// unset key from an uninitialized store.
    	return (dbInstance != null) ? dbInstance.settings.get(settingName) : null;
    }   
    
    /** 
	 * Retrieve a setting from the database.
	 * 
	 * @param settingName The name of the setting.
     * @param defaultValue The default value.
	 * @return The setting.
	 */
    public static Object get(String settingName, Object defaultValue) 
    {
    	bfgSettings dbInstance = getSharedInstance();
    	Object obj = (dbInstance != null) ? dbInstance.settings.get(settingName) : null;
        // A stored value is returned as is, whatever its type; the default is used only when the
        // key is absent or the store is uninitialized.
        return (obj != null) ? obj : defaultValue;
    }
    
    /** 
     * Retrieve a setting from the database.
     * 
     * @param settingName The name of the setting.
     * @param defaultValue The default value.
     * @return The setting.
     */
    public static boolean getBoolean(String settingName, boolean defaultValue) 
    {
    	boolean returnValue = defaultValue; 
    	if(sharedInstance != null)
    	{
    		// Reads the field directly, so before initialize() the default is returned without
    		// touching any store.
    		returnValue = bfgUtils.readBooleanFromDictionary(sharedInstance.settings, settingName, defaultValue);
    	}  
    	
    	return returnValue;
    }
    
	/** 
	 * A convenience method to retrieve a vector of Hashtables from the database.
	 *
	 * @param settingName The name of the setting.
	 * @param defaultValue The default value.
	 * @return A vector of Hashtables.
	 */
    public static Vector<Hashtable<String, Object>> getDictionaryArray(String settingName, Vector<Hashtable<String, Object>> defaultValue) 
    {
        Vector<Hashtable<String, Object>> array = defaultValue;
        Object obj = get(settingName);
        if (obj instanceof Vector)
        {
            Vector<Hashtable<String, Object>> v = (Vector<Hashtable<String, Object>>)obj;
            // An empty vector, or one whose first element is not a Hashtable, yields the default;
            // only the first element's type is checked.
            if ((v.size() > 0) && (v.elementAt(0) instanceof Hashtable))
                array = (Vector<Hashtable<String, Object>>)obj;
        }
        return array;
    }
    
	/** 
     * A convenience method to get a double from the database.
	 *
	 * @param settingName The name of the setting.
	 * @param defaultValue The default value.
	 * @return The value.
	 */
    public static double getDouble(String settingName, double defaultValue) 
    {        
    	Object obj = get(settingName);    	    	
        if (obj instanceof String)
            return Double.valueOf((String)obj).doubleValue();
        else if(obj instanceof Number)
            return ((Number)obj).doubleValue();

        return defaultValue;
    }
    
    /** 
     * A convenience method to get an integer from the database.
	 *
	 * @param settingName The name of the setting.
	 * @param defaultValue The default value.
	 * @return The value.
	 */
    public static int getInteger(String settingName, int defaultValue) 
    {    	
    	Object obj = get(settingName);
        if (obj instanceof String)
            return Integer.valueOf((String)obj).intValue();
        else if(obj instanceof Number)
            return ((Number)obj).intValue();

        return defaultValue;
    }
    
    /** 
	 * A convenience method to retrieve a long from the database. If the object is a string, it is parsed as a number.
	 *
	 * @param settingName The name of the setting.
	 * @param defaultValue The default value.
	 * @return The value.
	 */
    public static long getLong(String settingName, long defaultValue) 
    {    	
    	Object obj = get(settingName);
        if (obj instanceof String)
            return Long.valueOf((String)obj).longValue();
        else if(obj instanceof Number)
            return ((Number)obj).longValue();
        
        return defaultValue;        
    }
    
	private static bfgSettings getSharedInstance() 
	{	  	    	        
		return sharedInstance;
	}
	
	/** 
	 * A convenience method to retrieve a string from the database.
	 *
	 * @param settingName The name of the setting.
	 * @param defaultValue The default value.
	 * @return The value.
	 */
    public static String getString(String settingName, String defaultValue) 
    {
    	Object obj = get(settingName);
    	// Any non-null value is converted with toString, so a Boolean true comes back as "true".
    	return (obj != null) ? obj.toString() : defaultValue;        
    }
    
    /** 
	 * A convenience method to retrieve a vector of strings from the database.
	 *
	 * @param settingName The name of the setting.
	 * @param defaultValue The default value.
	 * @return The value.
	 */
    public static Vector<String> getStringVector(String settingName, Vector<String> defaultValue)
    {
        Vector<String> array = null;
        Object obj = get(settingName);
        // Any non-Vector value, and a missing key, both give the default; element types are not
        // checked.
        if (obj != null)
        {
            if( obj instanceof Vector )
            {
                array = (Vector<String>)obj;
            }
        }

        return (array != null) ? array : defaultValue;
    }
    
    /** 
	 * Initializes the bfgSetting instance.
	 *
	 */
	public static void initialize()
	{		
		// create instance of singleton
		if(sharedInstance == null)
		{
			// Not synchronized, so two threads calling initialize() at once could each create an
			// instance.
			sharedInstance = new bfgSettings();
			if(sharedInstance != null)
			{
				// The empty table is handed to readFromPrefs, which may return a replacement; it
				// is reassigned in loadFromPrefs.
				sharedInstance.settings = new Hashtable<String, Object>();
				
				//load in settings
				sharedInstance.loadFromPrefs();
			}
		}
		
		// Runs on every call, so repeated initialize() calls register the same observers again.
		if(sharedInstance != null)
		{
			NSNotificationCenter nsnc = NSNotificationCenter.defaultCenter();
			if(nsnc != null)
			{
				// Persists the settings when the app pauses or stops, so changes made with set()
				// survive without an explicit write().
				nsnc.addObserver(sharedInstance, "notificationResignation", "bfg_app_pause", null);
				nsnc.addObserver(sharedInstance, "notificationResignation", "bfg_app_stop", null);
			}
		}		
	}
	
	/** 
	 * Loads settings from a given asset.
	 *
	 * @param fileName The name of the asset.
	 */
	public static void loadDefaultFile(String fileName)
	{
		bfgSettings dbInstance = getSharedInstance();
		if(dbInstance != null) dbInstance.loadDefaults(fileName);
	}
	
	private void loadFromPrefs() 
	{
		Context context = bfgManager.getWorkingContext();
		settings = bfgUtils.readFromPrefs(context, BFGLIB_PREFERENCES, settings);
	}
	
	private static Hashtable<String, Object> parseJSONObject(JSONObject obj, Hashtable<String, Object> parentTree)
	{
		Hashtable<String, Object> valueTree = null;		
        String key = null;
        Object rawValue = null;
    	
        if (parentTree == null)
        {
        	parentTree = new Hashtable<String, Object>();
        }
        try
        {
            // Keys are handled one by one into parentTree; an exception partway leaves the entries
            // added so far and stops the walk.
            for (Iterator<String> iter = obj.keys(); iter.hasNext();)
            {
                rawValue = iter.next();
                if( rawValue instanceof String )
                {
                    key = (String)rawValue;             
                }
                else
                {
                    continue;
                }
                
                rawValue = obj.get(key);
                if (rawValue instanceof JSONArray)
                {
                    JSONArray arr = (JSONArray)rawValue;
                    int arraySize = arr.length();
                    Vector<Object> foundArray = new Vector<Object>();
                    // An empty JSON array is stored as an empty Vector.
                    if (arraySize > 0)
                    {
                        Object arrElement = arr.get(0);
                        // The first element decides how the whole array is read; if it is neither
                        // a String nor an object, an empty Vector is stored.
                        if (arrElement instanceof String)
                        {
                            for ( int i = 0; i < arraySize; i++ )
                            {                            
                                foundArray.add( arr.get(i).toString() );
                            }	                	
                        }
                        else if (arrElement instanceof JSONObject)
                        {
                            for ( int i = 0; i < arraySize; i++ )
                            {		
                                // A non-object later in an object array throws ClassCastException,
                                // ending the parse with the keys added so far.
                                foundArray.add( parseJSONObject( (JSONObject)arr.get(i), null ) ); 
                            }
                        }
                    }
                    parentTree.put(key, foundArray);                     
                }
                else if (rawValue instanceof JSONObject)
                {
                    valueTree = parseJSONObject((JSONObject)rawValue, null);
                    // A nested object replaces any existing value under this key rather than
                    // merging into it.
                    if (valueTree != null && valueTree instanceof Hashtable)
                        parentTree.put(key, valueTree);

                    continue;
                }
                else
                {
                    parentTree.put(key, rawValue);
                }   
            }
        }
        catch( Exception e )
        { } 	    	
     
       return parentTree;
	}
	
    public static Hashtable<String, Object> readFromJSON(String json, Hashtable<String, Object> parentTree)
    {    	
    	JSONObject obj = null;
    	JSONArray  arr = null;
    	
    	if( json != null )
    	{    		
			try
			{		
				// A top-level object is tried first; a top-level array is wrapped under the key
				// "unnamed-array" below.
				obj = new JSONObject(json);					
		    	parentTree = bfgSettings.parseJSONObject(obj, parentTree);
			}
			catch( Exception e )
			{}
			
			// obj stays null only if the object constructor threw; a failure inside
			// parseJSONObject does not trigger the array attempt.
			if( obj == null )
			{				
				try
				{
					arr = new JSONArray(json);
					obj = new JSONObject();
					obj.put("unnamed-array", arr);
			    	parentTree = bfgSettings.parseJSONObject(obj, parentTree);				
				}
				catch( Exception e )
				{}
			}
    	}
    	
    	// Returns the passed-in tree, possibly null, when json is null or cannot be parsed.
    	return parentTree;
    }
    
	/** 
	 * Sets a Java Object into the database.
	 *
	 * @param obj The object to store. The object must be compatible with the settings data model.
	 * @param objName The name of the setting.
	 */
    public static void set(String objName, Object obj) 
    {    	
    	bfgSettings dbInstance = getSharedInstance();    
    	if(dbInstance != null)
    	{
    		// Setting null deletes the key, so a later get() returns the default.
    		if(obj != null)
    		{
    			dbInstance.settings.put(objName, obj);
    		}
    		else
    		{
    			dbInstance.settings.remove(objName);
    		}
    		
    		// Finally, post a notification
    		Hashtable<String, Object> notificationData = new Hashtable<String, Object>();
    		// The "value" entry is absent on removal, because Hashtable does not accept null
    		// values.
    		notificationData.put("key", objName);
    		if (obj != null)
    			notificationData.put("value", obj);    		
    		
    		NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_BFGSETTING_CHANGED, notificationData);
    		if( NSNotificationCenter.defaultCenter() != null )
    		{
    			// Notifies listeners of the in-memory change only; the value is not persisted
    			// until write().
    			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    		}
    	}
    }
    
    public static void write() 
    {
    	bfgSettings dbInstance = getSharedInstance();
    	if(dbInstance != null) dbInstance.saveToPrefs();
    }
        
    private static JSONObject writeJSONObject(Hashtable<String, Object> parentTree)
    {    	     
    	JSONObject json = new JSONObject();
    	 	   	
    	try
    	{    	    	    		
	    	// Any exception during the walk stops it, returning a JSON object with only the keys
	    	// written so far.
	    	for (String key : parentTree.keySet())
	    	{
	    		Object rawValue = parentTree.get(key);
	
	    		if( rawValue instanceof Hashtable )
	    		{        			
	    			JSONObject jsonChild = bfgSettings.writeJSONObject((Hashtable<String, Object>)rawValue);   
	    			json.put(key, jsonChild);
	    		}
	    		else if( rawValue instanceof Vector )
	    		{
	    			// Only vectors of Strings or of Hashtables are written; a non-empty vector of
	    			// another type leaves the key out.
	    			if( ((Vector)rawValue).size() > 0 )
	    			{
	    				if( ((Vector)rawValue).elementAt(0) instanceof String )
	    				{
			    			Vector<String> vec = (Vector<String>)rawValue;
			    			JSONArray jsonChild = new JSONArray( );	    			
			        		for( int i=0; i< vec.size(); i++ )
			            	{
			    				jsonChild.put(vec.elementAt(i));
			            	}
			            	
			        		json.put(key, jsonChild);
	    				}
	    				else if( ((Vector)rawValue).elementAt(0) instanceof Hashtable )
	    				{
			    			Vector<Hashtable<String, Object>> vec = (Vector<Hashtable<String, Object>>)rawValue;
			    			JSONArray jsonChild = new JSONArray( );	    			
			        		for( int i=0; i<vec.size(); i++ )
			            	{
			    				JSONObject jsonChild2 = bfgSettings.writeJSONObject(vec.elementAt(i));   
				    			jsonChild.put(jsonChild2);
			            	}
			            	
			        		json.put(key, jsonChild);
	    				}	    				
	    			}
	    			else
	    			{
	    				JSONArray jsonChild = new JSONArray( );
		        		// An empty vector is written as [] so the key keeps its place across a
		        		// save and reload.
		        		json.put(key, jsonChild);
		        		continue;
	    			}	    			
	    		}
	    		else
	    		{        			
	    			json.put(key, rawValue);
	    		}     		    		
	    	}           
    	}
    	catch( Exception e )
    	{}
    	    
    	return json;
    }
    
    public static String writeToJSON(Hashtable<String, Object> parentTree)
    {
    	JSONObject json = bfgSettings.writeJSONObject(parentTree);
    	return json.toString();
    }
    
    public void loadDefaults(String fileName)
	{
		Hashtable<String, Object> defaultSettings = bfgUtils.getJSONObjectFromRes(fileName);
		if( defaultSettings != null )
		{
			// Defaults never overwrite existing values; only keys with no current value are added.
			if( settings == null )
				settings = defaultSettings;
			else
			{
				// Non-destructive import
				for (String key : defaultSettings.keySet())
				{
					Object value = defaultSettings.get(key);
					Object existingValue = settings.get(key);
					if (existingValue == null)
						settings.put(key, value);
				}
			}
		}
	}
    
    public void notificationResignation(NSNotification notification) 
    {
    	// write() checks for nullity of the singleton
    	write();
    }
    
	public void saveToPrefs() 
	{
		Context context = bfgManager.getWorkingContext();		
		// Writes the whole in-memory table to the "bfglib_settings" preferences store.
		bfgUtils.writeToPrefs(context, BFGLIB_PREFERENCES, settings);		
	}
}
