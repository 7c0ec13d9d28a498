/*
 * Implements the library's manager singleton. It records each activity's lifecycle state in
 * mNewActivityTable and turns the first resume and the last non-rotation stop into app resume and
 * pause notifications. Session reporting, the promo dashboard and purchase handling are tied to
 * those notifications. setup must run first: it registers notification observers by method name
 * and initializes the settings, purchase, reporting and ad modules, and cleanup tears them down
 * again. A resume starts a session, refreshes the device id (whose update requests startup
 * settings, with the JSON reply copied into bfgSettings) and then either shows the dashboard or
 * posts a continue notification, while purchase_state holds back pause and resume during a store
 * purchase.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telvator.bfglib.bfgads.bfgAdManager;
import com.telvator.bfglib.bfgads.bfgAdsController;
import com.telvator.bfglib.bfgpurchase.bfgAmazonVerification;
import com.telvator.bfglib.bfgpurchase.bfgGoogleVerification;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgHistoryReporting;
import com.telvator.bfglib.bfgreporting.bfgKochava;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgCacheWebViewClient;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements bfgURLConnectionListener so the startup-settings request started in
 * requestStartupSettings reports its body and its completion back to this instance.
 */
public class bfgManagerInternal extends bfgManager implements bfgURLConnectionListener
{
	public static final String	BFGMANAGER_MOREGAMES_MESSAGE 									= "download_bfg_app_strategy_guide_message";
	public static final String BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE 							= "download";
	public static final String BFGMANAGER_MOREGAMES_CANCEL_MESSAGE								= "cancel";
	private static final boolean SHOW_ACTIVITY_TRACKING = false;
    private static final int BFGPROMODASHBOARD_TIMEOUT = 3600; /* cap dashboard jumps to 1 hour, this can be overidden by the last bfgSettings['dashboard_timeout']*/
	
	private static final String TAG = "bfgManager";

	/**
	 * Purchase phases: NONE normally, IN_PROGRESS after a purchase-started notification, COMPLETED
	 * after any purchase-ending notification; COMPLETED turns the next resume attempt into a reset
	 * instead of a new session.
	 */
	public static final int BFG_IAP_STATE_NONE 				= 0;
	public static final int BFG_IAP_STATE_IN_PROGRESS 		= 1;
	public static final int BFG_IAP_STATE_COMPLETED 		= 2;

	
	/**
	 * Values returned by currentUIType; DASHWIN and DASHFULL both mean the dashboard activity is
	 * resumed, and the windowed flag picks between them.
	 */
	public static final int BFGDASH_UI_TYPE_NONE		= 0;
	public static final int BFGDASH_UI_TYPE_DASHFULL	= 1;
	public static final int BFGDASH_UI_TYPE_DASHWIN	= 2;

	/**
	 * Short codes produced by currentUITypeAsString, which navigateToURL passes to link keyword
	 * replacement as the dashboard type.
	 */
	public static final String BFGDASH_UI_TYPE_NONE_STRING		= "no";
	public static final String BFGDASH_UI_TYPE_DASHFULL_STRING	= "fs";
	public static final String BFGDASH_UI_TYPE_DASHWIN_STRING	= "pm";
	public static final String BFGDASH_UI_TYPE_ADS_STRING		= "ad";
	
	public static final String DEBUG = "debug";
	
	/**
	 * Opened in _resume and closed in _pause and cleanup, so it is null while no activity is
	 * resumed, and checkDownloads then does nothing.
	 */
	private bfgDownloadDb 				m_downloadDb 			= null;
	/**
	 * Registered in _resume for the download service's NOTIFY broadcast and unregistered in _pause
	 * and cleanup.
	 */
	private DownloadReceiver 			m_downloadReceiver 		= null;
	/**
	 * Registered only when a resume happens behind the lock screen; dropped by a later unlocked
	 * resume, by _pause or by cleanup.
	 */
	private bfgUserPresentReceiver 		m_bfgUserPresentReceiver = null;
	
	private Hashtable<String,Object>	serverSettings 	= null;

    private bfgBrandingViewController brandingController 		= null;
    protected bfgAdsController adController 						= null;

    /**
     * Reported as the session-ended type in sessionEnd; set to FAS by sessionStart and by a failed
     * navigateToURL, and to gamefinder when the games app or its download prompt is shown.
     */
    private String sessionEndEvent		= null;
	private String sessionStartType		= null;
	/**
	 * Number of sessionStart calls since setup; zero marks the next start as a launch rather than
	 * a resume.
	 */
	private int sessionCount = 0;

	private int purchase_state = BFG_IAP_STATE_NONE;
	
	/**
	 * Epoch seconds of the last app pause, not of the last dashboard display; 0 means no pause
	 * yet, which lets the first dashboard show without waiting.
	 */
	private long lasttimeshown = 0;
	
	/**
	 * Created in setup on the calling thread's looper and cleared in cleanup; _post and
	 * _postDelayed need it non-null.
	 */
	private Handler eventHandler = null;
	
	/**
	 * Static hidden WebView that preloads the dashboard page; it is destroyed and cleared when the
	 * app resigns.
	 */
	private static WebView gdnLoader = null;
		
	/**
	 * Holds the last body delivered to connection(bc, byte[]) until connectionDidFinishLoading
	 * decodes and clears it.
	 */
	private byte[] responseData = null;
	
    private bfgURLConnection urlConnection;
	
	/**
	 * Set true once the purchase backend is initialized in setup and false again in cleanup.
	 */
	boolean initialized;
	/**
	 * True between the app-resumed and app-resigned notifications; _resume and _stop read it to
	 * decide whether a resume or resign attempt is needed.
	 */
	boolean mActivityStateResumed;
	/**
	 * True until the first sendContinueMessage after setup, so the continue notification is chosen
	 * once per launch.
	 */
	boolean firsttime;
	/**
	 * When true, an active dashboard is reported as windowed (DASHWIN) instead of full screen.
	 */
	private boolean windowed;


    protected boolean displayBranding;

    /**
     * Writes the no-connection title and message to the debug log as a single "title: message"
     * line instead of showing a dialog; the message depends on whether a purchase was being
     * attempted and on the store name.
     */
    private void LogNoInternetConnection(boolean isPurchase)
	{
    	String titleText = bfgUtils.getStringFromRes("no_connection_title");
    	String alertText;
    	
    	if (isPurchase)
    	{
    		if (bfgPurchase.sharedInstance().getAppstoreName() == "Amazon")
        	{
        		alertText = bfgUtils.getStringFromRes("no_connection_store_amazon");
        	}
        	else
        	{
        		alertText = bfgUtils.getStringFromRes("no_connection_store_google");
        	}
    	}
    	else
    	{
    		alertText = bfgUtils.getStringFromRes("no_connection");
    	}
		
		StringBuilder str = new StringBuilder();
		str.append(titleText);
		str.append(": ");
		str.append(alertText);
		
		Log.d(TAG, str.toString());
	}	

    /**
     * Picks the same text as LogNoInternetConnection but shows it as a non-cancelable dialog on
     * the topmost tracked activity; nothing is shown when no activity is tracked.
     */
    private void showAlert(boolean isPurchase)
	{
		String titleText 	= bfgUtils.getStringFromRes("no_connection_title");
		String buttonText   = bfgUtils.getStringFromRes("ok");
		String alertText;
		
		Activity controller = getTopMostViewController();
		if (controller != null)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(controller);
	    	if (isPurchase)
	    	{
	    		if (bfgPurchase.sharedInstance().getAppstoreName() == "Amazon")
	    		{
	    			alertText = bfgUtils.getStringFromRes("no_connection_store_amazon");
	        	}
	        	else
	        	{
	        		alertText = bfgUtils.getStringFromRes("no_connection_store_google");
	        	}
	    	}
	    	else
	    	{
	    		alertText = bfgUtils.getStringFromRes("no_connection");
	    	}
			
			alertDialogBuilder.setCancelable(false);			
			alertDialogBuilder.setTitle(titleText);
			alertDialogBuilder.setMessage(alertText);
			
			alertDialogBuilder.setPositiveButton(buttonText, new AlertDialog.OnClickListener() 
		    {
				public void onClick(DialogInterface dialog, int which) 
		    	{
					dialog.dismiss();
					return;
				}
		    });
			
			AlertDialog alert = alertDialogBuilder.create();
			alert.setOwnerActivity(controller);
			alert.show();
		}
	}		
		
	/**
	 * Activity states tracked in mNewActivityTable: 0 started, 1 created,
	 * 2 resumed, 3 paused, 4 stopped.
	 * @return return true if no activity tracked by mNewActivityTable is in a
	 * 		   state other than stopped
	 */
	private boolean allActivitiesStopped( )
	{
		// An empty table also counts as all stopped, because every contains check then fails.
		return !mNewActivityTable.contains(BFG_ACTIVITY_STATE_START) && 
			   !mNewActivityTable.contains(BFG_ACTIVITY_STATE_CREATE) &&
			   !mNewActivityTable.contains(BFG_ACTIVITY_STATE_RESUME) &&
			   !mNewActivityTable.contains(BFG_ACTIVITY_STATE_PAUSE);
	}
    
    /**
     * Static, so it keeps no reference to a manager; each broadcast fetches the current singleton
     * and rescans the download database.
     */
    private static class DownloadReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, android.content.Intent intent)
		{
            String action = intent.getAction();

	        // The null check covers broadcasts delivered without an action.
	        if ((action != null) && action.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY"))
			{
				@SuppressWarnings("deprecation")
				bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();

	            manager.checkDownloads();
	        }
		}
    }
	
	/**
	 * Scans every recorded download: status -1 entries are left alone, an entry for the game
	 * component notifies bfgDownload, and any status other than 0 removes the entry so later scans
	 * skip it. Example: a game download at status 0 notifies and stays; at status 1 it notifies
	 * once more and is removed.
	 */
	private void checkDownloads()
	{
		if (m_downloadDb != null)
		{
			ArrayList<String> downloads = m_downloadDb.getDownloads();
			
			for (int i = 0, s = downloads.size(); i < s; i++)
			{
				String filename = downloads.get(i);
				int status = m_downloadDb.getDownloadStatus(filename);
				
				if (status != -1)
				{
					String component = m_downloadDb.getDownloadComponent(filename);
					
					if (component.equals("game"))
					{
						bfgDownload.downloadStatusChanged();
					}
					if (status != 0)
					{
						m_downloadDb.removeDownload(filename);
					}					
				}
			}
		}
	}
	
	/**
	 * Sets up the bfgReporting, bfgPurchase, and bfgAdManager objects, along with 
	 * other properties of the manager.
	 * 
	 * @param savedInstanceState a reference to a Bundle object - may be null 
	 */
	protected void setup(Bundle savedInstanceState)
	{
		// The notification center must exist before the observers below are added; the method
		// names passed as strings must match this class's notification_* methods, so renaming one
		// needs a matching change here.
		NSNotificationCenter.initialize();
		
		eventHandler = new Handler();

		mActivityStateResumed 	= false;
		
		// Keys are either class-name strings for activities launched through showView and not yet
		// created, or Activity instances once they report lifecycle events; values are the
		// BFG_ACTIVITY_STATE_* constants.
		mNewActivityTable = new Hashtable<Object,Integer>();
		
		// Resets per-launch state so the first dashboard decision posts the continue notification
		// and the first session is reported as a launch.
		firsttime = true;
	    sessionCount = 0;
		
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);

		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
		// Verification start and every success, failure, restore or revoke outcome all route to
		// notification_purchase_ended.
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_VERIFICATION_STARTED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_REVOKED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);

		bfgUtils.initialize();
		bfgSettings.initialize();

		// Settings are initialized and their defaults loaded before app_store is read to choose
		// the purchase backend.
		bfgSettings.loadDefaultFile("bfg_default_settings");

		bfgTimeManager.initialize();


		String appStore = bfgSettings.getString("app_store", "google");

		bfgSettings.getBoolean("purchaseDebugMode", false);

		bfgPurchaseInternal.initialize(appStore);

		initialized = true;

	    bfgLocalNotificationManager.initializeWithContext(getWorkingContext());

		bfgRating.initialize();

    	bfgReporting.initialize();
        bfgNotificationUI.initialize();
    	bfgAdManager.initialize();        

		bfgKontagent.initialize();
		bfgHasOffers.initialize();
		bfgPlacementsInternal.initialize();
		bfgKochava.initialize();
		bfgHistoryReporting.initialize();
		
		purchase_state = BFG_IAP_STATE_NONE;
		
	}
	
	/**
	 * Cleanup triggers the destructor of each of the internal modules that
	 * are automatically loaded during initialization
	 */
	protected void cleanup()
	{
		// The stop notification goes out first, while the modules and the notification center
		// still exist to deliver it.
		NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_app_stop", null));
				
		// Pending posts and delayed runnables are dropped so none run against modules destroyed
		// below.
		if (eventHandler != null)
		{
		    eventHandler.removeCallbacksAndMessages(null);
		    eventHandler = null;
		}

		bfgWebBrowser.destroyBrowser();
		bfgAdManager.destroy();

		((bfgPurchaseInternal)bfgPurchase.sharedInstance()).destroy();
		
		bfgUDIDManager.destroy();

		bfgNotificationUI.destroy();
		bfgReporting.destroy();

		bfgSettings.destroy();

		bfgKontagent.destroy();
		
		bfgHasOffers.destroy();

		bfgRating.destroy();

		bfgKochava.destroy();

		bfgStrings.destroy();
		
		bfgUtils.destroy();
		
		bfgHistoryReporting.destroy();
		
		// The notification center is destroyed only after every module destroy call above.
		NSNotificationCenter.destroy();

		// Receiver and database are released here as well as in _pause, since cleanup may run with
		// them still held; an unregister failure is swallowed.
		if (m_downloadReceiver != null)
		{
			try { getParentViewController().unregisterReceiver(m_downloadReceiver); } catch (Exception e) {}
			m_downloadReceiver = null;
		}

		if (m_downloadDb != null)
		{
			m_downloadDb.close();
			m_downloadDb = null;
		}
		
		initialized = false;
		
		if (mNewActivityTable != null)
		{
			mNewActivityTable.clear();
		}

		// Clearing the shared reference also makes a late connectionDidFinishLoading discard its
		// response.
		z_sharedInstance = null;
	}
	
    public bfgDownloadDb getDownloadDb()
	{
		return (m_downloadDb);
	}
	
	/**
	 * Dispatches the pause notification unless a purchase is in progress. Example: IN_PROGRESS
	 * sends nothing and keeps the state; COMPLETED or NONE sets NONE and dispatches the pause.
	 */
	public void attemptToResignApplication()
	{
		if ((purchase_state != BFG_IAP_STATE_IN_PROGRESS) && ((purchase_state == BFG_IAP_STATE_COMPLETED) || (purchase_state == BFG_IAP_STATE_NONE)))
		{
			purchase_state = BFG_IAP_STATE_NONE;

			NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_app_pause", null));
		}
	}
	
	/**
	 * Resume without an activity; the session that follows then has no intent to check for a deep
	 * link.
	 */
	public void attemptToResumeApplication()
	{
		attemptToResumeApplication(null);
	}
	
	/**
	 * Only NONE dispatches the resume notification; COMPLETED is consumed and reset to NONE
	 * without a resume, and IN_PROGRESS does nothing, so a purchase in flight or just finished
	 * never starts a session here.
	 */
	public void attemptToResumeApplication(Activity controller)
	{
		if ((purchase_state != BFG_IAP_STATE_IN_PROGRESS) && (purchase_state != BFG_IAP_STATE_COMPLETED))
		{
			NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_app_resume", controller));
		}
		else if (purchase_state == BFG_IAP_STATE_COMPLETED)
		{
			purchase_state = BFG_IAP_STATE_NONE;
		}
	}
	
	/**
	 * Seconds; the dashboard_timeout setting overrides the 3600 default.
	 */
	private int getDashTimeout()
	{
	    return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT);
	}

	/**
	 * Tells the manager that it is now safe to display the Dashboard. This happens
	 * if we are not currently showing another UI such as an ad and there is a Dashboard
	 * UI available for showing.
	 */
	private void showDashboard()
	{

		// Does nothing while the dashboard is already resumed; inside this branch every path ends
		// either in showing the dashboard or in sendContinueMessage.
		if (currentUIType() != BFGDASH_UI_TYPE_DASHWIN && currentUIType() != BFGDASH_UI_TYPE_DASHFULL)
		{
			//default to old setting to not show the gdn for new apps
	        if (bfgSettings.getInteger("dashboard_active", 0) != 0)
	        {
	        	// Counts down one per resume: with a value of 2, the first two resumes lower it to
	        	// 1 and then 0 and continue, and the third reaches the timing check.
	        	if ((bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0))
	            {
					//we need to run launches before showing the dash
	                bfgSettings.set("dashboard_show_after_this_many_runs", (bfgSettings.getInteger("dashboard_show_after_this_many_runs",0)-1));
					sendContinueMessage();                  
	            }
	            else
	            {
			        Boolean enoughTimeSinceLastShow = false;
					Date date = new Date();
					long currentTime = date.getTime();                
			        // lasttimeshown is in seconds, so the current time is divided by 1000 first.
			        // Example: paused at 10,000 s and resumed at 12,000 s gives 2,000 s, under the
			        // 3,600 s default, so the app continues without a dashboard.
			        if ((lasttimeshown == 0) || (((currentTime/1000) - lasttimeshown) > getDashTimeout()))
			        {
			            //if 0 then we haven't shown a dash yet
			            //if we have had enough time since the last dash let's go ahead and show the dash
			            enoughTimeSinceLastShow = true;
			        }
			        if (enoughTimeSinceLastShow == true)
			        {
			            // Connectivity is checked only once a dashboard is due; being offline is
			            // recorded with reporting and the app is told to continue.
			            int rstatus = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
			            if (rstatus == bfgReachability.bfgNetworkNotReachable)
			            {//we aren't connected
			                //track that we don't have internet to try to show the dash
			                bfgReporting.sharedInstance().recordGDNNoInternet();
			                sendContinueMessage();
			            }
			            else
			            {//we are connected and have enough time between shows lets pop that dash                    
			                showView(com.telvator.bfglib.bfgwebview.bfgWebGDNViewController.class);
			            }
			        }
			        else
			        {
			    		sendContinueMessage();
			        }
	            }
	        }
	        else
	        {            
	    		sendContinueMessage();
	        }
		}
	}
	
	/**
	 * sends continue notification if this is the first dash of the app launch otherwise it sends app resumed notification
	 */
	public void sendContinueMessage()
	{
		NSNotification n;
		// firsttime flips here, so only the first call after setup posts CONTINUE and every later
		// call posts APPLICATION_RESUMED.
		if (firsttime == true)
		{
			n = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
			firsttime = false;
		}
		else
		{
			n = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
		}
		NSNotificationCenter.defaultCenter().postNotification(n,0);

		if (!bfgUtils.bfgUDID().equals("0000000000000000000000000000000000000000"))
		{
			preLoadGDN();
		}		
	}

	/**
	 * sends main menu notification
	 */
	public void sendMainMenuMessage()
	{
		NSNotification n = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
		NSNotificationCenter.defaultCenter().postNotification(n,0);
	}
	
	/**
	 * Posts the more games closed notification and logs the placement
	 */
	public void sendMoreGamesClosedMessage()
	{		
		NSNotification n = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED", null);
		NSNotificationCenter.defaultCenter().postNotification(n,0);
		bfgPlacements.sharedInstance().logPlacement("moregames_closed");
	}
	
	/**
	 * Releases what _resume acquired (download receiver, download database and any lock-screen
	 * receiver) and stops the reporting sessions; the activity is marked paused only if already
	 * tracked, so an untracked one is not added.
	 */
	void _pause(Activity controller)
	{	
		if (m_downloadReceiver != null)
		{
			try { getParentViewController().unregisterReceiver(m_downloadReceiver); } catch (Exception e) {}
			m_downloadReceiver = null;
		}
		if (m_downloadDb != null)
		{
			m_downloadDb.close();
			m_downloadDb = null;
		}
		
		if (m_bfgUserPresentReceiver != null)
		{
			try { getParentViewController().unregisterReceiver(m_bfgUserPresentReceiver); } catch (Exception e) {}
			m_bfgUserPresentReceiver = null;	
		}

		bfgKontagent.sharedInstance().stopSessions();

		if (mNewActivityTable.containsKey(controller))
		{
			mNewActivityTable.put(controller, BFG_ACTIVITY_STATE_PAUSE);
		}	
	}
	
	/**
	 * Acquires the download receiver and database, reports pending downloads and marks the
	 * activity resumed; when the app as a whole is not yet resumed, a locked screen registers for
	 * the user-present broadcast instead, while an unlocked screen attempts the app resume now.
	 */
	void _resume(Activity controller)
	{
		// Register a receiver for download messages
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.telvator.bfglib.bfgDownloadService.NOTIFY");
		m_downloadReceiver = new DownloadReceiver();
		getParentViewController().registerReceiver(m_downloadReceiver, intentFilter);
		
		m_downloadDb = new bfgDownloadDb(getParentViewController());
		m_downloadDb.open();
		
		checkDownloads();

		mNewActivityTable.put(controller, BFG_ACTIVITY_STATE_RESUME);

		if (mActivityStateResumed == false)
		{			
			// inKeyguardRestrictedInputMode is true while the lock screen is shown, so the resume
			// is not attempted then.
			KeyguardManager myKM = (KeyguardManager)getBaseContext().getSystemService(Context.KEYGUARD_SERVICE);
			if(myKM.inKeyguardRestrictedInputMode()) 
			{
				//it is locked
				if (m_bfgUserPresentReceiver == null)
				{	
					m_bfgUserPresentReceiver = new bfgUserPresentReceiver();
					IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
					getParentViewController().registerReceiver(m_bfgUserPresentReceiver, filter);    
				}
			}	
			else
			{
				// A receiver left from an earlier locked resume is dropped before the app resume
				// is attempted.
				if (m_bfgUserPresentReceiver != null)
				{
					try { getParentViewController().unregisterReceiver(m_bfgUserPresentReceiver); } catch (Exception e) {}
					m_bfgUserPresentReceiver = null;
				}
				attemptToResumeApplication(controller);
			}		
		}
	}
	
	/**
	 * Runs r on the looper of the thread that called setup; needs setup to have run and cleanup
	 * not to have run since.
	 */
	void _post(Runnable r)
	{
		eventHandler.post(r);
	}

	/**
	 * Unlike _post, targets the parent activity's UI thread, and drops r without running it when
	 * no parent activity is set.
	 */
	void _postRunnable(Runnable r)
	{
		Activity controller = getParentViewController();
		if (controller != null)
		{
			controller.runOnUiThread(r);
		}
	}
	
	/**
	 * The delay is in milliseconds, as Handler.postDelayed takes it.
	 */
	void _postDelayed(Runnable r, int delay)
	{
		eventHandler.postDelayed(r, delay);
	}

	/**
	 * Opens uri with ACTION_VIEW from the parent activity; when nothing can handle it, the
	 * ActivityNotFoundException reaches the caller.
	 */
	public void _startActivityWithDataUri(Uri uri) throws ActivityNotFoundException
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		getParentViewController().startActivity(intent);
	}
	
	/**
	 * Hands the download to bfgDownloadService with url, filename, component and a resume flag of
	 * yes for required downloads and no otherwise; true means only that the service was asked to
	 * start, not that the download succeeded.
	 */
	protected boolean beginDownload(String url, String fileName, boolean required, String component)
	{

		int rstatus = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
		// Downloads start only when reachable via WiFi. Status 0 and any other value refuse the
		// download and return false.
		if (rstatus != bfgReachability.bfgNetworkReachableViaWiFi)
		{// downloads only start when reachable via WiFi
			return (false);
		}
		Intent intent = new Intent(getParentViewController(), bfgDownloadService.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", fileName);
		intent.putExtra("component", component);
		if (required)
		{
			intent.putExtra("resume", "yes");
		}
		else
		{
			intent.putExtra("resume", "no");
		}
		
		getParentViewController().startService(intent);		
		return (true);
	}
	
	/**
	 * Only status 0 counts as offline; any other reachability value passes. The failure is logged,
	 * with no dialog shown.
	 */
	@Override
	public boolean checkForInternetConnection(boolean isPurchase)
	{
		boolean bResult = true;
		
		int rstatus = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
		if (rstatus == 0)
		{
			LogNoInternetConnection(isPurchase);
			bResult = false; // no internet connection, we can't proceed with processing in app store or dispatching web browser to a link
		}
		
		return bResult;
	}
	
	/**
	 * Replaces the launch-time class-name key with the activity instance, so the pending entry
	 * from showView and the created activity are not both tracked; a branding activity is also
	 * kept so stopBranding can complete it.
	 */
	void _activityCreated(Activity controller)
	{
		mNewActivityTable.remove(controller.getClass().toString());
		mNewActivityTable.put(controller, BFG_ACTIVITY_STATE_CREATE);
		if (controller instanceof bfgBrandingViewController)
			brandingController = (bfgBrandingViewController) controller;
	}
	
	/**
	 * Records an activity launched by class name; startBranding checks this string key and
	 * _activityCreated removes it.
	 */
	void _activityStarted(String className)
	{
		mNewActivityTable.put(className, BFG_ACTIVITY_STATE_START);
	}
	
	void _activityFinished(String className)
	{
		mNewActivityTable.remove(className);
	}

	/**
	 * Removes both the class-name key and the instance, so no stale pending entry remains after
	 * the activity finishes.
	 */
	void _activityFinished(Activity controller)
	{
		mNewActivityTable.remove(controller.getClass().toString());
		mNewActivityTable.remove(controller);
	}
	
	/**
	 * Marks the activity stopped and resigns the app only when no tracked activity is in any other
	 * state, the app is resumed, and the stop is not part of a configuration change such as a
	 * rotation, which would otherwise end the session and start a new one.
	 */
	@SuppressLint("NewApi")
	void _stop(Activity controller)
	{
		mNewActivityTable.remove(controller.getClass().toString());
		if (mNewActivityTable.containsKey(controller))
		{
			mNewActivityTable.put(controller, BFG_ACTIVITY_STATE_STOP);
		}
		
		// isChangingConfigurations needs API 11; older releases use getChangingConfigurations,
		// where 0 means no configuration change is under way.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (allActivitiesStopped() && mActivityStateResumed && !(controller.isChangingConfigurations()))
			{	
				attemptToResignApplication();
			}
		}
		else
		{
			//pre-HoneyComb (3.0) logic for determining if an Activity change is the result
			//of a rotation
			int config = controller.getChangingConfigurations();
			if (allActivitiesStopped() && mActivityStateResumed && config == 0)
			{	
				attemptToResignApplication();
			}
		}
		
	}
	
	/**
	 * Returns a resumed activity if there is one, otherwise a paused one,
	 * otherwise a stopped one.
	 */
	public Activity getTopMostViewController()
	{
		// Hashtable iteration order is unspecified, so among several activities in the same state
		// any one may be returned; class-name keys are never returned because they only ever hold
		// the started state.
		for (Iterator<Object> i = mNewActivityTable.keySet().iterator(); i.hasNext();)
		{
		   Object key = i.next();
		   if (mNewActivityTable.get(key) == BFG_ACTIVITY_STATE_RESUME)
		   {
		      return (Activity)key;
		   }
		}		
		
		for (Iterator<Object> i = mNewActivityTable.keySet().iterator(); i.hasNext();)
		{
		   Object key = i.next();
		   if (mNewActivityTable.get(key) == BFG_ACTIVITY_STATE_PAUSE)
		   {
		      return (Activity)key;
		   }
		}
		
		for (Iterator<Object> i = mNewActivityTable.keySet().iterator(); i.hasNext();)
		{
		   Object key = i.next();
		   if (mNewActivityTable.get(key) == BFG_ACTIVITY_STATE_STOP)
		   {
		      return (Activity)key;
		   }
		}
		
		return null;
	}

	/**
	 * Adds the seconds since the session start to the playtime saved at earlier session ends.
	 * Example: a saved playtime of 300 and a session started 90,000 ms ago give 390.
	 */
	public long currentPlaytime()
	{
		long session_starttime = bfgSettings.getLong("session_starttime", 0);
		long game_playtime     = bfgSettings.getLong("game_playtime", 0);
		long ctime = new Date().getTime();
		long stime = (ctime - session_starttime)/1000;
		return game_playtime + stime;
	}

	/**
	 * Stores a fresh session id and start time and writes settings before beginLogSession is
	 * called.
	 */
	private void sessionStart(Activity controller)
	{
		UUID session_uuid = UUID.randomUUID();
		Date d = new Date();
        
        bfgReportingInternal reporter = ((bfgReportingInternal) bfgReporting.sharedInstance());
        
        bfgSettings.set("session_id",session_uuid.toString());
        bfgSettings.set("session_starttime",d.getTime());
        bfgSettings.write();
        
        // A deep-link intent takes precedence over the launch/resume split. The counter still
        // advances, so a later plain start counts as a resume. A resume without an activity has
        // no intent to read.
        if((controller != null) && bfgUtils.isIntentFromDeepLink(controller.getIntent())){
            Log.d(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_DEEP_LINK");
            sessionStartType = "deep_link";
        }else if(sessionCount == 0){
            Log.d(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LAUNCH");
            sessionStartType = "launch";
        }else{
            Log.d(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_RESUME");
            sessionStartType = "resume";
        }
        
        sessionCount++;
        
        Log.d(TAG, "sessionStart execution number: " + Integer.toString(sessionCount));
        // Every session starts with FAS as its end event until a later call replaces it.
        sessionEndEvent = "FAS";
        
        //begin the reporting session
        reporter.beginLogSession();
	}

	/**
	 * Start and end times go through the time manager's adjusted dates, while saved playtime uses
	 * raw device time via currentPlaytime; playtime is saved before the session data is logged.
	 */
	private void sessionEnd()
	{
		long session_starttime = bfgSettings.getLong("session_starttime", 0);
		long end = bfgTimeManager.sharedInstance().adjustedDate().getTime();
		Date stDate = bfgTimeManager.sharedInstance().adjustedDate(session_starttime);
		
		long start = stDate.getTime();
		
		bfgSettings.set("game_playtime", currentPlaytime());
		bfgSettings.write();

		// 14: session start, 15: session end, 16: play time in whole seconds,
		// 69: session start type, 33: session end event
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_START_TIME, bfgUtils.standardizedTime(stDate));
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_END_TIME, bfgUtils.standardizedServerAdjustedTime());
		// Whole seconds printed as a float: the millisecond difference is divided as a long before
		// the cast, so 125,400 ms becomes 125.000000.
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_DURATION, String.format(Locale.US, "%f", (float)((end - start) / 1000)));

        bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_START_TYPE, sessionStartType);
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_ENDED_TYPE, sessionEndEvent);
        
        //end the reporting session
        ((bfgReportingInternal) bfgReporting.sharedInstance()).endLogSession();
	}

	/**
	 * Gets the current windowed property. Reserved for "internal" use.
	 * 
	 * @return the current windowed property of the manager, a <code>boolean</code>
	 */
	public boolean isWindowed()
	{
		return (windowed);
	}
	
	/**
	 * Sets the windowed property of the manager. Reserved for "internal" use.
	 *
	 * @param windowed  the boolean windowed property of the app, such as true or false
	 */ 
	public void setWindowed(boolean windowed)
	{
		this.windowed = windowed;
	}
	
	/**
	 * Sets the session end event reported when the session ends. Reserved for "internal"
	 * use.
	 * @param endEvent the session end event
	 */ 
	public void setSessionEndEvent(String endEvent)
	{
		sessionEndEvent = endEvent;
	}
	
	public void setUserID(long uid)
	{
		bfgSettings.set("UID", uid);
	}
	
	/**
	 * Returns 0 when no UID has been stored in settings.
	 */
	public long userID()
	{
		return bfgSettings.getLong("UID", 0);
	}

	public boolean isFirstTime()
	{
		return firsttime;
	}

	public Hashtable<String,Object> serverSettings( )
	{
		return serverSettings;
	}
	
	
	
	//*********** URLConnectionDelegate Methods
	public void connection(bfgURLConnectionInterface bc, int status)
	{
		//no-op
	}
	
	public void connection(bfgURLConnectionInterface bc, String ns)
	{
		//no-op
	}
	
	/**
	 * Only the body is kept; the status and string callbacks above ignore their input.
	 */
	public void connection(bfgURLConnectionInterface bc, byte[] data)
	{
		responseData = data;
	}
	
	/**
	 * Runs when the startup request finishes: decodes the stored body as UTF-8, parses it as JSON,
	 * and copies each recognized key that is present into bfgSettings, writing once at the end and
	 * then posting BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED. Keys absent from the reply leave
	 * earlier values untouched; a missing or undecodable body skips all of it.
	 */
	public void connectionDidFinishLoading(bfgURLConnectionInterface bc)
	{
		Hashtable<String,Object> returnt = null;

		// After cleanup the response is discarded, so json stays null and nothing is applied.
		if (null == z_sharedInstance)
		{
			responseData = null;
		}
		
		String json = null;
		try
		{
			if (responseData != null)
			{
				json = new String(responseData, "UTF-8");
			}		
		}
		catch(Exception ex)
		{
			//do nothing
		}
		finally
		{
			//clear responseData since we only need the decoded text
			responseData = null;
		}

		if (json != null)
		{
			returnt = bfgSettings.readFromJSON(json,null);
		}
		json = null;
		
		if(returnt != null)
		{
			//populate bfgSettings
			
			

			if(returnt.get("package_version") != null)
			{
				bfgSettings.set("package_version", returnt.get("package_version"));
			}
			
			//If an ad package url is provided, queue the ad package
			if (returnt.get("ad_url") != null && returnt.get("ad_url").toString().length() > 0)
			{
				bfgPackageManager.sharedInstance().addPackage((String)returnt.get("ad_url"), bfgAdManager.sharedInstance());
			}
			
			if(returnt.get("app_id") != null)
			{
				bfgSettings.set("app_id", returnt.get("app_id"));
			}

			if (returnt.get("app_store") != null)
			{
				bfgSettings.set("app_store", returnt.get("app_store"));
			}
			
			if(returnt.get("prompts") != null)
			{
				bfgSettings.set("prompts", returnt.get("prompts"));
			}
			
			if(returnt.get("weekly_specials") != null)
			{
				bfgSettings.set("weekly_specials", returnt.get("weekly_specials"));
			}
			
			if(returnt.get("review_url") != null)
			{
				bfgSettings.set("review_url", returnt.get("review_url"));
			}
			
			if(returnt.get("rating_url") != null)
			{
				bfgSettings.set("rating_url", returnt.get("rating_url"));
			}
			
			if(returnt.get("review_url") != null)
			{
				bfgSettings.set("review_url", returnt.get("review_url"));
			}
			if(returnt.get("kontagent") != null)
			{
				bfgSettings.set("kontagent", returnt.get("kontagent"));
			}

			if(returnt.get("playhaven") != null)
			{
				bfgSettings.set("playhaven", returnt.get("playhaven"));
			}

			if(returnt.get("hasoffers") != null)
			{
				bfgSettings.set("hasoffers", returnt.get("hasoffers"));
			}

			if(returnt.get("kochava") != null)
			{
				bfgSettings.set("kochava", returnt.get("kochava"));
			}
			
			if(returnt.get("ratings_prompt") != null)
			{
				bfgSettings.set("ratings_prompt", returnt.get("ratings_prompt"));
				// The stored value is read back as an integer defaulting to 1: 1 enables the
				// ratings prompt and any other value disables it.
				if (bfgSettings.getInteger("ratings_prompt", 1) == 1)
				{
					bfgRating.sharedInstance().enableRatingsPrompt();
				}
				else
				{
					bfgRating.sharedInstance().disableRatingsPrompt();
				}
			}

			if(returnt.get("vmode") != null)
			{
				bfgSettings.set("vmode", returnt.get("vmode"));     						

				// After vmode is stored, the verifier for the current store applies it; any other
				// store name only stores the value.
				if (bfgPurchase.sharedInstance().getAppstoreName() == "Amazon")
				{
					bfgAmazonVerification.sharedInstance().setVMode();
				}							
				else if (bfgPurchase.sharedInstance().getAppstoreName() == "Google")
				{
					bfgGoogleVerification.sharedInstance().setVMode();
				}	
			}
			
			// A present key is stored and decrypted asynchronously; without one, only the Google
			// purchase backend logs an error.
			if (returnt.get("android_store_key") != null)
			{
				bfgSettings.set("android_store_key", returnt.get("android_store_key"));
				bfgPurchaseGoogle.decryptStoreKeyAsync((String)returnt.get("android_store_key"));
			}
			else
			{
				if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle)
				{
					 Log.e(TAG, "No token detected, contact your producer for token.");
				}
			}
			
			// newsletter must be a nested table. Subscription is stored only when its value parses
			// as true, so a false reply never clears an earlier subscription, while MID is stored
			// whenever present.
			Hashtable<String, Object> subInfo =(Hashtable<String, Object>)returnt.get("newsletter");
			if(subInfo != null)
			{
				String yesNo            = (String)subInfo.get("newsletter_subscribed");
				boolean bYes         	= bfgUtils.stringToBoolean(yesNo, false);
				if( subInfo.get("newsletter_subscribed") != null && bYes){
					bfgSettings.set("newsletter_subscribed", subInfo.get("newsletter_subscribed"));
				}
				if( subInfo.get("MID") != null ){
					bfgSettings.set("MID", subInfo.get("MID"));
				}
			}

			if (returnt.get("allowed_ad_types") != null)
			{
				bfgSettings.set("allowed_ad_types", returnt.get("allowed_ad_types"));
			}
			
			if (returnt.get("dashboard_active") != null)
			{
				bfgSettings.set("dashboard_active", returnt.get("dashboard_active"));
				
			}

			// One write covers every key set above.
			bfgSettings.write();
			
			NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
			if(notificationCenter != null)
			{
				NSNotification notification = NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
				notificationCenter.postNotification(notification,0);
			}
		}
		returnt = null;
	}
	//*********** END: URLConnectionDelegate Methods
	
	private void requestStartupSettings()
	{
		// package_version defaults to 0 until a reply has stored one; VAR_SERVER stays in the
		// template passed to standardizeGetURL together with the mobile_service setting name and a
		// default server.
		String tempURL = "VAR_SERVER/3/startup.php?package_version=VAR_PACKAGE_VER&".replace("VAR_PACKAGE_VER", bfgSettings.getString("package_version", "0"));

		String url = bfgUtils.standardizeGetURL("mobile_service", "https://sdkservices.vendor.example", tempURL);

		//request startup details
		urlConnection = new bfgURLConnection(url, this);
		urlConnection.start();
	}

	/**
	 * Every device-id update re-requests startup settings; the notification object must be a
	 * Boolean, and true also preloads the dashboard page.
	 */
	public void notification_bfgudid_updated(NSNotification notification)
	{
		requestStartupSettings();
		
		Boolean status = (Boolean)notification.getObject();
		if (status)
		{
			preLoadGDN();
		}
	}
	
	public void notification_purchase_started(NSNotification notification)
	{
		// Set unconditionally, so a new purchase overrides an earlier COMPLETED state.
		purchase_state = BFG_IAP_STATE_IN_PROGRESS;
	}
	
	public void notification_purchase_ended(NSNotification notification)
	{
		// An ending notification without a started purchase leaves NONE in place, so it does not
		// make the next resume attempt a mere reset.
		if (BFG_IAP_STATE_NONE != purchase_state)
		{
			purchase_state = BFG_IAP_STATE_COMPLETED;
		}
	}
	
	/**
	 * The notification object is the activity given to attemptToResumeApplication, or null; the
	 * order is mark resumed, start the session, refresh the device id, then decide on the
	 * dashboard.
	 */
	public void notification_application_resumed(NSNotification notification)
	{
		Activity controller = null;
		Object obj = notification.getObject();
		if (obj != null)
		{
			controller = (Activity)obj;
		}
		mActivityStateResumed = true;
		
		sessionStart(controller);
		
		bfgUDIDManager.sharedInstance().updateBFGUDID();
		
		showDashboard();
	}
	
	/**
	 * Releases the preload WebView, ends the session, records the pause time that showDashboard
	 * measures its timeout from, and flushes the installed HTTP cache.
	 */
	@SuppressLint("NewApi")
	public void notification_application_resigned(NSNotification notification)
	{
		mActivityStateResumed = false;
		
		bfgUDIDManager.sharedInstance().stopNotifiers();
		
		if(gdnLoader != null)
		{
			// The view is stopped and emptied before destroy so no load continues in a destroyed
			// view.
			gdnLoader.stopLoading();
			gdnLoader.removeAllViews();
			gdnLoader.destroy();
			gdnLoader = null;
		}
		
		sessionEnd();
		Date date = new Date();
		lasttimeshown = date.getTime()/1000;
		
		// Flush the installed HTTP response cache (API 14+)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if (cache != null) 
			{
				cache.flush();
			} 
		}
	}

	public void removeBranding(NSNotification notification)
	{
		if (brandingController != null)
		{
			brandingController = null;
		}
		// The next startBranding observes the next screen's completion again.
		NSNotificationCenter.defaultCenter().removeObserver(this, "BFGBRANDING_NOTIFICATION_COMPLETED", null);
	}
	
	public void removeWebBrowser(){
		
		NSNotification n = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
	    NSNotificationCenter.defaultCenter().postNotification(n,0);
	}

	public boolean startBranding()
	{
		// At most one branding screen runs. The method returns false when a controller is already
		// held, or a branding screen was launched and is not created yet.
		if ((brandingController == null) && !mNewActivityTable.containsKey(bfgBrandingViewController.class.toString()))
		{
			// The observer is added before the screen is launched, so its completion notification
			// is not missed.
			NSNotificationCenter.defaultCenter().addObserver(this, "removeBranding", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
			showView(bfgBrandingViewController.class);
			return true;
		}

		return false;
	}

	/**
	 * Asks a created branding screen to complete; before the screen is created this does nothing.
	 */
	public void stopBranding()
	{
		if (brandingController != null)
		{
			brandingController.complete();
		}
	}
			
    public void showPrivacy() 
    {
    	// VAR_COUNTRY_CODE is filled in by showWebBrowser.
    	showWebBrowser("http://VAR_COUNTRY_CODE.vendor.example/company/privacy.html");
    }
    
    public void showSupport() 
    {
    	// Logs the tap before opening the store-specific support address from the purchase
    	// backend.
    	bfgReporting.sharedInstance().logEvent("support_btn_tapped");
    	showWebBrowser(((bfgPurchaseInternal)bfgPurchase.sharedInstance()).getSupportURL());
    }
    
    public void showTerms()
    {
    	showWebBrowser("http://VAR_COUNTRY_CODE.vendor.example/company/terms.html");
    }
    
    /**
     * Needs a connection; fills VAR_COUNTRY_CODE from the country_domain_suffix_codes string
     * resource, then applies the link and URL keyword replacements with web as the type before
     * opening the in-app browser.
     */
    public void showWebBrowser(String webBrowserUrl) 
    {
		if (checkForInternetConnection(false))
		{
	       String edittedUrl = bfgUtils.replaceString(webBrowserUrl, "VAR_COUNTRY_CODE", bfgUtils.getStringFromRes("country_domain_suffix_codes"));
	      
	       
	       //process u1 replacement for web browser
	       String browseString = bfgUtils.replace_U1LINK_Keywords(edittedUrl, "web");
	       String replacedURL = bfgUtils.replaceURLKeywords(null, null, browseString, null);
	       
	       
	       bfgWebBrowser.initWithStartPage(replacedURL);
	       showView(bfgWebBrowser.class);
		}
    }
    
    /**
     * Opens the page exactly as given, with no connection check or placeholder replacement.
     */
    public void startWebBrowser(String webBrowserUrl)
    {
    	bfgWebBrowser.initWithStartPage(webBrowserUrl);
    	showView(bfgWebBrowser.class);
    }

	/**
	 * Ignores null and non-Activity classes and does nothing without a tracked activity to start
	 * from; activityStarted is given the class-name string, the same form _activityCreated and
	 * startBranding use as a key before the new activity exists.
	 */
	public void showView(Class<?> cls)
	{
		if (cls != null && Activity.class.isAssignableFrom(cls))
		{
			Activity topController = getTopMostViewController();
			if (topController != null)
			{
				Intent viewIntent = new Intent(topController, cls);
				topController.startActivity(viewIntent);
				activityStarted(cls.toString());
			}
		}
    }

	/**
	 * Ads are hidden before the controller is paused, and resumeAds reverses that order; both do
	 * nothing without an ad controller.
	 */
	public void pauseAds(Class<?> cls)
	{
		if (adController != null)
		{
			adController.hideAds();
			adController.pause(cls);
		}
	}
	
	public void resumeAds(Class<?> cls)
	{
		if (adController != null)
		{
			adController.resume(cls);
			adController.showAds();
		}
	}

	public void showMoreGames()
	{
		bfgReporting.sharedInstance().logEvent("moregames_shown");
		selectMoreGamesDisplay();
	}
	
	public void showAds()
	{
		if (adController != null)
		{
			adController.showAds();	
		}
	}
	
	public void hideAds()
	{
		if (adController != null)
		{
			adController.hideAds();	
		}
	}
		
	/**
	 * Opens the games app if it is installed, otherwise asks the user whether to download it
	 */
	protected void selectMoreGamesDisplay()
	{
 		Activity controller = getTopMostViewController();
        if (controller == null)
        {
            return;
        }

		String appstoreName = bfgSettings.getString("app_store", "google");
       

		String protocol = null;
		Intent intent = null;
		
		// Only the google and amazon store names get a custom-scheme probe; any other name goes
		// straight to the download prompt.
		if (appstoreName.equalsIgnoreCase("google"))
		{
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			protocol = "com.telvator.gamesappandroidgooglefree://";
		}
		else if (appstoreName.equalsIgnoreCase("amazon"))
		{
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			protocol = "com.telvator.gamesappandroidamazonfree://";
		}
		
		if (protocol != null && intent != null)
		{
			intent.setData(Uri.parse(protocol));
			
			PackageManager packageManager = controller.getPackageManager();
			
			// resolveActivity returns null when no installed app handles the scheme, which serves
			// as the installed check.
			if (intent.resolveActivity(packageManager) != null)
			{
			        controller.startActivity(intent);
					setSessionEndEvent("gamefinder");
			        return;	
			}
		}
		
		// The prompt is built on the UI thread and looks up the topmost activity again, since it
		// may have changed; the download button treats every store name other than amazon as the
		// market link and opens it only if something can handle it.
		controller.runOnUiThread(new Runnable() {
			public void run() 
			{	
				Activity controller = bfgManager.sharedInstance().getTopMostViewController();
		        if (controller == null)
		        {
		            return;
		        }
		        
		    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(controller);
				alertDialogBuilder.setMessage(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_MESSAGE));
					
				alertDialogBuilder.setPositiveButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE), new DialogInterface.OnClickListener() 
			    {
					public void onClick(DialogInterface dialog, int which) 
			    	{
						Activity controller = bfgManager.sharedInstance().getTopMostViewController();
						if (controller == null)
						{
						     return;
						}

						String appstoreName = bfgSettings.getString("app_store", "google");
											
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						
						if (appstoreName.equalsIgnoreCase("amazon"))
						{
						    intent.setData(Uri.parse("amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree"));
						}
						else // Google store
						{
						    intent.setData(Uri.parse("market://details?id=com.telvator.gamesappAndroidGoogleFree"));
						}
						
						PackageManager packageManager = controller.getPackageManager();
						if (intent.resolveActivity(packageManager) != null)
						{
						    controller.startActivity(intent);						   
						}
			        }
			    });
			        
			    alertDialogBuilder.setNegativeButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_CANCEL_MESSAGE), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						return;
					}
			    });
			    // The end event is set as soon as the prompt is shown, whichever button is pressed
			    // later.
			    setSessionEndEvent("gamefinder");
			    AlertDialog dialog = alertDialogBuilder.create();
			    dialog.show();
			}
		});
	    return;	
	}
    
    public void setParentViewController(Activity controller)
    {
        this.rootController = controller;
    }

	/**
	 * Looks only at resumed entries: a resumed dashboard activity yields DASHWIN when windowed and
	 * DASHFULL otherwise, and any other resumed activity, or none, yields NONE.
	 */
	public int currentUIType()
	{
	    int retVal = BFGDASH_UI_TYPE_NONE;
	    String type = null;
		boolean containsKey = false;
		
		for (Iterator<Object> i = mNewActivityTable.keySet().iterator(); i.hasNext();)
		{
		   Object key = i.next();
		   if (mNewActivityTable.get(key) == BFG_ACTIVITY_STATE_RESUME)
		   {
			   containsKey = true;
			   if (key instanceof bfgWebGDNViewController)
			   {
				   type = bfgWebGDNViewController.class.toString();
			   }
		   }
		}
	    
	    if (containsKey)
	    {
	        if (type != null)
	        {
	            if (type.equals(bfgWebGDNViewController.class.toString()))
	            {
	                if (windowed)
	                {
					    retVal = BFGDASH_UI_TYPE_DASHWIN;
	                }
	                else
	                {
					    retVal = BFGDASH_UI_TYPE_DASHFULL;
	                }
	            }
	        }
	    }

		return retVal;
	}

    public String currentUITypeAsString()
	{
	    String retVal = BFGDASH_UI_TYPE_NONE_STRING;
	    int type = currentUIType();
	    
	    switch (type)
	    {
	        case bfgManagerInternal.BFGDASH_UI_TYPE_DASHFULL:
	            retVal = BFGDASH_UI_TYPE_DASHFULL_STRING;
	            break;
	            
	        case bfgManagerInternal.BFGDASH_UI_TYPE_DASHWIN:
	            retVal = BFGDASH_UI_TYPE_DASHWIN_STRING;
	            break;
	            
	        case bfgManagerInternal.BFGDASH_UI_TYPE_NONE:
	            retVal = BFGDASH_UI_TYPE_NONE_STRING;
	            break;
	            
	        default:
	        	retVal = BFGDASH_UI_TYPE_ADS_STRING;
				break;
	    }
	    
	    return retVal;
	}
    
	 public boolean navigateToURL(String url)
	 {
	        return navigateToURL(url, false);
	 }
	 
     /**
      * Needs a connection (checked with the purchase wording), substitutes link keywords using the
      * current dashboard type, then either resolves a redirect in the background or opens the link
      * directly; any failure sets the session end event back to FAS.
      */
     public boolean navigateToURL(String url, boolean isHasOffers)
     {
         boolean success = false;
         if (checkForInternetConnection(true))
         {
              if (url != null)
              {
                  String completeURL = url;                  
                  String dashType = currentUITypeAsString();
                  completeURL = bfgUtils.replace_U1LINK_Keywords(completeURL, dashType);
                  completeURL = bfgUtils.replaceURLKeywords(null, null, completeURL, null);
                  
                  Uri uri = Uri.parse(completeURL);
                  String scheme = uri.getScheme();
                  String host = uri.getHost();
				  // getQueryParameter works only on hierarchical URIs, so an opaque one such as a
				  // mailto: link gets no tag.
				  String queryValue = uri.isHierarchical() ? uri.getQueryParameter("bfg_nav_tag") : null;

                  try
                  {
					//detects if the redirect is hasoffers or a redirect_url 
                    if (!isHasOffers && ("hastrk3.com".equals(host) || ((queryValue != null) && (queryValue.equals("BFG_REDIRECT_URL")))))
                    {
                    	getRedirect(completeURL);
                    }
                    else
                    {
						startActivityWithDataUri(uri);
                    }
                    success = true;
                  }catch(ActivityNotFoundException e)
                  {
                      // fall back to the retail link for store deep links
                      if ("market".equals(scheme) || "amzn".equals(scheme))
                      {
                          startActivityWithDataUri(Uri.parse(transformDeepLinkToRetailLink(uri)));
                          success = true;
                      }
                  }catch(Exception e)
                  {
                  }
              }
         }
         
         if (!success)
         {
             sessionEndEvent = "FAS";
         }
         return (success);
     }
    
     /**
      * Follows the link in the background: HttpURLConnection follows same-protocol redirects by
      * default, so after getResponseCode the connection URL is the final address. On errors the
      * original URL is used, and the result goes back to navigateToURL on the UI thread.
      */
     public void getRedirect(String url)
     {
            new AsyncTask<String, Void, String>() 
            {
                   @Override
                   protected String doInBackground(String... url) 
                   {
                      String result = url[0];
                      HttpURLConnection connection = null;
              
                      try 
                      {
						 URL obj = new URL(url[0]);
						 connection = (HttpURLConnection) obj.openConnection();
                         connection.connect();
                         connection.getResponseCode();

                         result = connection.getURL().toString();

                      }
                      catch (MalformedURLException e)
                      {
						  result = (connection != null) ? connection.getHeaderField("Location") : null;

						  if(result == null || result == "")
						  {
							  result = url[0];
                          }
                      }
                      catch (Exception e)
                      {
                         e.printStackTrace();
                         result = url[0];
                     }
                     finally
                     {
                         if(connection != null)
                         {
                        	 connection.disconnect();
                         }
                     }
                     return result;
                 }

                 @Override
                 protected void onPostExecute(String result)
                 {
                     navigateToURL(result, true);

                 }

            }.execute(url);

     }
     
     /**
      * Runs only while dashboard_active is nonzero. It installs a 10 MiB HTTP response cache under
      * the app cache directory through reflection, ignoring any failure, then loads the dashboard
      * URL into an invisible WebView with JavaScript on; the WebView's own cache is disabled and
      * loads go through a bfgCacheWebViewClient given the same URL.
      */
     private void preLoadGDN()
     {
    	 synchronized(this)
    	 {
			 if (bfgSettings.getInteger("dashboard_active", 0) != 0)
			 {
		    	 try
		    	 {
		            File httpCacheDir = new File(getBaseContext().getCacheDir(), "http");
		            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
		            Class.forName("android.net.http.HttpResponseCache")
		                .getMethod("install", File.class, long.class)
		                .invoke(null, httpCacheDir, httpCacheSize);
		         }
		     	 catch (Exception httpResponseCacheNotAvailable)
		     	 {
		        	 // HttpResponseCache is not available, continue without it
		          }
		    	 
		    	 String baseURL = bfgWebGDNViewController.buildFullUrl("https://gdn.vendor.example/");
		    	 // Built on the base context rather than an activity, and kept in the static field
		    	 // until the app resigns.
		    	 gdnLoader  = new WebView(bfgManager.getBaseContext());
				

				 gdnLoader.getSettings().setJavaScriptEnabled(true);
				 gdnLoader.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				 gdnLoader.setVisibility(View.INVISIBLE);
				 bfgCacheWebViewClient cache = new bfgCacheWebViewClient();
				 cache.setGDNDynamicUrl(baseURL);
				 
		         
		         gdnLoader.setWebViewClient(cache);
		         gdnLoader.loadUrl(baseURL);
			 }
		 }
     }
}
