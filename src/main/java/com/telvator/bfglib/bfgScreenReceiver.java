package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the screen on/off broadcasts that the activities register for. Turning the screen off
 * resigns a resumed app, which ends its session; turning it back on is left to the activity's own
 * resume, which waits for the keyguard to go.
 */
public class bfgScreenReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any other action, ACTION_SCREEN_ON included, does nothing here; resuming comes from the
		// activity or bfgUserPresentReceiver.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
		{
			bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
			// Only a resumed app resigns, so the stop that usually follows does not end the
			// session a second time.
			if ((manager != null) && bfgManager.activitiesStateResumed())
			{
				manager.attemptToResignApplication();
			}
		}
	}
}
