package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that bfgLocalNotificationManager schedules and hands each one to it, which
 * posts the matching notification. The alarm may fire in a new process, so the manager is set up
 * from the receiver's context first (that does nothing when it already exists).
 */
public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The application context is passed so the manager does not keep this receiver's
		// short-lived context.
		bfgLocalNotificationManager.initializeWithContext(context.getApplicationContext());
		bfgLocalNotificationManager.sharedInstance().processAlarmIntent(intent);
	}
}
