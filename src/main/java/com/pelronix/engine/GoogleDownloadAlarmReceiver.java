/*
 * Restarts the expansion-file download when the alarm fires. A pending intent that reopens
 * BaseActivity goes with GoogleDownloaderService to the marshaller, which starts the service only
 * if the download is still needed. A missing-package error is logged rather than thrown.
 */
package com.pelronix.engine;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Alarm set by the downloader service: restarts the expansion file download if it is still
 * required.
 */
public class GoogleDownloadAlarmReceiver extends BroadcastReceiver
{
	private static final String TAG = "ERSEngine::GoogleDownloadAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent launchIntent = new Intent(context, BaseActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP reuses a
		// running BaseActivity.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		try
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, GoogleDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The failure is only logged, so the alarm ends without restarting anything.
			Log.e(TAG, "exception in onReceive: " + e.toString());
		}
	}
}
