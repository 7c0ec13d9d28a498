/*
 * Robolectric tests of when the library opens its promo dashboard, driven by dashboard preferences
 * seeded on the AppRun before launch. Each test launches the game with the native calls replaced
 * by ShadowNativeHelpers and checks that the engine still received onCreate. It then reads the
 * next started activity to see whether the dashboard controller was opened. One test walks the run
 * countdown and the resign/resume timeout; the other runs with no connection and checks the
 * report.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelronix.engine.BaseActivity;
import com.pelronix.engine.ShadowNativeHelpers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeHelpers.class)
public class bfgDashboardTest
{
	/**
	 * One AppRun per test instance; tearDown stops it so no launched game leaks into the next
	 * test.
	 */
	private final AppRun run = new AppRun();

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	private static String dashboardStarted(BaseActivity game)
	{
		android.content.Intent intent = shadowOf(game).getNextStartedActivity();
		// Null when nothing was started, so the assertions can tell "no dashboard" apart from the
		// class name of the activity that was.
		return (intent != null) ? intent.getComponent().getShortClassName() : null;
	}

	@Test
	public void countdownSkipsResumesAndTimeoutCountsFromTheLastResign() throws Exception
	{
		// The run countdown starts at 1 and the launch only uses it up: the dashboard stays closed
		// and the stored count reads 0 afterwards.
		run.prefs.put("dashboard_active", 1);
		run.prefs.put("dashboard_show_after_this_many_runs", 1);
		run.prefs.put("dashboard_timeout", 1);
		BaseActivity game = run.launch().get();
		assertNull(dashboardStarted(game));
		assertTrue(ShadowNativeHelpers.calls.contains("onCreate"));
		assertEquals(0, bfgSettings.getInteger("dashboard_show_after_this_many_runs", -1));

		bfgManagerInternal manager = AppRun.manager();
		// A resign followed at once by a resume stays inside the timeout, so nothing opens, though
		// the resumed notification is still posted.
		manager.attemptToResignApplication();
		manager.attemptToResumeApplication(game);
		assertNull(dashboardStarted(game));
		assertTrue(run.names().contains("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED"));

		manager.attemptToResignApplication();
		// This pause of 2.1 s is longer than the first pair's, and only this resume opens the web
		// view controller, so the timeout counts from the latest resign.
		Thread.sleep(2100);
		manager.attemptToResumeApplication(game);
		assertEquals("com.telvator.bfglib.bfgwebview.bfgWebGDNViewController", dashboardStarted(game));
	}

	@Test
	public void offlineTheDashboardRecordsNoInternetAndContinues() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is Wi-Fi but in the disconnected state, so the library sees no
		// connection while launching.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		run.prefs.put("dashboard_active", 1);
		BaseActivity game = run.launch().get();
		assertNull(dashboardStarted(game));
		assertTrue(ShadowNativeHelpers.calls.contains("onCreate"));
		assertTrue(run.report().contains("gdnNoInternet=1"));
	}
}
