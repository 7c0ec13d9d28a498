package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the manager when an activity resumes behind the keyguard. Once the user unlocks
 * the device, the app resumes with the top-most (resumed) activity, which starts the session.
 */
public class bfgUserPresentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
		{
			bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
			// Skipped when already resumed, so an unlock while the app is resumed does not start a
			// second session.
			if ((manager != null) && !bfgManager.activitiesStateResumed())
			{
				manager.attemptToResumeApplication(manager.getTopMostViewController());
			}
		}
	}
}
