/*
 * Turns game events into calls on the reporting layers: most methods append a label to one
 * bfgReporting slot, increment a matching counter, then log a named placement through
 * bfgPlacements. It also remembers which purchase screen was shown last. bfgHasOffers reads that
 * value when a purchase is verified, to decide whether to send an extra pay-wall event. A lazily
 * built singleton holds this one piece of state. logCustomEvent forwards straight to bfgKontagent,
 * and logIAPButtonTapped sends a named event instead of a counter.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgPlacements;

import java.util.Hashtable;

public class bfgGameReporting
{
    /**
     * Button codes for logIAPButtonTapped, which maps 0, 1, 2 and 3 to the button names "buy",
     * "restore", "later" and "close".
     */
    public static final int BFG_PURCHASE_BUTTON_BUY = 0;
    public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
    public static final int BFG_PURCHASE_BUTTON_LATER = 2;
    public static final int BFG_PURCHASE_BUTTON_CLOSE = 3;

    /**
     * Values held by mPurchaseLocation; after construction only MAIN and PAYWALL are ever
     * assigned, and nothing sets it back to UNDEFINED.
     */
    public static final String BFG_PURCHASE_TYPE_UNDEFINED = "undefined";
    public static final String BFG_PURCHASE_TYPE_MAIN = "main";
    public static final String BFG_PURCHASE_TYPE_PAYWALL = "paywall";

    /**
     * Built by sharedInstance on first use; the private constructor makes that the only way to get
     * an instance.
     */
    private static bfgGameReporting z_sharedInstance = null;
    /**
     * Starts undefined and is set only by the two Shown purchase methods; the Closed methods leave
     * it alone, so it always reflects the most recent Shown call.
     */
    private String mPurchaseLocation = BFG_PURCHASE_TYPE_UNDEFINED;

    private bfgGameReporting()
    {
    }

    public static bfgGameReporting sharedInstance()
    {
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new bfgGameReporting();
        }
        return z_sharedInstance;
    }

    /**
     * bfgHasOffers reads this when a purchase is verified and sends its pay-wall purchase event
     * only while this holds BFG_PURCHASE_TYPE_PAYWALL.
     */
    public final String getPurchaseLocation()
    {
        return mPurchaseLocation;
    }

    public void logAchievementEarned(String achievementLabel)
    {
        // Most events follow the same pattern: append a label to one numeric slot and increment
        // the counter in the next slot, for example ACHIEVEMENT_EARNED_IDS and then
        // ACHIEVEMENT_EARNED_COUNT.
        bfgReporting.sharedInstance().logDataAppend(bfgReporting.BFG_LOG_DATA_ACHIEVEMENT_EARNED_IDS, achievementLabel);
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_ACHIEVEMENT_EARNED_COUNT);
        bfgPlacements.sharedInstance().logPlacement("achievement_earned");
    }

    /**
     * Passes every argument unchanged to bfgKontagent; unlike most methods here, no counter or
     * placement is recorded.
     */
    public void logCustomEvent(String custom_event_name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> customEventParams)
    {
        bfgKontagent.logCustomEvent(custom_event_name, value, level, details1, details2, details3, customEventParams);
    }

    public void logCustomPlacement(String name)
    {
        bfgPlacements.sharedInstance().logPlacement(name);
    }

    /**
     * Counter-only event: no label is appended, only the completed count is incremented before the
     * placement is logged.
     */
    public void logGameCompleted()
    {
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_GAME_COMPLETED);
        bfgPlacements.sharedInstance().logPlacement("game_completed");
    }

    /**
     * Logs only a placement; no bfgReporting slot is touched.
     */
    public void logGameHintRequested()
    {
        bfgPlacements.sharedInstance().logPlacement("game_hint");
    }

    public void logIAPButtonTapped(int buttonType)
    {
        String buttonName = "";

        // Values outside 0 to 3 match no case, so the event is still sent, with buttonName left at
        // its initial value.
        switch (buttonType)
        {
            case BFG_PURCHASE_BUTTON_BUY:
                buttonName = "buy";
                break;
            case BFG_PURCHASE_BUTTON_RESTORE:
                buttonName = "restore";
                break;
            case BFG_PURCHASE_BUTTON_LATER:
                buttonName = "later";
                break;
            case BFG_PURCHASE_BUTTON_CLOSE:
                buttonName = "close";
                break;
        }

        // A new table is built on each call and carries the single "button" parameter for the
        // "IAP_btn_tapped" event.
        Hashtable<String, String> eventParams = new Hashtable<String, String>();
        eventParams.put("button", buttonName);
        bfgReporting.sharedInstance().logEvent("IAP_btn_tapped", eventParams);
    }

    /**
     * Example: logLevelFinished("level_3") appends "level_3" to the finished ids and adds one to
     * the finished count, separately from the start tallies kept by logLevelStart.
     */
    public void logLevelFinished(String levelLabel)
    {
        bfgReporting.sharedInstance().logDataAppend(bfgReporting.BFG_LOG_DATA_LEVELS_FINISHED_IDS, levelLabel);
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_LEVELS_FINISHED_COUNT);
        bfgPlacements.sharedInstance().logPlacement("level_finished");
    }

    public void logLevelStart(String levelLabel)
    {
        bfgReporting.sharedInstance().logDataAppend(bfgReporting.BFG_LOG_DATA_LEVELS_START_IDS, levelLabel);
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_LEVELS_START_COUNT);
        bfgPlacements.sharedInstance().logPlacement("level_started");
    }

    public void logMainMenuShown()
    {
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_MAINMENU_SHOWN_COUNT);
        bfgPlacements.sharedInstance().logPlacement("mainmenu_shown");
    }

    /**
     * The three mini-game methods mirror the level ones, each using its own ids and count slots
     * and its own placement name.
     */
    public void logMiniGameFinished(String miniGameLabel)
    {
        bfgReporting.sharedInstance().logDataAppend(bfgReporting.BFG_LOG_DATA_MINIGAME_FINISHED_IDS, miniGameLabel);
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_MINIGAME_FINISHED_COUNT);
        bfgPlacements.sharedInstance().logPlacement("minigame_finished");
    }

    public void logMiniGameSkipped(String miniGameLabel)
    {
        bfgReporting.sharedInstance().logDataAppend(bfgReporting.BFG_LOG_DATA_MINIGAME_SKIPPED_IDS, miniGameLabel);
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_MINIGAME_SKIPPED_COUNT);
        bfgPlacements.sharedInstance().logPlacement("minigame_skipped");
    }

    public void logMiniGameStart(String miniGameLabel)
    {
        bfgReporting.sharedInstance().logDataAppend(bfgReporting.BFG_LOG_DATA_MINIGAMES_START_IDS, miniGameLabel);
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_MINIGAMES_START_COUNT);
        bfgPlacements.sharedInstance().logPlacement("minigame_started");
    }

    public void logOptionsShown()
    {
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_OPTIONS_SHOWN_COUNT);
        bfgPlacements.sharedInstance().logPlacement("options_shown");
    }

    /**
     * Closing logs only a placement; the location stays BFG_PURCHASE_TYPE_MAIN, so a later
     * verified purchase is still treated as coming from the main menu.
     */
    public void logPurchaseMainMenuClosed()
    {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_closed");
    }

    public void logPurchaseMainMenuShown()
    {
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_PURCHASE_MAIN_SHOWN_COUNT);
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_opened");
        mPurchaseLocation = BFG_PURCHASE_TYPE_MAIN;
    }

    /**
     * The location stays BFG_PURCHASE_TYPE_PAYWALL after closing, so a purchase verified later
     * still sends the pay-wall event.
     */
    public void logPurchasePayWallClosed()
    {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_closed");
    }

    public void logPurchasePayWallShown(String purchaseItem)
    {
        // The paywall item is both appended to PAYWALLS_SHOWN_IDS and passed to logData for
        // LAST_PAYWALL_SHOWN_ID.
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_PAYWALL_SHOWN_COUNT);
        bfgReporting.sharedInstance().logDataAppend(bfgReporting.BFG_LOG_DATA_PAYWALLS_SHOWN_IDS, purchaseItem);
        bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_LAST_PAYWALL_SHOWN_ID, purchaseItem);
        bfgPlacements.sharedInstance().logPlacement("end_paywall_opened");

        mPurchaseLocation = BFG_PURCHASE_TYPE_PAYWALL;
    }

    /**
     * Only a counter is incremented here; no placement is logged.
     */
    public void logRateMainMenuCanceled()
    {
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_RATE_MAINMENU_CANCEL_COUNT);
    }
}
