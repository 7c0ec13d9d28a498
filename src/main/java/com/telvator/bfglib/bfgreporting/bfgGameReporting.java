package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgPlacements;

import java.util.Hashtable;

/**
 * Singleton facade that maps game events onto bfgReporting data slots and bfgPlacements names. The
 * lazy getter is not synchronized.
 */
public class bfgGameReporting
{
    /**
     * These values are the inputs to logIAPButtonTapped. An unknown value is still logged, with an
     * empty button name.
     */
    public static final int BFG_PURCHASE_BUTTON_BUY = 0;
    public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
    public static final int BFG_PURCHASE_BUTTON_LATER = 2;
    public static final int BFG_PURCHASE_BUTTON_CLOSE = 3;

    public static final String BFG_PURCHASE_TYPE_UNDEFINED = "undefined";
    public static final String BFG_PURCHASE_TYPE_MAIN = "main";
    public static final String BFG_PURCHASE_TYPE_PAYWALL = "paywall";

    private static bfgGameReporting z_sharedInstance = null;
    /**
     * This is the most recent purchase screen shown. It starts as undefined and is changed only by
     * logPurchaseMainMenuShown and logPurchasePayWallShown; closing a screen does not reset it.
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

    public final String getPurchaseLocation()
    {
        return mPurchaseLocation;
    }

    public void logAchievementEarned(String achievementLabel)
    {
        // Most events follow the same pattern: append a label to one numeric slot and increment
        // the counter in the next slot, for example 56 and then 57.
        bfgReporting.sharedInstance().logDataAppend(56, achievementLabel);
        bfgReporting.sharedInstance().logDataIncrement(57);
        bfgPlacements.sharedInstance().logPlacement("achievement_earned");
    }

    public void logCustomEvent(String subtype1, Integer subtype2, Integer amount, String message, String category, String status, Hashtable<String, Object> optionParams)
    {
        bfgKontagent.logCustomEvent(subtype1, subtype2, amount, message, category, status, optionParams);
    }

    public void logCustomPlacement(String name)
    {
        bfgPlacements.sharedInstance().logPlacement(name);
    }

    public void logGameCompleted()
    {
        bfgReporting.sharedInstance().logDataIncrement(45);
        bfgPlacements.sharedInstance().logPlacement("game_completed");
    }

    public void logGameHintRequested()
    {
        bfgPlacements.sharedInstance().logPlacement("game_hint");
    }

    public void logIAPButtonTapped(int buttonType)
    {
        // This stays empty when buttonType matches none of the constants.
        String buttonName = "";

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

        Hashtable<String, String> eventParams = new Hashtable<String, String>();
        eventParams.put("button", buttonName);
        bfgReporting.sharedInstance().logEvent("IAP_btn_tapped", eventParams);
    }

    public void logLevelFinished(String levelLabel)
    {
        bfgReporting.sharedInstance().logDataAppend(48, levelLabel);
        bfgReporting.sharedInstance().logDataIncrement(49);
        bfgPlacements.sharedInstance().logPlacement("level_finished");
    }

    public void logLevelStart(String levelLabel)
    {
        bfgReporting.sharedInstance().logDataAppend(46, levelLabel);
        bfgReporting.sharedInstance().logDataIncrement(47);
        bfgPlacements.sharedInstance().logPlacement("level_started");
    }

    public void logMainMenuShown()
    {
        bfgReporting.sharedInstance().logDataIncrement(37);
        bfgPlacements.sharedInstance().logPlacement("mainmenu_shown");
    }

    public void logMiniGameFinished(String miniGameLabel)
    {
        bfgReporting.sharedInstance().logDataAppend(52, miniGameLabel);
        bfgReporting.sharedInstance().logDataIncrement(53);
        bfgPlacements.sharedInstance().logPlacement("minigame_finished");
    }

    public void logMiniGameSkipped(String miniGameLabel)
    {
        bfgReporting.sharedInstance().logDataAppend(54, miniGameLabel);
        bfgReporting.sharedInstance().logDataIncrement(55);
        bfgPlacements.sharedInstance().logPlacement("minigame_skipped");
    }

    public void logMiniGameStart(String miniGameLabel)
    {
        bfgReporting.sharedInstance().logDataAppend(50, miniGameLabel);
        bfgReporting.sharedInstance().logDataIncrement(51);
        bfgPlacements.sharedInstance().logPlacement("minigame_started");
    }

    public void logOptionsShown()
    {
        bfgReporting.sharedInstance().logDataIncrement(39);
        bfgPlacements.sharedInstance().logPlacement("options_shown");
    }

    public void logPurchaseMainMenuClosed()
    {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_closed");
    }

    public void logPurchaseMainMenuShown()
    {
        bfgReporting.sharedInstance().logDataIncrement(41);
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_opened");
        mPurchaseLocation = BFG_PURCHASE_TYPE_MAIN;
    }

    public void logPurchasePayWallClosed()
    {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_closed");
    }

    public void logPurchasePayWallShown(String purchaseItem)
    {
        // The paywall item is both appended to slot 42 and passed to logData for slot 44.
        bfgReporting.sharedInstance().logDataIncrement(43);
        bfgReporting.sharedInstance().logDataAppend(42, purchaseItem);
        bfgReporting.sharedInstance().logData(44, purchaseItem);
        bfgPlacements.sharedInstance().logPlacement("end_paywall_opened");

        // bfgHasOffers.trackSimplePurchase reads this value to decide whether to send the extra
        // paywall purchase event.
        mPurchaseLocation = BFG_PURCHASE_TYPE_PAYWALL;
    }

    public void logRateMainMenuCanceled()
    {
        bfgReporting.sharedInstance().logDataIncrement(38);
    }
}
