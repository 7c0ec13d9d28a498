/*
 * Tests the rating prompt and the survey it can lead to. run.prefs seeds stored settings before
 * launch. event() reports a significant event and returns any dialog it newly showed. view() and
 * tap() find dialog controls by resource id name in the game's package, so game must be set by
 * launching before they are used. The outcomes checked are the review URL the game starts, the
 * survey form posted to "/3/survey.php", and the session report.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.pelronix.engine.BaseActivity;
import com.pelronix.engine.ShadowNativeHelpers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeHelpers.class)
public class bfgRatingTest
{
	/**
	 * The review URL seeded into settings; "yes" and the main-menu rate action are expected to
	 * open exactly this.
	 */
	private static final String REVIEW = "market://details?id=com.pelronix.engine";
	private final AppRun run = new AppRun();
	/**
	 * Set by each test at launch; view() reads the game's resources and package name from it.
	 */
	private BaseActivity game;

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	/** Tells the library about a significant event and returns the dialog shown for it, or null. */
	private Dialog event(Activity activity)
	{
		// Uses the same before-and-after count as the other UI tests: a dialog is returned only if
		// the shown list grew.
		int before = ShadowDialog.getShownDialogs().size();
		bfgRating.sharedInstance().userDidSignificantEvent(activity);
		AppRun.idle();
		return (ShadowDialog.getShownDialogs().size() > before) ? ShadowDialog.getLatestDialog() : null;
	}

	private <T extends View> T view(Dialog dialog, String name)
	{
		return dialog.findViewById(game.getResources().getIdentifier(name, "id", game.getPackageName()));
	}

	private void tap(Dialog dialog, String button)
	{
		view(dialog, button).performClick();
		AppRun.idle();
	}

	@Test
	public void significantEventPromptsAndYesOpensTheReviewPageForGood() throws Exception
	{
		run.prefs.put("review_url", REVIEW);
		game = run.launch().get();
		Dialog prompt = event(game);
		TextView text = view(prompt, "ratings_alert_text");
		// The prompt text includes the app's name, "Engine".
		assertEquals("If you enjoy playing Engine, would you take a moment to rate it? Thanks for your support!", text.getText().toString());

		tap(prompt, "positive_button");
		assertFalse(prompt.isShowing());
		assertEquals(REVIEW, AppRun.started(game).toString());
		// Even after ratings are enabled again, "yes" suppresses the prompt for good, and the
		// main-menu rate button is hidden.
		bfgRating.sharedInstance().enableRatingsPrompt();
		assertNull(event(game));
		assertFalse(bfgRating.sharedInstance().canShowMainMenuRateButton());
		String report = run.report();
		// The report is the failure message, so a failing check prints what was sent.
		assertTrue(report, report.contains("ratePromptType=yes") && report.contains("sessionEndedType=rate"));
	}

	@Test
	public void promptWaitsWhileDisabledOfflineUnderBrandingOrOpen() throws Exception
	{
		run.prefs.put("review_url", REVIEW);
		// A stored value of 0 disables the prompt until enableRatingsPrompt is called.
		run.prefs.put("ratings_prompt", 0);
		game = run.launch().get();
		assertNull(event(game));
		bfgRating.sharedInstance().enableRatingsPrompt();

		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saves the current network so it can be restored after the offline check.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertNull(event(game));
		shadowOf(cm).setActiveNetworkInfo(online);

		// An event raised from the branding screen shows nothing.
		assertNull(event(Robolectric.buildActivity(bfgBrandingViewController.class).create().get()));

		Dialog prompt = event(game);
		assertNotNull(prompt);
		// While a prompt is open, another event adds no second dialog.
		assertNull(event(game));
		tap(prompt, "neutral_button");
		assertFalse(prompt.isShowing());
		// The neutral button closes the prompt without starting anything, so a later event prompts
		// again.
		assertNull(AppRun.started(game));
		assertNotNull(event(game));
	}

	@Test
	public void noOpensTheSurveyWhoseSubmitSendsItAndThanks() throws Exception
	{
		run.prefs.put("review_url", REVIEW);
		game = run.launch().get();
		// "No" on the prompt opens the survey as the newest dialog.
		tap(event(game), "negative_button");
		Dialog survey = ShadowDialog.getLatestDialog();
		tap(survey, "checkbox_confused");
		tap(survey, "checkbox_tech_issue");
		((TextView) view(survey, "edittext_comments")).setText("too hard");
		tap(survey, "btnSubmit");
		assertFalse(survey.isShowing());
		Dialog thanks = ShadowDialog.getLatestDialog();
		assertTrue(thanks.isShowing() && thanks != survey);
		AppRun.await(() -> !run.requests("/3/survey.php").isEmpty());
		// The form body is URL-decoded before splitting on "&", so the comment reads as "too
		// hard".
		List<String> sent = Arrays.asList(URLDecoder.decode(run.requests("/3/survey.php").get(0).body, StandardCharsets.UTF_8).split("&"));
		// The two checked boxes are sent as 1 and the unchecked one as 0.
		assertTrue(sent.toString(), sent.containsAll(Arrays.asList("sv1=1", "sv2=0", "sv3=1", "feedback=too hard")));
		tap(thanks, "positive_button");
		// After the survey, further events no longer prompt.
		assertNull(event(game));

		// The main-menu feedback action opens a new dialog even though the prompt is suppressed.
		bfgRating.sharedInstance().mainMenuGiveFeedback(game);
		AppRun.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() != thanks);
		bfgRating.sharedInstance().mainMenuRateApp();
		assertEquals(REVIEW, AppRun.started(game).toString());
	}
}
