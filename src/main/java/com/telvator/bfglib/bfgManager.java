package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.telvator.bfglib.bfgads.bfgAdsController;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Static facade over one shared instance. In this file z_sharedInstance is only ever created as
 * bfgManagerInternal, which is what the static methods cast it to. Every static call is a silent
 * no-op before initializeWithActivity.
 */
public abstract class bfgManager implements bfgURLConnectionListener {
    //
    // Activity lifecycle states.
    //
    public static final int BFG_ACTIVITY_STATE_START = 0;
    /**
     * Lifecycle codes 0 to 4, in the order the states are listed.
     */
    public static final int BFG_ACTIVITY_STATE_CREATE = 1;
    public static final int BFG_ACTIVITY_STATE_RESUME = 2;
    public static final int BFG_ACTIVITY_STATE_PAUSE = 3;
    public static final int BFG_ACTIVITY_STATE_STOP = 4;

    //
    // Shared instance and contexts.
    //
    protected static bfgManager z_sharedInstance = null;
    private static Context z_testContext = null;
    protected static Context _working_context = null;

    //
    // Root controller.
    //
    protected Activity rootController;

    /**
     * The notification that is posted when the game returns from executing the Main Menu action.
     */
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";

    /**
     * The notification that is posted when the game returns from executing the more games action.
     */
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
    public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";

    //
    // Posted when the user returns to the application from the hosted webpage.
    //
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";

    //
    // Notifications for coming back to the application.
    //
    public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
    /**
     * The COLDSTART and WARMSTART constant names differ from their string values. Observers match
     * on the values.
     */
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";

    //
    // Storage for the new activity table.
    //
    protected Hashtable<Object, Integer> mNewActivityTable;

    /**
     * Return whether the activities are in the resumed state.
     */
    public static Boolean activitiesStateResumed() {
        // Defaults to false when no shared instance exists.
        Boolean activitiesStateResumed = false;
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if (shared_instance != null)
            activitiesStateResumed = shared_instance.mActivityStateResumed;

        return activitiesStateResumed;
    }

    /**
     * The developer should call [activity created] immediately after creating each of their activities (the first point it is valid to do so).
     */
    public static void activityCreated(Activity newActivity) {
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if (shared_instance != null) {
            shared_instance._activityCreated(newActivity);
        }
    }

    /**
     * The developer should call [activity finished] immediately before calling finish on each of their activities.
     */
    public static void activityFinished(Activity finishedActivity) {
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if (shared_instance != null) {
            shared_instance._activityFinished(finishedActivity);
        }
    }

    /**
     * This version of activityFinished is for use when the activity has been killed already when the listener is called
     */
    public static void activityFinished(String className) {
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if (shared_instance != null) {
            shared_instance._activityFinished(className);
        }
    }

    /**
     * Records that the activity with the given class name has started.
     */
    public static void activityStarted(String className) {
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if (shared_instance != null) {
            shared_instance._activityStarted(className);
        }
    }

    /**
     * Finishes all tracked activities and clears the activity table.
     */
    public static void closeAllActivities() {
        bfgManager shared_instance = z_sharedInstance;
        // Iterates a clone, so the loop is unaffected if the table changes while activities
        // finish.
        Hashtable<Object, Integer> activityTable = ((shared_instance != null) && (shared_instance.mNewActivityTable != null))
                ? (Hashtable<Object, Integer>) shared_instance.mNewActivityTable.clone() : null;
        if ((shared_instance != null) && (activityTable != null)) {
            Set<Object> activities = activityTable.keySet();
            for (Object activity : activities) {
                // Only Activity keys are finished. Other keys are simply dropped by the clear
                // below.
                if (activity instanceof Activity) {
                    ((Activity) activity).finish();
                }
            }
            // Clears the live table, so entries added during the loop are removed too.
            shared_instance.mNewActivityTable.clear();
        }
    }

    /**
     * Destroy the shared manager if necessary
     */
    public static void destroy() {
        if (z_sharedInstance != null) {
            bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
            shared_instance.cleanup();
            z_sharedInstance = null;
        }
    }

    /**
     * A context set through setBaseContext takes precedence over the root activity. It stays in
     * force until it is set back to null.
     */
    public static Context getBaseContext() {
        if (z_testContext != null) {
            return z_testContext;
        } else {
            return bfgManagerInternal.getParentViewController();
        }
    }

    /**
     * Return the root controller activity
     */
    public static Activity getParentViewController() {
        Activity parentViewController = null;

        bfgManager shared_instance = z_sharedInstance;
        if (shared_instance != null)
            parentViewController = shared_instance.rootController;

        return parentViewController;
    }

    /**
     * Prefers the base context and falls back to the stored working context. Returns null when
     * neither exists.
     */
    static Context getWorkingContext() {
        Context working_context = getBaseContext();

        if (null == working_context) {
            working_context = _working_context;
        }

        return working_context;
    }

    /**
     * Initialize the manager with a particular root controller
     */
    public static void initializeWithActivity(Activity activity, Bundle bundle) {
        // Cleared so getWorkingContext falls back to the root activity rather than an earlier
        // context.
        _working_context = null;  // Clear the old context value.
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgManagerInternal();
            // The root controller is assigned before setup, so setup can see it.
            z_sharedInstance.rootController = activity;
            ((bfgManagerInternal) z_sharedInstance).setup(bundle);
        } else {
            // Later calls only swap the root activity. The bundle is ignored.
            z_sharedInstance.rootController = activity;
        }
    }

    public static boolean isInitialized() {
        // Reports false when no shared instance exists.
        return z_sharedInstance == null ? false : ((bfgManagerInternal) z_sharedInstance).initialized;
    }

    public static void pause( Activity activity )
    {
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if( shared_instance != null )
        {
            shared_instance._pause(activity);
        }
    }
    
    /**
     * Post a runnable to the message loop
     */
    public static void post(Runnable runnable) {
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if (shared_instance != null) {
            shared_instance._post(runnable);
        }
    }

    /**
     * Post a delayed runnable to the message loop
     */
    public static void postDelayed(Runnable runnable, int delay) {
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if (shared_instance != null) {
            shared_instance._postDelayed(runnable, delay);
        }
    }
    
    /**
     * Post a runnable to the message loop
     */
    public static void postRunnable(Runnable runnable) {
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if (shared_instance != null) {
            shared_instance._postRunnable(runnable);
        }
    }

    public static void resume( Activity activity )
    {
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if( shared_instance != null )
        {
            shared_instance._resume(activity);
        }
    }

    public static void setBaseContext(Context newContext) {
        z_testContext = newContext;
    }

    /**
     * Ignored while a base context is available. For example, the context passed to the
     * notification manager is not stored when an activity is already registered.
     */
    static void setWorkingContext(Context working_context) {
        if (null == getBaseContext()) {
            //
            // Store only if no base context is available.
            //
            _working_context = working_context;
        }
    }

    /**
     * Access the shared instance.
     */
    public static bfgManager sharedInstance() {
        return z_sharedInstance;
    }

    //
    // Launches an Intent carrying the given data Uri.
    // If no Activity is found that can service the Intent, an ActivityNotFoundException
    // is thrown.
    //
    public static void startActivityWithDataUri(Uri uri)  throws ActivityNotFoundException {
        // With no shared instance nothing runs and no ActivityNotFoundException is thrown.
        if (null != z_sharedInstance) {
            ((bfgManagerInternal) z_sharedInstance)._startActivityWithDataUri(uri);
        }
    }

    /**
     * Lazily start all ads
     */
    public static boolean startAds(int ad_orientation) {
        // Returns true only when this call created the controller. It returns false when ads are
        // already running or there is no instance.
        boolean startedAds = false;

        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if (shared_instance != null) {
            if (shared_instance.adController == null) {
                startedAds = true;

                shared_instance.adController = new bfgAdsController();
                shared_instance.adController.initWithActivity(shared_instance.rootController, bfgUtils.getDeviceOrientation(), ad_orientation);
                shared_instance.adController.start();
            }
        }

        return startedAds;
    }

    public static void stop(Activity activity) {
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if (shared_instance != null) {
            shared_instance._stop(activity);
        }
    }

    /**
     * Stop all ads
     */
    public static void stopAds() {
        bfgManagerInternal shared_instance = (bfgManagerInternal) z_sharedInstance;
        if ((shared_instance != null) && (shared_instance.adController != null)) {
            // Nulled after destroy, so the next startAds builds a fresh controller.
            shared_instance.adController.destroy();
            shared_instance.adController = null;
        }
    }

    //
    // Public static utility function, called by developers to convert MARKET deep links into native (non-proprietary) retail links.
    //
    public static String transformDeepLinkToRetailLink(Uri deep_link_uri) {
        String use_uri_string = null;

        // The encoded query is appended unchanged, so percent-escapes survive the mapping.
        String deep_link_uri_param_string = deep_link_uri.getEncodedQuery();

        String scheme_string = deep_link_uri.getScheme();

        // The scheme comparison is case-sensitive. Schemes other than "market" and "amzn" fall
        // through to the unmodified branch.
        if (scheme_string.equals("market")) {
            //
            // Android Market scheme.
            // Two possibilities: market://search?q=pname:com.big-fish.Literati or
            // market://details?id=com.big-fish.Literati.
            //
            String host_string = deep_link_uri.getHost();

            // This is a substring test on the host, so any host containing "details" takes this
            // branch.
            if (host_string.contains("details")) {
                //
                // No search yet: Map to the non-proprietary market link format by replacing the
                // market://details?id=com.big-fish.Literati format with
                // http://play.google.com/store/apps/details?id=com.big-fish.Literati.
                //
                use_uri_string = "http://play.google.com/store/apps/details?" + deep_link_uri_param_string;

            } else {
                String path_string = deep_link_uri.getPath();

                if (path_string.contains("collection")) {
                    //
                    // Use the last path segment as the collection name.
                    //
                    List<String> path_segments_string_array = deep_link_uri.getPathSegments();
                    int last_array_index = path_segments_string_array.size() - 1;
                    String feature_segment_with_locale_suffix = path_segments_string_array.get(last_array_index);

                    use_uri_string = "http://play.google.com/store/apps/collection/" + feature_segment_with_locale_suffix;

                } else {
                    //
                    // Map to a search string.
                    // Search format example: http://play.google.com/store/search?q=pname:com.big-fish.Literati.
                    //
                    use_uri_string = "http://play.google.com/store/search?" + deep_link_uri_param_string;
                }
            }
        } else if (scheme_string.equals("amzn")) {
            //
            // Amazon Android Market format example: amzn://apps/android?asin=B00197CW9Q.
            // Map to a non-proprietary link: http://www.amazon.com/gp/mas/dl/android?asin=B00197CW9Q
            //
            use_uri_string = "http://www.amazon.com/gp/mas/dl/android?" + deep_link_uri_param_string;

        } else {
            //
            // This is not a recognized deep link, so just use it unmodified.
            //
            use_uri_string = deep_link_uri.toString();
        }

        return use_uri_string;
    }

    /**
     * Enable or disable BFG branding
     */
    public static void useBFGBranding(boolean useBranding) {
        // Ignored when there is no instance. The choice is not remembered for a later
        // initialization.
        if (z_sharedInstance != null) {
            ((bfgManagerInternal) z_sharedInstance).displayBranding = useBranding;
        }
    }

    /**
     * Check whether BFG branding is in use
     */
    public static boolean usingBFGBranding() {
        // Branding counts as in use only when it is enabled and firsttime is also set.
        if (z_sharedInstance != null)
            return (((bfgManagerInternal) z_sharedInstance).displayBranding && ((bfgManagerInternal) z_sharedInstance).firsttime);
        else
            return false;
    }

    /**
     * Check if we have internet access
     */
    public abstract boolean checkForInternetConnection(boolean isPurchase);

    public abstract long currentPlaytime();

    public abstract Activity getTopMostViewController();

    public abstract boolean isFirstTime();

    //
    // Abstract interface method.
    //
    // Used to determine if the environment is running in a desktop window.
    //
    public abstract boolean isWindowed();

    public abstract boolean navigateToURL(String url);

    /**
     * Overridable pause method for the ad controller
     */
    public abstract void pauseAds(Class<?> adViewClass);

    /**
     * Overridable resume method for the ad controller
     */
    public abstract void resumeAds(Class<?> adViewClass);

    public abstract void sendMoreGamesClosedMessage();

    public abstract void setParentViewController(Activity parentController);

    //
    // Interface with the Session Analytics Module.
    //
    public abstract void setSessionEndEvent(String session_end_reason);

    //
    // Abstract interface method.
    //
    // Used to set whether the environment is running in a desktop window.
    //
    public abstract void setWindowed(boolean windowed);

    //
    // Shows other apps to the user.
    //
    public abstract void showMoreGames();

    public abstract void showPrivacy();

    public abstract void showSupport();

    public abstract void showTerms();

    public abstract void showView(Class<?> viewClass);

    public abstract void showWebBrowser(String url);

    public abstract boolean startBranding();

    /**
     * Stops branding
     */
    public abstract void stopBranding();

    public abstract long userID();
}
