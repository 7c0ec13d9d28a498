/*
 * Robolectric tests of the branding screen that the library starts from the running game.
 * startBranding launches it once, its images change on the main looper's clock, and it finishes by
 * itself, on a tap or on stopBranding. The startBranding helper captures the launched intent and
 * builds the screen from it, since Robolectric only records started activities. after() advances
 * the looper's clock so the timed steps fire.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelronix.engine.BaseActivity;
import com.pelronix.engine.ShadowNativeHelpers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeHelpers.class)
public class bfgBrandingViewControllerTest
{
	private final AppRun run = new AppRun();
	private BaseActivity game;

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	private ActivityController<bfgBrandingViewController> startBranding()
	{
		// The first start launches the screen.
		assertTrue(AppRun.manager().startBranding());
		// a second start before the screen is created launches none
		assertFalse(AppRun.manager().startBranding());
		Intent intent = shadowOf(game).getNextStartedActivity();
		// Exactly one activity was started.
		assertNull(shadowOf(game).getNextStartedActivity());
		return Robolectric.buildActivity(bfgBrandingViewController.class, intent).setup();
	}

	private String image(ViewGroup content, int index)
	{
		// Looks up the resource the child's drawable was created from and returns its entry name.
		int id = shadowOf(((ImageView) content.getChildAt(index)).getDrawable()).getCreatedFromResId();
		return game.getResources().getResourceEntryName(id);
	}

	private static void after(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void brandingShowsItsImagesInTurnThenAnnouncesCompletion() throws Exception
	{
		game = run.launch().get();
		ActivityController<bfgBrandingViewController> branding = startBranding();
		ViewGroup content = branding.get().findViewById(android.R.id.content);
		assertEquals("bfg_logo", image(content, 0));
		// While the screen runs, a further start is still refused.
		assertFalse(AppRun.manager().startBranding());
		assertNull(shadowOf(game).getNextStartedActivity());

		// 500 ms on, the game's logo appears as the second child, with a button after it.
		after(500);
		assertEquals("game_logo", image(content, 1));
		assertTrue(content.getChildAt(2) instanceof Button);
		assertFalse(branding.get().isFinishing());

		// By 2100 ms in total the screen finishes itself.
		after(1600);
		assertTrue(branding.get().isFinishing());
		branding.pause().stop().destroy();
		// The completion notification has been posted by the time the screen is destroyed.
		assertTrue(run.names().contains("BFGBRANDING_NOTIFICATION_COMPLETED"));

		// once completed it shows again, and stopBranding ends the running screen
		branding = startBranding();
		AppRun.manager().stopBranding();
		assertTrue(branding.get().isFinishing());
	}

	@Test
	public void aTapSkipsToTheEnd() throws Exception
	{
		game = run.launch().get();
		ActivityController<bfgBrandingViewController> branding = startBranding();
		ViewGroup content = branding.get().findViewById(android.R.id.content);
		// The last child is the button added with the second image.
		content.getChildAt(content.getChildCount() - 1).performClick();
		AppRun.idle();
		assertTrue(branding.get().isFinishing());
	}
}
