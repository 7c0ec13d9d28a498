/*
 * Tests the library's session lifecycle and startup settings against the ServicesServer held by
 * the AppRun. Session-end reports arrive at /3/session.php, and each test reads their form fields
 * with field. launched waits for the single startup request, and endSession pauses and stops the
 * activity and returns the body of the given report. The tests check report contents, session
 * start types, keyguard handling and queued reports while the service is down. They also check
 * that startup settings are applied and that a garbled reply changes nothing.
 */
package com.telvator.bfglib;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelronix.engine.BaseActivity;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import services.ServicesServer;

import static com.telvator.bfglib.AppRun.await;
import static com.telvator.bfglib.AppRun.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class bfgManagerInternalTest
{
	private static final String SESSION = "/3/session.php";
	private final AppRun run = new AppRun();
	/**
	 * Counts startup-settings notifications; the observer is registered by the method name
	 * "settingsUpdated", so renaming it breaks the registration.
	 */
	public int settingsUpdates = 0;

	public void settingsUpdated(NSNotification notification)
	{
		settingsUpdates++;
	}

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	private ActivityController<BaseActivity> launched() throws Exception
	{
		ActivityController<BaseActivity> app = run.launch();
		// Returns only after exactly one startup request reached the server.
		await(() -> run.requests(ServicesServer.STARTUP_PATH).size() == 1);
		return app;
	}

	/**
	 * count is 1-based, the number of session reports expected so far; the body of the last of
	 * them is returned.
	 */
	private String endSession(ActivityController<BaseActivity> app, int count) throws Exception
	{
		app.pause().stop();
		await(() -> run.requests(SESSION).size() == count);
		return run.requests(SESSION).get(count - 1).body;
	}

	@Test
	public void sessionEndedByTheResignIsSentToTheReportingService() throws Exception
	{
		// Playtime is seeded at 100 seconds before launch so its growth can be checked against the
		// reported duration.
		run.prefs.put("game_playtime", 100);
		ActivityController<BaseActivity> app = launched();
		bfgGameReporting.sharedInstance().logLevelStart("1");
		bfgGameReporting.sharedInstance().logLevelStart("2");

		String body = endSession(app, 1);

		assertEquals("launch", field(body, "sessionStartedType"));
		assertEquals("FAS", field(body, "sessionEndedType"));
		assertEquals(bfgSettings.getString("session_id", null), field(body, "sessionID"));
		assertTrue(field(body, "sessionStartTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(field(body, "sessionEndTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Level ids are joined with ", " in the order started.
		assertEquals("1, 2", field(body, "levelsStartIDs"));
		assertEquals("2", field(body, "levelsStartCount"));
		long duration = (long) Double.parseDouble(field(body, "sessionDuration"));
		long playtime = bfgSettings.getLong("game_playtime", 0);
		// The stored playtime is the seed plus the session, within a second of rounding, e.g.
		// duration 3.4 parses to 3, so playtime must lie between 103 and 104.
		assertTrue(playtime >= 100 + duration && playtime <= 101 + duration);
		// Playtime is sent with %f in the US locale, e.g. 103.000000.
		assertEquals(String.format(Locale.US, "%f", (double) playtime), field(body, "playtime"));
	}

	@Test
	public void laterSessionsStartAsResumesOrDeepLinksWithTheirOwnEndEvent() throws Exception
	{
		ActivityController<BaseActivity> app = launched();
		String firstId = bfgSettings.getString("session_id", null);
		endSession(app, 1);

		// Restarting opens a new session with a new id.
		app.restart().resume();
		assertFalse(firstId.equals(bfgSettings.getString("session_id", null)));
		// The end event set here applies to this session only; the next report is back to FAS.
		bfgManager.sharedInstance().setSessionEndEvent("gamefinder");
		String second = endSession(app, 2);
		assertEquals("resume", field(second, "sessionStartedType"));
		assertEquals("gamefinder", field(second, "sessionEndedType"));

		// A VIEW intent with a URI makes the next session start as deep_link.
		app.get().setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=game")));
		app.restart().resume();
		String third = endSession(app, 3);
		assertEquals("deep_link", field(third, "sessionStartedType"));
		assertEquals("FAS", field(third, "sessionEndedType"));

		// The game resumes the library without naming an activity.
		AppRun.manager().attemptToResumeApplication();
		AppRun.manager().attemptToResignApplication();
		await(() -> run.requests(SESSION).size() == 4);
		assertEquals("resume", field(run.requests(SESSION).get(3).body, "sessionStartedType"));
	}

	@Test
	public void aResumeBehindTheKeyguardStartsTheSessionOnUnlockAndScreenOffEndsIt() throws Exception
	{
		KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
		// Restricted input mode stands for the locked screen; the launch then starts no session
		// and sends no request at all.
		shadowOf(keyguard).setInRestrictedInputMode(true);
		ActivityController<BaseActivity> app = run.launch();
		AppRun.settle();
		assertNull(bfgSettings.get("session_id"));
		assertEquals(0, run.server.requests().size());

		shadowOf(keyguard).setInRestrictedInputMode(false);
		// ACTION_USER_PRESENT starts the delayed session, which sends the startup request.
		app.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		await(() -> run.requests(ServicesServer.STARTUP_PATH).size() == 1);
		assertTrue(bfgManager.activitiesStateResumed());

		app.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		await(() -> run.requests(SESSION).size() == 1);
		assertEquals("launch", field(run.requests(SESSION).get(0).body, "sessionStartedType"));
		assertFalse(bfgManager.activitiesStateResumed());
	}

	@Test
	public void reportsStayQueuedUntilTheReportingServiceTakesThem() throws Exception
	{
		// Starting and stopping a server yields a URL that refuses connections.
		ServicesServer down = new ServicesServer();
		String deadUrl = down.start();
		down.stop();
		run.prefs.put("reporting_service", deadUrl);
		ActivityController<BaseActivity> app = launched();
		app.pause().stop();
		// The failed send is logged once under bfgReportingQueue and the report stays in the
		// preferences queue as a one-element vector.
		await(() -> ShadowLog.getLogsForTag("bfgReportingQueue").size() == 1);
		Object stored = bfgUtils.readFromPrefs(RuntimeEnvironment.getApplication(), "bfglib_settings", null).get("reporting_queue");
		assertEquals(1, ((Vector<?>) stored).size());

		// With the service reachable again, the survey send also delivers the queued report:
		// startup, then session, then survey.
		bfgSettings.set("reporting_service", run.server.baseUrl());
		bfgReporting.sharedInstance().sendSurveyData(true, false, true, "more levels");
		await(() -> run.requests("/3/survey.php").size() == 1);

		List<ServicesServer.Request> sent = run.server.requests();
		assertEquals(SESSION, sent.get(1).path);
		String survey = sent.get(2).body;
		// Survey booleans are sent as 1 and 0.
		assertEquals("1", field(survey, "sv1"));
		assertEquals("0", field(survey, "sv2"));
		assertEquals("1", field(survey, "sv3"));
		assertEquals("more levels", field(survey, "feedback"));
		// The queue key is removed once everything has been sent.
		await(() -> bfgSettings.getDictionaryArray("reporting_queue", null) == null);
	}

	@Test
	public void startupSettingsFromTheServiceAreApplied() throws Exception
	{
		run.server.setStartupSettings("{\"package_version\":\"7\",\"ratings_prompt\":\"0\",\"app_id\":\"42\","
				+ "\"newsletter\":{\"newsletter_subscribed\":\"no\",\"MID\":\"m1\"},"
				+ "\"ad_url\":\"" + run.server.baseUrl() + "/ads.zip?v=1\","
				+ "\"kontagent\":{\"api_key1\":\"KT\",\"start_datetime\":\"2000-01-01 00:00:00\"}}");
		ActivityController<BaseActivity> app = launched();
		await(() -> run.requests("/ads.zip").size() > 0);

		String query = run.requests(ServicesServer.STARTUP_PATH).get(0).query;
		// The first startup request reports package_version 0, since none is stored yet.
		assertEquals("0", field(query, "package_version"));
		// BFGUDID is 40 lowercase hex digits and is sent as bfgudid.
		assertTrue(bfgSettings.getString("BFGUDID", "").matches("[0-9a-f]{40}"));
		assertEquals(bfgSettings.getString("BFGUDID", null), field(query, "bfgudid"));
		assertEquals("7", bfgSettings.getString("package_version", null));
		assertEquals("42", bfgSettings.getString("app_id", null));
		assertEquals("m1", bfgSettings.getString("MID", null));
		// newsletter_subscribed "no" leaves the key unset; "yes" in the next test stores it.
		assertNull(bfgSettings.get("newsletter_subscribed"));
		// ratings_prompt "0" from the service keeps the rating conditions from being met.
		assertFalse(bfgRating.sharedInstance().ratingConditionsHaveBeenMet(app.get()));
		// The api key from the nested kontagent object reaches that tag's first log line.
		assertTrue(ShadowLog.getLogsForTag("Kontagent").get(0).msg.contains("apiKey=KT"));
	}

	@Test
	public void aLaterStartupRequestSendsTheStoredVersionAndAGarbledReplyChangesNothing() throws Exception
	{
		run.server.setStartupSettings("{\"package_version\":\"7\",\"ratings_prompt\":\"1\",\"newsletter\":{\"newsletter_subscribed\":\"yes\"}}");
		// The stored ratings_prompt is 0 but the service answers 1; after launch the conditions
		// are met, so the service's value replaced the stored one.
		run.prefs.put("ratings_prompt", "0");
		ActivityController<BaseActivity> app = launched();
		AppRun.settle();
		// Added after the first settings were applied, so only later updates count.
		NSNotificationCenter.defaultCenter().addObserver(this, "settingsUpdated", bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null);
		assertTrue(bfgRating.sharedInstance().ratingConditionsHaveBeenMet(app.get()));
		assertEquals("yes", bfgSettings.getString("newsletter_subscribed", null));

		// Truncated JSON as the second startup reply.
		run.server.setStartupSettings("{\"package_version\":\"8\",\"ratings_prompt\":");
		endSession(app, 1);
		app.restart().resume();
		await(() -> run.requests(ServicesServer.STARTUP_PATH).size() == 2);
		AppRun.settle();

		// The second request sends the stored 7; the garbled reply leaves it at 7 and posts no
		// update notification.
		assertEquals("7", field(run.requests(ServicesServer.STARTUP_PATH).get(1).query, "package_version"));
		assertEquals("7", bfgSettings.getString("package_version", null));
		assertEquals(0, settingsUpdates);
	}
}
