/*
 * Drives the ad controller on a plain Robolectric activity. startAds adds a container to the
 * content view whose first child is the ad view, ads come and go through on and off animations
 * timed by the main looper, and stopAds removes the container. Ads come either from a default
 * image or from a package written into the ad manager's folder, and bfgadPackage picks among its
 * ads by type, date and weight. Each test initializes the manager on a new activity, and tearDown
 * stops ads and destroys the manager.
 */
package com.telvator.bfglib.bfgads;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgWebpTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class bfgAdsControllerTest
{
	private Activity activity;

	@Before
	public void launch()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		bfgManager.initializeWithActivity(activity, null);
	}

	@After
	public void tearDown()
	{
		// Ads are stopped before the manager is destroyed, the reverse of setup.
		bfgManager.stopAds();
		bfgManager.destroy();
	}

	/** Idles the main looper (its clock drives the animations) until the condition holds or ms pass. */
	static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		// The condition is tested before the deadline, so a condition already true returns at
		// once. The deadline is wall-clock time, while each pass advances the looper clock 50 ms
		// and sleeps 20 ms of real time. For example, ms of 5000 allows at most about 70 passes.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		return true;
	}

	/** The ad view in the controller's container, or null. */
	private bfgadsView adView()
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		View container = content.getChildAt(0);
		// With no container, or a first child that is not a bfgadsView, this returns null, which
		// the waits treat as no ad shown.
		View child = (container != null) ? ((ViewGroup) container).getChildAt(0) : null;
		return (child instanceof bfgadsView) ? (bfgadsView) child : null;
	}

	/** Writes a downloaded ad package (rules and a WebP image) into the ad manager's folder. */
	static void writePackage(String rules) throws Exception
	{
		// The folder path comes from the ad manager singleton, so the manager must already be set
		// up by launch; mkdirs creates the folder on first use.
		File dir = new File(bfgAdManager.sharedInstance().getPackagePath());
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "ads.json"));
		out.write(rules.getBytes("UTF-8"));
		out.close();
		out = new FileOutputStream(new File(dir, "t.webp"));
		out.write(bfgWebpTest.webp());
		out.close();
	}

	@Test
	public void startAdsShowsTheDefaultAdAtTheTopAndItsTapOpensTheStore() throws Exception
	{
		// A second startAds while ads are running returns false.
		assertTrue(bfgManager.startAds(1));
		assertFalse(bfgManager.startAds(1));

		// The ad counts as shown only once its animation has ended and it is laid out at the top
		// with a real height.
		assertTrue(waitFor(() -> adView() != null && adView().getAnimation() == null && adView().getTop() == 0 && adView().getHeight() > 0, 12000));
		// With no package written, the default ad image is 320 by 50.
		assertEquals(320, adView().getDrawable().getIntrinsicWidth());
		assertEquals(50, adView().getDrawable().getIntrinsicHeight());

		adView().performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.telvator.gamesappAndroidGoogleFree", store.getDataString());

		bfgManager.stopAds();
		// stopAds removes the container itself, which leaves the content view empty.
		assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void adCycleMovesOnAndFollowsHidePauseAndResume() throws Exception
	{
		// A display_length and time_between_ads of 1 keep the cycle short enough for the waits
		// below.
		writePackage("{\"display_length\":1,\"time_between_ads\":1,\"ads\":{\"t\":{\"identifier\":\"t\",\"images\":{\"en\":\"t.png\"},"
				+ "\"appstore_url\":\"market://details?id=t\",\"effect\":{\"on\":\"alpha\",\"off\":\"slide\"}}}}");
		bfgManager.startAds(0);

		// shown at the bottom from the downloaded package, then the off-animation removes it and a new one follows
		assertTrue(waitFor(() -> adView() != null && adView().getHeight() == 2 && adView().getBottom() == ((View) adView().getParent()).getHeight(), 12000));
		final bfgadsView first = adView();
		assertTrue(waitFor(() -> adView() == null, 5000));
		// A new view, rather than the first one again, shows that the cycle moved on to another
		// ad.
		assertTrue(waitFor(() -> adView() != null && adView() != first, 5000));

		// hidden: the ad goes at once and none comes back while hidden
		((bfgManagerInternal) bfgManager.sharedInstance()).hideAds();
		assertNull(adView());
		// waitFor returning false here means no ad appeared during the three seconds.
		assertFalse(waitFor(() -> adView() != null, 3000));

		// paused then resumed: ads are shown again
		bfgManager.sharedInstance().pauseAds(Activity.class);
		bfgManager.sharedInstance().resumeAds(Activity.class);
		assertTrue(waitFor(() -> adView() != null, 12000));
	}

	@Test
	public void deactivatedAdsShowNothing() throws Exception
	{
		bfgSettings.set("ads_deactivated", true);
		bfgManager.startAds(1);
		bfgManager.sharedInstance().resumeAds(Activity.class);

		// Nothing may be added to the content view within 6.5 s, even though startAds and
		// resumeAds were both called.
		assertFalse(waitFor(() -> ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0, 6500));
	}

	@Test
	public void chooseAdPicksByWeightAmongAllowedTypesInsideTheirDates() throws Exception
	{
		String image = "\"images\":{\"en\":\"t.png\"}";
		// Of the six ads, banner is not an allowed type, ended and future fall outside their
		// dates, and negative has a weight below zero. The assertion below shows that only zero
		// and heavy are ever picked.
		writePackage("{\"ads\":{"
				+ "\"other\":{\"identifier\":\"other\",\"type\":\"banner\"," + image + "},"
				+ "\"ended\":{\"identifier\":\"ended\",\"type\":\"promo\",\"end_datetime\":\"2000-01-01 00:00:00\"," + image + "},"
				+ "\"future\":{\"identifier\":\"future\",\"type\":\"promo\",\"start_datetime\":\"2999-01-01 00:00:00\"," + image + "},"
				+ "\"negative\":{\"identifier\":\"negative\",\"type\":\"promo\",\"weight\":-1," + image + "},"
				+ "\"zero\":{\"identifier\":\"zero\",\"type\":\"promo\",\"weight\":0,\"start_datetime\":\"2000-01-01 00:00:00\",\"end_datetime\":\"2999-01-01 00:00:00\"," + image + "},"
				+ "\"heavy\":{\"identifier\":\"heavy\",\"type\":\"crosspromo\",\"weight\":9," + image + "}}}");
		Vector<String> allowed = new Vector<String>();
		allowed.add("promo");
		allowed.add("crosspromo");
		bfgSettings.set("allowed_ad_types", allowed);

		bfgadPackage adPackage = new bfgadPackage();
		int heavy = 0;
		Set<String> picked = new HashSet<String>();
		for (int i = 0; i < 1000; i++) {
			String id = adPackage.chooseAd().getbundleIdentifier();
			picked.add(id);
			heavy += id.equals("heavy") ? 1 : 0;
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("zero", "heavy")), picked);
		// The bounds accept about 900 of 1000 draws for heavy, which is a 9 to 1 split against
		// zero, with room for random spread.
		assertTrue("heavy " + heavy, heavy > 820 && heavy < 970);
		// The rules give no display_length or time_between_ads, so these are the values the
		// package uses when they are left out.
		assertEquals(10, adPackage.getdisplayLength());
		assertEquals(30, adPackage.gettimeBetweenAds());
	}
}
