/*
 * Hosts a native game in a full-screen landscape activity and connects it to Android lifecycle,
 * input, billing and expansion-file download. onCreate sets up the window, the screen-state
 * receiver and bfgManager, reads an optional "iap" product SKU from manifest metadata, and then
 * waits for the dashboard's continue notification. _handleColdStart compares the configured
 * "expansion" size with the OBB file on disk, then either launches the native game or shows a
 * SideloaderView whose onCompleted launches it later. Lifecycle callbacks forward numeric system
 * events to native code, and mPaused/mStopped keep each pause or stop pair from being sent twice.
 * Billing runs through NSNotificationCenter observers bound by method-name strings, and a
 * successful purchase is cached in shared preferences.
 */
package com.pelronix.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgScreenReceiver;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.u5104;

public class BaseActivity extends FragmentActivity implements SideloaderView.EventListener
{
	private static final String TAG = "ERSEngine::BaseActivity";

	/**
	 * Guards _handleColdStart so the expansion check and game launch run once, even if the
	 * continue notification is delivered again.
	 */
	private boolean mCreated = false;
	/**
	 * Cleared by onResume after it sends the matching resume events, so each pause is paired with
	 * one resume.
	 */
	private boolean mPaused = false; // native side has been sent the pause/background events
	private boolean mStopped = false; // native side has been sent the stop event
	
	/**
	 * Set by purchase() and cleared by either purchase result, so a failure reaches native code
	 * only for a purchase the user started.
	 */
	private boolean mUserTriggeredPurchase = false;
	/**
	 * Set when a restore reports the configured SKU and read when the restore completes; a
	 * get-user-id notification resets it.
	 */
	private boolean mPurchaseRestored = false;
	
	/**
	 * Expected OBB length in bytes from the "expansion" manifest metadata; 0 means the game data
	 * is read from the APK itself.
	 */
	private int mExpansionFileSize = 0;
	
	/**
	 * Read from the "iap" metadata; null means a non-freemium build, and every billing call below
	 * is skipped in that case.
	 */
	private String mProductSKU;
	/**
	 * Non-null only while the download view is shown; lifecycle methods forward to it and hold
	 * back the native pause and stop events meanwhile.
	 */
	private SideloaderView mSideloaderView = null;
	private ERSSurfaceView mERSSurfaceView;
	
	private BroadcastReceiver mBFGScreenReceiver;
	private BFGHelpers mBFGHelpers;
	
	private Bundle mSavedInstanceState;

	/**
	 * Loaded in this order when the class is initialized, so the native methods are bound before
	 * any activity callback runs.
	 */
	static
	{
		System.loadLibrary("bass");
		System.loadLibrary("webp");
		System.loadLibrary("nativegame");
	}

	/**
	 * Path of the main expansion (OBB) file for the installed version code
	 */
	private String getObbPath()
	{
		// If the package lookup throws, the error is logged and this empty path is returned.
		String path = "";
		try
		{
			String pkgName = getPackageName();
			int ver = getPackageManager().getPackageInfo(pkgName, 0).versionCode;
			
			// Example: package com.example.game at version code 12 gives <external
			// storage>/Android/obb/com.example.game/main.12.com.example.game.obb.
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + pkgName + "/main." + ver + "." + pkgName + ".obb";
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception in getObbPath: " + e.toString());
		}
		
		return path;
	}

	public boolean isProblemDevice()
	{
		return false;
	}
	
	/**
	 * Each observer is bound by a method-name string, so each string must match one of the public
	 * notification_ methods below exactly; the service is set up after the observers are
	 * registered, so notifications it posts already have handlers.
	 */
	private void initializePurchases()
	{
		Log.d(TAG, "initializePurchases");

		NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_succeeded", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_failed", "NOTIFICATION_RESTORE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_completed", "NOTIFICATION_RESTORE_COMPLETED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_playhaven_virtual_good_promotion", "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);		
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_get_user_id_succeeded", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
		
		bfgPurchase.sharedInstance().setupService(bfgManager.getParentViewController());
	}
	
	/**
	 * Reached only once per activity, either from _handleColdStart or after the sideloader
	 * completes, since mCreated stops a second cold start.
	 */
	private void launchNativeGame()
	{
		Log.d(TAG, "launchNativeGame");

		// Hand the data path, storage path and locale to the native side
		String apkPath = this.getPackageResourcePath();
		// When an expansion file is configured, native code reads the OBB instead of the APK.
		if(this.mExpansionFileSize != 0)
			apkPath = this.getObbPath();

		String storagePath = this.getFilesDir().getAbsolutePath();
		
		// The ISO 639-2 code is mapped to a two-letter code, accepting both three-letter forms for
		// French and German; any other language, or a null code, stays "en". Example: a German
		// locale gives "deu", so loc becomes "de".
		String iso3 = getResources().getConfiguration().locale.getISO3Language();
        String loc = "en";
        if (iso3 != null)
        {
        	if (iso3.equals("eng"))
        	{
        		loc = "en";
        	}
        	if (iso3.equals("fre") || iso3.equals("fra"))
        	{
        		loc = "fr";
        	}
        	if (iso3.equals("ger") || iso3.equals("deu"))
        	{
        		loc = "de";
        	}        	
        	if (iso3.equals("rus"))
        	{
        		loc = "ru";
        	}        	
        	if (iso3.equals("jpn"))
        	{
        		loc = "ja";
        	}        	
        }
		
		Log.d(TAG, "call nativeOnCreate, apkPath = '" + apkPath + "', storagePath = '" + storagePath + "', iso3 = '" + iso3 + "', loc = '" + loc + "'");
		
		// Native code gets the paths, locale, helper object and this activity before its loop is
		// started on the next call.
		mBFGHelpers = new BFGHelpers(this);
		NativeHelpers.nativeOnCreate(apkPath, storagePath, loc, mBFGHelpers, this);
		
		Log.d(TAG, "call startNativeLoop");
		NativeHelpers.startNativeLoop();
		
		// The surface view is created after the loop starts; its surfaceCreated callback then
		// hands the drawing surface to native code.
		RelativeLayout rl = new RelativeLayout(this);
		mERSSurfaceView = new ERSSurfaceView(this);
		rl.addView(mERSSurfaceView);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(rl, lp);
	}
	
	protected boolean isFreemiumBuild()
	{
		return mProductSKU != null;
	}
	
	private void onPurchaseFailed()
	{
		Log.d(TAG, "onPurchaseFailed");
		// Failures report 2002; both a purchase and a restore success report 2001.
		NativeHelpers.nativeSystemEvent(2002);
	}
	
	private void onPurchaseSucceeded()
	{
		Log.d(TAG, "onPurchaseSucceeded");

		// Only a purchase success writes this flag, and isGamePurchased reads it back; commit
		// writes it synchronously before native code is told.
		SharedPreferences prefs = getSharedPreferences("cached_data1", 0);
		
		Editor editor = prefs.edit();
		editor.putBoolean("widescreen", true);
		editor.commit();
		
		NativeHelpers.nativeSystemEvent(2001);
	}
	
	private void onRestoreFailed()
	{
		// Native code is not notified when a restore fails.
		Log.d(TAG, "onRestoreFailed");
	}
	
	private void onRestoreSucceeded()
	{
		Log.d(TAG, "onRestoreSucceeded");		
		NativeHelpers.nativeSystemEvent(2001);
	}
	
	/**
	 * With no SKU it returns true; otherwise it returns the cached "widescreen" flag, false until
	 * a purchase succeeds.
	 */
	protected boolean isGamePurchased()
	{
		// If not a freemium build, consider it purchased:
		if(mProductSKU == null)
			return true;
		
		// Otherwise check if purchased:
		SharedPreferences prefs = getSharedPreferences("cached_data1", 0);
		boolean widescreen = prefs.getBoolean("widescreen", false);
		Log.d(TAG, "isGamePurchased: " + widescreen);
		return widescreen;
	}

	/**
	 * Registered in onCreate for the dashboard's continue notification; the game does not start
	 * until this runs.
	 */
	public void _handleColdStart( NSNotification notification )
	{
        Log.d(TAG, "_handleColdStart"); 
        
		if(mCreated == false)
		{
			mCreated = true;

			// If App has an expansion file, check its size before continuing
			// Get configured expected size from android manifest
			mExpansionFileSize = 0;
			// If the metadata lookup throws, the size stays 0 and the game launches from the APK.
			try
			{
				ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if(info.metaData != null)
				{
	            	mExpansionFileSize = info.metaData.getInt("expansion",0);
				}
			}
			catch (Exception e)
			{
			}

			if(mExpansionFileSize != 0)
			{
				String expansionPath = getObbPath();
				Log.d(TAG, "Check for expansion file: " + expansionPath);
				
				boolean expansionOK = false;
				try
				{
				    File expansionFile = new File(expansionPath);
				    // File.length() returns 0 for a missing file, so an absent OBB fails the check
				    // just like a partial one. Example: expected 1048576 with 1048575 bytes on
				    // disk shows the sideloader.
				    long real = expansionFile.length();
				    long expected = mExpansionFileSize;
				    Log.d(TAG, "Obb size: " + real + ", expected: " + expected);
					expansionOK = real == expected;
				}
				catch (Exception e)
				{
				}
				
				if(expansionOK)
				{
					launchNativeGame();
				}
				else
				{
					showSideloader();
				}
			}
			else
			{
				launchNativeGame();
			}
		}
	}

	/**
	 * A main-menu tap on the dashboard is forwarded to native code as event 1009.
	 */
	public void _handleMainMenuTapped(NSNotification notification)
	{
		Log.d(TAG, "_handleMainMenuTapped");

		NativeHelpers.nativeSystemEvent(1009);
	}

	@Override
	public void finish()
	{
		Log.d(TAG, "finish");
		
		// bfgManager is told after the activity has begun finishing, the same order as in
		// onBackPressed.
		super.finish();
		bfgManager.activityFinished(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Billing results are routed to the purchase service only in a freemium build.
		if(mProductSKU != null)
			bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		Log.d(TAG, "onBackPressed");

		super.onBackPressed();
		bfgManager.activityFinished(this);
	}
	
    /**
     * The SideloaderView callback is posted to the UI thread because it removes views; the game
     * launches even if removal throws, since that exception is only logged.
     */
    public void onCompleted()
    {
        Log.d(TAG, "SideloaderView.EventListener: onCompleted");

        runOnUiThread(new Runnable()
        {
            public void run()
            {
            	try
            	{
            		if (mSideloaderView != null)
            		{
    					((ViewGroup)mSideloaderView.getParent()).removeView(mSideloaderView);
    					mSideloaderView.dispose();
    					mSideloaderView = null;
            		}
            	}
            	catch (Exception e)
            	{
            		Log.e(TAG, "exception removing sideloader view: " + e.toString(), e);
            	}

            	launchNativeGame();
            }
        });
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
    	// Runs before the call to super.onCreate.
    	u5104.三(this);
    	
		Log.d(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		// Kept so bfgManager.initializeWithActivity receives the saved state.
		mSavedInstanceState = savedInstanceState;

		// Full-screen landscape window
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
        // Screen on and off broadcasts go to the library receiver until onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mBFGScreenReceiver = new bfgScreenReceiver();
        registerReceiver(mBFGScreenReceiver, filter);
        
        bfgManager.activityCreated(this);

        // Is the app a freemium/widescreen version?
        try
    	{
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            if(info.metaData != null)
        	{
            	mProductSKU = info.metaData.getString("iap");
        	}
    	}
    	catch (Exception e)
    	{
    	}
		
		bfgManager.initializeWithActivity(this, mSavedInstanceState);
		
		// The game is not started here; it waits for this continue notification, which calls
		// _handleColdStart.
		NSNotificationCenter.defaultCenter().addObserver( this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null );		
		NSNotificationCenter.defaultCenter().addObserver( this, "_handleMainMenuTapped", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null );
		
		// Billing observers are registered only for freemium builds, so the notification_ handlers
		// run only when a SKU exists.
		if(mProductSKU != null)
			initializePurchases();
	}
    
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy");

		// Native code gets event 1004 before its loop is stopped.
		NativeHelpers.nativeSystemEvent(1004);
		NativeHelpers.stopNativeLoop();
		
		if( mSideloaderView != null )
			mSideloaderView.onActivityStop();
		
		if(mProductSKU != null)
		{
			Log.d(TAG, "Call bfgPurchase.cleanupService");
			bfgPurchase.sharedInstance().cleanupService();
		}
		
		bfgManager.destroy();
		
		// Nulled after unregistering, so a second pass through this code does not unregister it
		// again.
		if (mBFGScreenReceiver != null)
		{
	        this.unregisterReceiver(mBFGScreenReceiver);
            mBFGScreenReceiver = null;
		}

		super.onDestroy();
		System.exit(0);
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause");

		// Skipped while the sideloader is showing, because the native game has not been launched;
		// each pause sends 1007 then 1001 once until onResume clears mPaused.
		if (!mPaused && mSideloaderView == null)
		{
    		mPaused = true;

    		NativeHelpers.nativeSystemEvent(1007);
    		NativeHelpers.nativeSystemEvent(1001);
		}
		
		if( mSideloaderView != null )
			mSideloaderView.onActivityPause();

		if(mProductSKU != null)
		{
			Log.d(TAG, "Call bfgPurchase.stopUsingService");
			bfgPurchase.sharedInstance().stopUsingService();
		}

		bfgManager.pause(this);
		super.onPause();
	}
    
    /**
     * Same removal as onCompleted, but the activity finishes instead of launching the game.
     */
    public void onQuit()
    {
        Log.d(TAG, "SideloaderView.EventListener: onQuit");

        runOnUiThread( new Runnable()
        {
            public void run()
            {
            	try
            	{
            		if (mSideloaderView != null)
            		{
    					((ViewGroup)mSideloaderView.getParent()).removeView(mSideloaderView);
    					mSideloaderView.dispose();
    					mSideloaderView = null;
            		}
            	}
            	catch (Exception e)
            	{
            		Log.e(TAG, "exception removing sideloader view: " + e.toString(), e);
            	}

            	finish();
            }
        });
    }

	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume");

		super.onResume();		
		bfgManager.resume(this);
		
		if(mProductSKU != null)
		{
			Log.d(TAG, "Call bfgPurchase.resumeUsingService");
			bfgPurchase.sharedInstance().resumeUsingService();
		}		
		
		if( mSideloaderView != null )
			mSideloaderView.onActivityResume();
		
		// Sends 1002 then 1006, the reverse of the pause pair, only if onPause actually sent that
		// pair.
		if (mPaused)
		{
			mPaused = false;
			
			NativeHelpers.nativeSystemEvent(1002);
			NativeHelpers.nativeSystemEvent(1006);
		}
	}

	@Override
	protected void onStart()
	{
		Log.d(TAG, "onStart");

		super.onStart();
		
		if(mProductSKU != null)
		{
			Log.d(TAG, "Call bfgPurchase.startUsingService");
			bfgPurchase.sharedInstance().startUsingService();
		}

		if( mSideloaderView != null )
			mSideloaderView.onActivityStart();
		
		// Event 1000 is sent only after onStop recorded a stop with event 1003.
		if (mStopped)
		{
			mStopped = false;
			NativeHelpers.nativeSystemEvent(1000);
		}
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop");

		if (!mStopped && mSideloaderView == null)
		{
			mStopped = true;
			NativeHelpers.nativeSystemEvent(1003);
		}

		if( mSideloaderView != null )
			mSideloaderView.onActivityStop();

		bfgManager.stop(this); 
		super.onStop(); 
	}

	/**
	 * With a SKU, beginPurchase runs on the parent controller's UI thread, and a false return
	 * reports failure at once; with no SKU, failure is reported straight away.
	 */
	public void purchase()
	{
		if(mProductSKU != null)
		{
			Log.d(TAG, "purchase " + mProductSKU);
			// Set before the purchase begins, so a failure notification arriving later is
			// forwarded.
			mUserTriggeredPurchase = true;
			
			bfgManager.getParentViewController().runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
					if(bfgPurchase.sharedInstance().beginPurchase(mProductSKU) == false)
						onPurchaseFailed();
	            }
	        });
		}
		else
		{
			Log.d(TAG, "purchase: no product configured");
			onPurchaseFailed();
		}
	}

	public void notification_application_resigned(final NSNotification notification)
	{				
		Log.d(TAG, "notification_application_resigned");
	}

	public void notification_application_resumed(final NSNotification notification)
	{				
		Log.d(TAG, "notification_application_resumed");
		
		// No SKU check is needed, because this observer is registered only when a SKU exists.
		bfgPurchase.sharedInstance().resumeUsingService();
	}
	
	public void notification_askuser(final NSNotification notification)
	{
		Log.d(TAG, "notification_askuser");

		bfgManager.getParentViewController().runOnUiThread(new Runnable()
        {
            public void run()
            {
        		// The notification object is cast to the product id string that is passed on to
        		// complete the purchase.
        		bfgPurchase.sharedInstance().completePurchase((String)notification.getObject());
            }
		});
    }

	public void notification_billing_init_succeeded(final NSNotification notification)
	{
		Log.d(TAG, "notification_billing_init_succeeded");

		if(mProductSKU != null)
		{
			Log.d(TAG, "request information on " + mProductSKU);
			
			// Product information is requested for the single configured SKU.
			bfgManager.getParentViewController().runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
			        List<String> ids = new ArrayList<String>();
			        ids.add(mProductSKU);
			        bfgPurchase.sharedInstance().acquireProductInformation(ids);
	            }
			});
		}
	}
	
	public void notification_get_user_id_succeeded(final NSNotification notification)
	{
		Log.d(TAG, "notification_get_user_id_succeeded");
		
    	mPurchaseRestored = false;
	}

	/**
	 * A placement's content asked to buy the game's product.
	 */
	public void notification_playhaven_virtual_good_promotion(final NSNotification notification)
	{
		Log.d(TAG, "notification_playhaven_virtual_good_promotion");

		purchase();
	}

	/**
	 * On the Google store, receiving product information triggers a restore; restore_succeeded
	 * then sets mPurchaseRestored, and restore_completed decides the outcome.
	 */
	public void notification_productinformation(final NSNotification notification)
	{
		Log.d(TAG, "notification_productinformation");
		
		if(bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Google"))
			bfgPurchase.sharedInstance().restorePurchase(mProductSKU);
	}
	
	public void notification_purchase_failed(final NSNotification notification)
	{				
		Log.d(TAG, "notification_purchase_failed, product id: " + notification.getObject());
		
		// The flag is cleared either way, so only the first failure after a user purchase is
		// forwarded.
		if(mUserTriggeredPurchase == true)
			onPurchaseFailed();
		mUserTriggeredPurchase = false;
	}

	public void notification_purchase_succeeded(final NSNotification notification)
	{				
		String productId = (String)notification.getObject();
		
		Log.d(TAG, "notification_purchase_succeeded, product id: " + productId);

		mUserTriggeredPurchase = false;
		
		// Only the configured product counts as a successful purchase
		if(productId.equalsIgnoreCase(mProductSKU))
			onPurchaseSucceeded();
		else
			onPurchaseFailed();
	}
	
	public void notification_restore_completed(final NSNotification notification)
	{				
		Log.d(TAG, "notification_restore_completed");

		// Native code hears of a restore only if a matching product was seen before completion.
		if(mPurchaseRestored)
			onRestoreSucceeded();
		else
			onRestoreFailed();
	}
	
	public void notification_restore_failed(final NSNotification notification)
	{				
		Log.d(TAG, "notification_restore_failed");
	}
	
	public void notification_restore_succeeded(final NSNotification notification)
	{				
		Log.d(TAG, "notification_restore_succeeded");
		
		String productId = (String)notification.getObject();
		
		// A null product id is ignored and leaves the restored flag unchanged.
		if(productId != null)
		{
			// Only the configured product counts as restored
			if(productId.equalsIgnoreCase(mProductSKU))
				mPurchaseRestored = true;
		}
	}

	public void showSideloader()
	{
		try
		{
	    	// Checked here to avoid posting work, and again on the UI thread because an earlier
	    	// post may have created the view before this one runs.
	    	if (mSideloaderView == null)
	    	{
	    		Log.d(TAG, "show sideloader");

	    		runOnUiThread(new Runnable()
	            {
	    			public void run()
	    			{
	    				if (mSideloaderView == null)
	    				{
	    					mSideloaderView = new SideloaderView(BaseActivity.this, mExpansionFileSize);
	    					mSideloaderView.setEventListener(BaseActivity.this);
	        				
	        	        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        	        	// addContentView places the sideloader on top of the existing content
	        	        	// without replacing it.
	        	        	addContentView(mSideloaderView, lp);
	    				}
	    			}
	            });
	    	}
	    	else
	    	{
	    		Log.d(TAG, "sideloader already showing");
	    	}
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception in showSideloader: " + e.toString(), e);
		}
		catch (Error e)
		{
			Log.e(TAG, "error in showSideloader: " + e.toString(), e);
		}
	}

	/**
	 * Passes surface lifecycle, key and touch input to native code; it is created only by
	 * launchNativeGame.
	 */
	class ERSSurfaceView extends SurfaceView implements SurfaceHolder.Callback
	{
		private SurfaceHolder mHolder;

		public ERSSurfaceView(Context context)
		{
			super(context);
			
			init();
		}

		public ERSSurfaceView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			
			init();
		}
		
		private void init()
		{			
			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			
			// The view takes focus so that onKeyDown and onKeyUp receive key events.
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// Native code gets the event type, key code and Unicode character for every key.
			NativeHelpers.nativeKeyEvent(42 /*Down*/, keyCode, event.getUnicodeChar());
			
			// Consuming Back and the gamepad buttons keeps the system from closing the activity or
			// handling those keys itself. Native still sees every key.
			return keyCode == KeyEvent.KEYCODE_BACK || (keyCode >= KeyEvent.KEYCODE_BUTTON_A && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			NativeHelpers.nativeKeyEvent(43 /*Up*/, keyCode, event.getUnicodeChar());
			
			return keyCode == KeyEvent.KEYCODE_BACK || (keyCode >= KeyEvent.KEYCODE_BUTTON_A && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e)
		{
			// The event is read from a copy made with MotionEvent.obtain.
			MotionEvent _event = MotionEvent.obtain(e);
			
	        // The masked action code is passed through unchanged; -1 for anything else
	        int action = -1;
	        switch (_event.getAction() & MotionEvent.ACTION_MASK)
	        {    
            	case MotionEvent.ACTION_DOWN:
            	{
        			action = MotionEvent.ACTION_DOWN;
            		break;
            	}            
				case MotionEvent.ACTION_UP:
	            {
	    			action = MotionEvent.ACTION_UP;
	            	break;
	            } 
            	case MotionEvent.ACTION_MOVE:
            	{
        			action = MotionEvent.ACTION_MOVE;
        			break;
            	}	            
	            case MotionEvent.ACTION_CANCEL:
	            {
	    			action = MotionEvent.ACTION_CANCEL;
	            	break;
	            } 
	            case MotionEvent.ACTION_OUTSIDE:
	            {
	    			action = MotionEvent.ACTION_OUTSIDE;
	            	break;
	            } 
            	case MotionEvent.ACTION_POINTER_DOWN:
            	{
        			action = MotionEvent.ACTION_POINTER_DOWN;
            		break;
            	}            
	            case MotionEvent.ACTION_POINTER_UP:
	            {
	    			action = MotionEvent.ACTION_POINTER_UP;
	            	break;
	            } 
	        }
			
	        // Every pointer is sent with the same action. Example: two fingers down and the second
	        // lifts gives two ACTION_POINTER_UP calls, one per pointer id.
	        int pointerCount = _event.getPointerCount();
			for(int n=0; n<pointerCount; n++)
			{
				// The stable pointer id goes to native code, while coordinates are read by index
				// n.
				int idx = _event.getPointerId(n);
				NativeHelpers.nativeTouchEvent(action, idx, _event.getX(n), _event.getY(n));
			}
			
			return true;
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
			Log.d(TAG, "surfaceChanged, w=" + w + ", h=" + h);
			// Called with the new size on every surface change, including the first one after
			// creation.
			NativeHelpers.nativeResizeWindow(w, h);
		}

		public void surfaceCreated(SurfaceHolder holder)
		{
			Log.d(TAG, "surfaceCreated");
			NativeHelpers.nativeSetSurface(holder.getSurface());
		}

		public void surfaceDestroyed(SurfaceHolder holder)
		{
			Log.d(TAG, "surfaceDestroyed");
			// Passing null tells native code the surface it was given in surfaceCreated is no
			// longer available.
			NativeHelpers.nativeSetSurface(null);
		}
	}
}
