/*
 * Tracks an expansion-file download run by GoogleDownloaderService and exposes its byte counts,
 * speed, time left and a coarse status code to the engine. beginDownload either resumes through an
 * already connected service proxy, or asks the downloader library to start the service and then
 * connects a client stub. The library calls back onServiceConnected, onDownloadProgress and
 * onDownloadStateChanged, which update the fields that the synchronized getters read. Status and
 * progress fields are guarded by this object's monitor, while the stub and service references are
 * not. onSuspendActivity and onResumeActivity disconnect and reconnect the stub around the
 * activity lifecycle.
 */
package com.pelronix.engine;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class SideloaderClient implements IDownloaderClient
{
	private static final String TAG = "ERSEngine::SideloaderClient";
	
	/**
	 * Values returned by getDownloadStatus, which fold the library's many download states into
	 * four codes.
	 */
	public static final int GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS = 0;
	public static final int GOOGLE_DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
	public static final int GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;
	public static final int GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;
	
	/**
	 * Set only in onServiceConnected. It is null until then and is cleared again after a completed
	 * download, which sends beginDownload down the start path.
	 */
	private IDownloaderService mRemoteService = null;
	private Runnable mStatusChangeCallback = null;
	private IStub mDownloaderClientStub = null;
	private int mDownloadCurrentSpeed = 0;
	private int mDownloadTimeRemaining = 0;
	private int mDownloadCurrentBytes = 0;
	private int mDownloadTotalBytes = 0;
	/**
	 * Starts as in progress, so a caller polling before any callback reads 0.
	 */
	private int mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS;
	
	public void beginDownload(Activity activity)
	{
		// A connected service means a download session already exists, so it is asked to continue
		// rather than starting a new one.
		if(mRemoteService != null)
		{
			synchronized(this)
			{
				mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS;
			}
			mRemoteService.requestContinueDownload();
		}
		else 
		{
			try
			{
		        Intent intent = activity.getIntent();
		        // The relaunch intent copies the current activity's action and categories so the
		        // notification returns to this activity. NEW_TASK with CLEAR_TOP reuses an
		        // existing instance instead of stacking a new one.
		        Intent launchIntent = new Intent(activity, activity.getClass());
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchIntent.setAction(intent.getAction());
				Log.v(TAG, "expansion file service: check download");
				if (intent.getCategories() != null)
				{
				    for (String category : intent.getCategories())
				    	launchIntent.addCategory(category);
				}
				
				// Build PendingIntent used to open this application when Notification is pressed
				PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		        // Request to start the download
		        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
		        		activity, pendingIntent, GoogleDownloaderService.class);
		        
		        // Any result other than NO_DOWNLOAD_REQUIRED means the service was started, so a
		        // stub is created and connected to receive its callbacks.
		        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
				{
		        	Log.v(TAG, "expansion file service: download initiated");
		        	synchronized(this)
		        	{
		        		mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS;
		        	}
					// The DownloaderService has started downloading the files, connect to receive progress
		        	mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GoogleDownloaderService.class);
		        	mDownloaderClientStub.connect(activity);
				}
				else 
				{
					// The files are already downloaded
					Log.v(TAG, "expansion file service: no download required");
					synchronized(this)
					{
						// The files are already present, so success is reported and the callback
						// fired at once, because no service callbacks will follow.
						mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_COMPLETED_SUCCESS;
					}
					if(mStatusChangeCallback != null)
						mStatusChangeCallback.run();
				}
			}
			catch(PackageManager.NameNotFoundException e)
			{
				// Status is left unchanged here and no callback runs.
				Log.v(TAG, "expansion file service: exception occured, download not started");
			}
		}
	}
	
	public int getCurrentDownloadSpeed() {
		synchronized(this) { return mDownloadCurrentSpeed; }
	}
	
	public int getDownloadCurrentBytes() {
		synchronized(this) { return mDownloadCurrentBytes; }
	}
	
	public int getDownloadStatus() {
		synchronized(this) { return mDownloadCurStatus; }
	}
	
	public int getDownloadTimeRemaining() {
		synchronized(this) { return mDownloadTimeRemaining; }
	}
	
	public int getDownloadTotalBytes() {
		synchronized(this) { return mDownloadTotalBytes; }
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		synchronized(this)
		{
			// The fields are zeroed first so that a value whose read throws stays 0 rather than
			// keeping the previous update's number.
			mDownloadCurrentSpeed = 0;
			mDownloadTimeRemaining = 0;
			mDownloadCurrentBytes = 0;
			mDownloadTotalBytes = 0;
			try {
				mDownloadCurrentSpeed = (int) progress.mCurrentSpeed;
			} catch (Exception e) { }
			try {
				// Converts milliseconds to seconds, for example 45000 becomes 45.
				mDownloadTimeRemaining = (int) ((progress.mTimeRemaining) / 1000);
			} catch (Exception e) { }
			try {
				// The byte counts are cast to int, so totals above Integer.MAX_VALUE (about 2 GB)
				// wrap.
				mDownloadCurrentBytes = (int) progress.mOverallProgress;
			} catch (Exception e) { }
			try {
				mDownloadTotalBytes = (int) progress.mOverallTotal;
			} catch (Exception e) { }
		}
		if(mStatusChangeCallback != null)
			mStatusChangeCallback.run();
	}

	@Override
	public void onDownloadStateChanged(int newState)
	{
		boolean cleanEnding = false;
		// Any state not listed falls to default and counts as an error.
		switch (newState)
		{
		//--------------------------------------------------------------------------------
        // These statuses indicate activity from the State that will have some subsequent state after it unless the download fails
        //--------------------------------------------------------------------------------
        case IDownloaderClient.STATE_CONNECTING:
        case IDownloaderClient.STATE_FETCHING_URL:
        case IDownloaderClient.STATE_IDLE:
        	break;
        // Waiting for cellular permission is reported as an error, not as a user pause.
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        	synchronized(this)
			{
				mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
			}
        	break;
		// These statuses indicate remote or behind the scenes activity.
        case IDownloaderClient.STATE_PAUSED_ROAMING:
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
        	synchronized(this)
			{
				mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
			}
        	Log.v(TAG, "expansion file service: state changed to Forcibly Paused");
        	break;
        	// These statuses indicate a problem after which the activity is not expected to proceed.
        case IDownloaderClient.STATE_FAILED:
        // These failures drop the stub, so the lifecycle methods stop touching it. mRemoteService
        // stays set, so a later beginDownload calls requestContinueDownload on it.
        case IDownloaderClient.STATE_FAILED_CANCELED:
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
        	Log.v(TAG, "expansion file service: state changed to Failed");
        	synchronized(this)
			{
				mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
			}
        	mDownloaderClientStub = null;
        	break;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:          
			Log.v(TAG, "expansion file service: state changed to Paused By Request");
			synchronized(this)
	  		{
				mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_BY_USER;
	  		}
			break;
        case IDownloaderClient.STATE_DOWNLOADING:
        	Log.v(TAG, "expansion file service: state changed to Downloading");
			synchronized(this)
	  		{
				mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS;
	  		}
			break;
        case IDownloaderClient.STATE_COMPLETED:
        	synchronized(this)
	  		{
        		mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_COMPLETED_SUCCESS;
	  		}
        	cleanEnding = true;
        	Log.v(TAG, "expansion file service: download completed");
        	break;

		default:
			synchronized(this)
	  		{
				mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
	  		}
		}
		// Only completion clears both references, so a later beginDownload asks the library again
		// whether a download is required.
		if(cleanEnding)
		{
			mDownloaderClientStub = null;
			mRemoteService = null;
		}
		// Runs for every state, including those that leave the status unchanged.
		if(mStatusChangeCallback != null)
			mStatusChangeCallback.run();
	}
	
	protected void onResumeActivity(Activity activity)
	{
		if(mDownloaderClientStub != null)
			mDownloaderClientStub.connect(activity);
	}

	@Override
	public void onServiceConnected(Messenger service)
	{
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(service);
		// Relies on mDownloaderClientStub having been created in beginDownload before connect.
		// Handing over the stub's messenger lets the service send progress and state callbacks to
		// this object.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}
	
	protected void onSuspendActivity(Activity activity)
	{
		// Disconnects the stub from the activity; onResumeActivity reconnects the same stub.
		if(mDownloaderClientStub != null)
			mDownloaderClientStub.disconnect(activity);
	}
	
	public void pauseDownload()
	{
		// Does nothing without a connected service. The status changes later, when the service
		// reports STATE_PAUSED_BY_REQUEST.
		if(mRemoteService != null)
		{
			Log.v(TAG, "expansion file service: pause download");
			mRemoteService.requestPauseDownload();
		}
	}
	
	/**
	 * The callback runs synchronously from beginDownload and from both callbacks, after the status
	 * lock has been released.
	 */
	public void setDownloadStatusChangeCallback(Runnable cb) {
		mStatusChangeCallback = cb;
	}
}
