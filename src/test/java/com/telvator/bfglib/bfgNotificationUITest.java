/*
 * Tests the startup prompt from the stub server's settings through to the dialog and what a tap on
 * it does. Each test serves a body built by prompts() and launches the game through AppRun. It
 * then reads the newest alert dialog from Robolectric's shown-dialog list. settingsArrived and
 * restart share a count of shown dialogs, so a test can tell whether a new arrival of settings
 * brought a new dialog. Taps idle the main looper first, so the started activity, the
 * "notificationsshown.pb" pasteboard record and the session report can be checked afterwards.
 */
package com.telvator.bfglib;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelronix.engine.BaseActivity;
import com.pelronix.engine.ShadowNativeHelpers;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeHelpers.class)
public class bfgNotificationUITest
{
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own AppRun, and
	 * tearDown stops it.
	 */
	private final AppRun run = new AppRun();

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	/**
	 * Builds one prompt with id 7 whose "Read" button carries the link. A null linkType leaves the
	 * key out instead of sending null. For example, linkType "internal" ends the button as
	 * {"link":"...","linkType":"internal"}.
	 */
	private static String prompts(String modified, String link, String linkType)
	{
		return "{\"prompts\":[{\"messageId\":7,\"modifiedDateTime\":\"" + modified + "\",\"title\":\"News\",\"message\":\"A new game\","
				+ "\"cancelButtonTitle\":\"Later\",\"otherButtonTitle\":{\"Read\":{\"link\":\"" + link + "\"" + ((linkType != null) ? ",\"linkType\":\"" + linkType + "\"" : "") + "}}}]}";
	}

	/** Waits for the startup settings to arrive for the count-th time, then returns the dialog they brought, or null. */
	private AlertDialog settingsArrived(int count, int before) throws Exception
	{
		// Counts how often the settings-updated name appears in run.names(). Count 2 therefore
		// means the second arrival, after one restart.
		AppRun.await(() -> Collections.frequency(run.names(), "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED") == count);
		// A dialog counts only if the shown list grew past the baseline. Otherwise the result is
		// null, which is how a test asserts that a prompt was not shown again.
		return (ShadowDialog.getShownDialogs().size() > before) ? ShadowAlertDialog.getLatestAlertDialog() : null;
	}

	/** Leaves and resumes the app, which asks for the startup settings again; returns the dialogs shown before. */
	private static int restart(BaseActivity game)
	{
		// Taken before resigning, so the caller can pass it to settingsArrived as the baseline.
		int before = ShadowDialog.getShownDialogs().size();
		AppRun.manager().attemptToResignApplication();
		AppRun.manager().attemptToResumeApplication(game);
		return before;
	}

	private static void tap(AlertDialog dialog, int button)
	{
		// Clicks the dialog's real button, then idles so the work posted by the click runs before
		// any assertion.
		dialog.getButton(button).performClick();
		AppRun.idle();
	}

	private static String shownRecord()
	{
		// The record is keyed by message id, then by package name, and holds the modification time
		// that was shown.
		return bfgUtils.getPasteboardItem("notificationsshown.pb").toString();
	}

	@Test
	public void startupPromptOpensItsInternalLinkInTheBrowserAndIsRecorded() throws Exception
	{
		// An "internal" link is expected to open in bfgWebBrowser, not leave the app.
		run.server.setStartupSettings(prompts("2024-01-02 10:00:00", "http://VAR_COUNTRY_CODE.vendor.example/news", "internal"));
		BaseActivity game = run.launch().get();
		// This is the first arrival and no dialog was shown before it, so the baseline is 0.
		AlertDialog prompt = settingsArrived(1, 0);
		assertEquals("News", shadowOf(prompt).getTitle().toString());
		assertEquals("A new game", shadowOf(prompt).getMessage().toString());

		tap(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals(bfgWebBrowser.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertEquals("{7={com.pelronix.engine=2024-01-02 10:00:00}}", shownRecord());
	}

	@Test
	public void promptShowsOncePerModificationAndItsExternalLinkNavigates() throws Exception
	{
		// a link without a link type leaves the app too
		run.server.setStartupSettings(prompts("2024-01-02 10:00:00", "market://details?id=com.example.news", null));
		BaseActivity game = run.launch().get();
		tap(settingsArrived(1, 0), DialogInterface.BUTTON_POSITIVE);
		// A link with no link type is expected to be started as given, like an external one.
		assertEquals("market://details?id=com.example.news", AppRun.started(game).toString());

		// The modifiedDateTime matches the one already recorded, so the second arrival shows no
		// dialog.
		assertNull(settingsArrived(2, restart(game)));

		// A later modifiedDateTime makes message 7 count as new and show again.
		run.server.setStartupSettings(prompts("2024-02-01 10:00:00", "market://details?id=com.example.news", "external"));
		tap(settingsArrived(3, restart(game)), DialogInterface.BUTTON_NEGATIVE);
		// The negative ("Later") button starts nothing.
		assertNull(AppRun.started(game));
		// The new time replaces the old one under the same id and package.
		assertEquals("{7={com.pelronix.engine=2024-02-01 10:00:00}}", shownRecord());
		String report = run.report();
		// The report is passed as the failure message, so a failing check prints what was actually
		// sent.
		assertTrue(report, report.contains("notificationShownID=7") && report.contains("notificationResponse=cancel"));
	}
}
