package com.telvator.bfglib;

import java.util.Hashtable;

/**
 * Base class for logging Play Haven placements.
 */
abstract public class bfgPlacements
{
    // constants
    // notifications
    /**
     * Notification that the Placement contents were loaded and can be displayed.
     */
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED";
    /**
     * Notification that the Placement contents were closed.
     */
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED";
    /**
     * Notification that the Placement encountered an error.
     */
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR = "BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR";
    /**
     * Notification that the Placement content wants to start the purchase of something.
     */
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE = "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE";
    /**
     * Notification that the Placement content wants to unlock a reward.
     */
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD = "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD";
    
    // reward keys for the dictionary that is sent with the BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD note
    /**
     * Key for the Reward name field in the Reward Notification.
     */
    public static final String BFG_PLACEMENT_REWARD_NAME_KEY = "rewardName";
    /**
     * Key for the Reward quantity field in the Reward Notification.
     */
    public static final String BFG_PLACEMENT_REWARD_QUANTITY_KEY = "rewardQuantity";
    /**
     * Key for the Reward receipt field in the Reward Notification.
     */
    public static final String BFG_PLACEMENT_REWARD_RECEIPT_KEY = "rewardReceipts";
    // purchase keys for the dictionary that is sent with the BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE note
    /**
     * Key for the Purchase item field in the Purchase Notification.
     */
    public static final String BFG_PLACEMENT_PURCHASE_ITEM_KEY = "purchaseItem";
    /**
     * Key for the Purchase product ID field in the Purchase Notification.
     */
    public static final String BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY = "purchaseProductID";
    /**
     * Key for the Purchase quantity field in the Purchase Notification.
     */
    public static final String BFG_PLACEMENT_PURCHASE_QUANTITY_KEY = "purchaseQuantity";
    
    /**
     * Key for the Purchase receipt field in the Purchase Notification; unlike the reward receipt
     * key, its string value is singular.
     */
    public static final String BFG_PLACEMENT_PURCHASE_RECEIPT_KEY = "purchaseReceipt";
    /**
     * Key for the trigger field in the Notifications.
     */
    public static final String BFG_PLACEMENT_CONTENT_TRIGGER_KEY = "contentTrigger";
    /**
     * Key for the name of the Placement's tag.
     */
    public static final String BFG_PLACEMENT_CONTENT_NAME_KEY = "contentName";
    
    /**
     * Request code reserved for PlayHaven activity results; other request codes in the same
     * activity must not reuse it.
     */
    public static final int PLAYHAVEN_REQUEST_CODE = 1;
    
    // placements
    /**
     * The mainmenu_shown placement.
     */
    public static final String BFG_PLACEMENT_MAINMENU_SHOWN = "mainmenu_shown";
    /**
     * The mainmenu_paywall_opened placement.
     */
    public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_OPENED = "mainmenu_paywall_opened";
    /**
     * The mainmenu_paywall_closed placement.
     */
    public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_CLOSED = "mainmenu_paywall_closed";
    /**
     * The moregames_opened placement.
     */
    public static final String BFG_PLACEMENT_MOREGAMES_OPENED = "moregames_opened";
    /**
     * The moregames_closed placement.
     */
    public static final String BFG_PLACEMENT_MOREGAMES_CLOSED = "moregames_closed";
    /**
     * The game_hint placement.
     */
    public static final String BFG_PLACEMENT_GAME_HINT = "game_hint";
    /**
     * The options_shown placement.
     */
    public static final String BFG_PLACEMENT_OPTIONS_SHOWN = "options_shown";
    /**
     * The level_started placement.
     */
    public static final String BFG_PLACEMENT_LEVEL_STARTED = "level_started";
    /**
     * The level_finished placement.
     */
    public static final String BFG_PLACEMENT_LEVEL_FINISHED = "level_finished";
    /**
     * The achievement_earned placement.
     */
    public static final String BFG_PLACEMENT_ACHEIVEMENT_EARNED = "achievement_earned";
    /**
     * The game_launched placement.
     */
    public static final String BFG_PLACEMENT_GAME_LAUNCHED = "game_launched";
    /**
     * The game_resumed placement.
     */
    public static final String BFG_PLACEMENT_GAME_RESUMED = "game_resumed";
    /**
     * The end_paywall_opened placement.
     */
    public static final String BFG_PLACEMENT_END_PAYWALL_OPENED = "end_paywall_opened";
    /**
     * The end_paywall_closed placement.
     */
    public static final String BFG_PLACEMENT_END_PAYWALL_CLOSED = "end_paywall_closed";
    /**
     * The game_completed placement.
     */
    public static final String BFG_PLACEMENT_GAME_COMPLETED = "game_completed";
    /**
     * The minigame_started placement.
     */
    public static final String BFG_PLACEMENT_MINIGAME_STARTED = "minigame_started";
    /**
     * The minigame_finished placement.
     */
    public static final String BFG_PLACEMENT_MINIGAME_FINISHED = "minigame_finished";
    /**
     * The minigame_skipped placement.
     */
    public static final String BFG_PLACEMENT_MINIGAME_SKIPPED = "minigame_skipped";
    /**
     * The rate_game placement.
     */
    public static final String BFG_PLACEMENT_RATE_GAME = "rate_game";

    
    // methods
    /**
     * Checks to see if this implementation enabled in the current environment
     * @return true if this implementation is enabled; false if not.
     */
    public abstract boolean isEnabled();
    
    /**
     * Logs the supplied placement.
     * @param pTag The tag of the placement to log.
     */
    public abstract void logPlacement(String pTag);
    
    // Debug/testing methods
    /**
     * Sends a test purchase tracking request using a fixed test SKU.
     * @param pSKU Not used; the fixed test SKU is reported instead.
     */
    public abstract void trackPurchaseDebug(String pSKU);
    
    /**
     * Get a setting from the bfgSettings dictionary. Return defaultValueObject if key doesn't exist in the settings.
     * @param pKey	key to retrieve
     * @param pDefaultValueObject	default value if key is not present
     * @return	object for key, or defaultValueObject if key is not present in the settings
     */
    public static Object getPHSetting(String pKey, Object pDefaultValueObject)
    {
        // Start from the caller's default so that a missing "playhaven" section and a missing key
        // both return it.
        Object valueObject = pDefaultValueObject;
        // All PlayHaven settings sit in one nested Hashtable under "playhaven"; the unchecked cast
        // fails with a ClassCastException if that entry holds another type.
        Hashtable<String, Object> phSettingsDict = (Hashtable<String, Object>) bfgSettings.get("playhaven");
        if (phSettingsDict != null)
        {
            Object valueObj = phSettingsDict.get(pKey);
            // A key that is present with a null value is treated like a missing key, so the
            // default is returned.
            if (valueObj != null)
            {
                valueObject = valueObj; 
            }
        }
        return valueObject;    
    }

    /**
     * Holds the one live implementation; it is created lazily by sharedInstance() and cleared by
     * bfgPlacementsInternal.destroy().
     */
    protected static bfgPlacements z_sharedInstance = null; //singleton instance
    
    /**
     * Retrieve the shared bfgPlacements instance. This is an instance of an internal implementation. To see particular methods for this class, please look in the appropriate implementation.
     * @return	shared bfgPlacements instance to send messages to
     */
    public static bfgPlacements sharedInstance()
    {
        // The check and the creation are not synchronized, so the first call is expected to come
        // from a single thread.
        if (z_sharedInstance == null )
        {
        	// The observers below are registered only once, when the instance is created; a new
        	// instance after destroy() registers its own.
        	z_sharedInstance = new bfgPlacementsInternal();
        	
        	// add any notification observers we need
        	// notifications
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
            // The method names here are looked up by string on bfgPlacementsInternal, so renaming
            // one of those handlers silently stops its notification.
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded",  "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_failed",  "NOTIFICATION_PURCHASE_FAILED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_cancelled",  "NOTIFICATION_PURCHASE_CANCELLED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_restore_succeeded",  "NOTIFICATION_RESTORE_SUCCEEDED", null);
            // A failed restore is routed to the purchase-failed handler, so it is reported as
            // Purchase.Result.Error.
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_failed",  "NOTIFICATION_RESTORE_FAILED", null);
        }
        
        return z_sharedInstance;
    }
}
