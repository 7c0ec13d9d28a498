/*
 * Base activity that reports its lifecycle to bfgManager: creation, pause, resume, stop and
 * finishing, whether through finish or the back key, are each passed on with the activity itself.
 * While it exists it holds a receiver for screen on and off broadcasts, so subclasses overriding
 * these methods must call the super versions.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class bfgActivity extends FragmentActivity {
	private BroadcastReceiver screenReceiver;

	@Override
	public void finish() {
		super.finish();
		bfgManager.activityFinished(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		bfgManager.activityFinished(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final IntentFilter theFilter = new IntentFilter();
		/** System Defined Broadcast */
		theFilter.addAction(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new bfgScreenReceiver();
		registerReceiver(screenReceiver, theFilter);

		bfgManager.activityCreated(this);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate; both go through the same field, so it
		// must keep that instance.
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		bfgManager.pause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bfgManager.resume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		bfgManager.stop(this);
	}
}
