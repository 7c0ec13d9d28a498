/*
 * Checks that the splash newsletter action starts a mail chooser for a result and fills the mail
 * with the library's address, subject and a body that ends in the device identifier. It also
 * checks that the subscription is recorded in the settings preferences and counted in the run's
 * report. Each test launches the game through an AppRun, which tearDown stops afterwards.
 */
package com.telvator.bfglib;

import android.content.Intent;

import com.pelronix.engine.BaseActivity;
import com.pelronix.engine.ShadowNativeHelpers;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeHelpers.class)
public class bfgSplashTest
{
	/**
	 * Each test instance gets its own run, and tearDown stops it after every test.
	 */
	private final AppRun run = new AppRun();

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	@Test
	public void newsletterOpensTheMailChooserAndIsRecordedAsSent() throws Exception
	{
		BaseActivity game = run.launch().get();
		bfgSplash.displayNewsletter(game);
		ShadowActivity.IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(1001, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "newsletter@vendor.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Sign me up for the newsletter", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Please sign me up for news about new games and special offers.\n\nGame: engine\nDevice: " + bfgUtils.bfgUDID(), mail.getStringExtra(Intent.EXTRA_TEXT));
		// bfgUDID must be 40 lowercase hex characters. The body check above compares against the
		// same call, so on its own it would not catch a malformed identifier.
		assertTrue(bfgUtils.bfgUDID().matches("[0-9a-f]{40}"));

		// The subscription flag is read back with readFromPrefs from the bfglib_settings store and
		// must equal Boolean true.
		assertTrue(bfgUtils.readFromPrefs(game, "bfglib_settings", null).get("newsletter_subscribed").equals(true));
		String report = run.report();
		// The whole report is passed as the failure message, so a miss shows every counter.
		assertTrue(report, report.contains("iSplashEmailSentCount=1"));
	}
}
