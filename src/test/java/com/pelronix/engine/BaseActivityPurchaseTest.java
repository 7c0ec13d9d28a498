package com.pelronix.engine;

import android.app.Activity;
import android.os.Bundle;

import com.telvator.bfglib.AppRun;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgpurchase.TestBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import static com.telvator.bfglib.AppRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The freemium build's purchase (meta-data "iap"), on the Google store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeHelpers.class)
public class BaseActivityPurchaseTest
{
	private final AppRun run = new AppRun();
	private TestBilling billing;

	@Before
	public void setUp() throws Exception
	{
		billing = new TestBilling();
		billing.use(run);
	}

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	private BaseActivity launch(String sku) throws Exception
	{
		Bundle metaData = new Bundle();
		metaData.putString("iap", sku);
		// This is set before run.launch() so the launched activity sees this product; null stores
		// no product, as the last test uses.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = metaData;
		return run.launch().get();
	}

	/** The purchase results the native game got: 2001 bought or restored, 2002 failed. */
	private static List<String> results()
	{
		List<String> results = new ArrayList<String>();
		for (String call : ShadowNativeHelpers.calls)
			if (call.startsWith("event 200"))
				results.add(call);
		return results;
	}

	private boolean cached(Activity activity)
	{
		return activity.getSharedPreferences("cached_data1", 0).getBoolean("widescreen", false);
	}

	@Test
	public void purchaseOfTheConfiguredProductUnlocksTheGame() throws Exception
	{
		billing.bind();
		BaseActivity activity = launch(TestBilling.SKU);
		assertFalse(activity.isGamePurchased());

		activity.purchase();
		idle();
		// The purchase goes out as an IntentSender request with code 10001, so the test returns
		// the store's answer through onActivityResult with that same code.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		activity.onActivityResult(10001, Activity.RESULT_OK, billing.result(billing.purchase("t1")));
		idle();

		assertEquals(Arrays.asList("event 2001"), results());
		assertTrue(cached(activity));
		assertTrue(activity.isGamePurchased());
		// the verified purchase reached the trackers as revenue
		assertTrue(ShadowLog.getLogsForTag("MobileAppTracker").stream().anyMatch(item -> item.msg.contains("eventName=purchase, revenue=0.99")));
	}

	@Test
	public void placementContentAskingToBuyStartsThePurchase() throws Exception
	{
		billing.bind();
		BaseActivity activity = launch(TestBilling.SKU);

		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE, new Hashtable<String, Object>()), 0);
		idle();

		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
	}

	@Test
	public void ownedProductIsRestoredAtLaunch() throws Exception
	{
		String[] purchase = billing.bind().purchase("t1");
		// Listing the purchase and its signature as owned before launch lets the launch restore it
		// as "event 2001" without any purchase call.
		billing.owned.add(purchase[0]);
		billing.ownedSigs.add(purchase[1]);
		launch(TestBilling.SKU);

		assertEquals(Arrays.asList("event 2001"), results());
	}

	@Test
	public void purchaseTheUserStartedFailsWhenCancelledOrBadlySigned() throws Exception
	{
		billing.bind();
		BaseActivity activity = launch(TestBilling.SKU);

		activity.purchase();
		activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		String[] forged = billing.purchase("t1");
		// The signature comes from a separate TestBilling for the same "t1", so it does not match
		// this purchase's data.
		forged[1] = new TestBilling().purchase("t1")[1];
		activity.purchase();
		activity.onActivityResult(10001, Activity.RESULT_OK, billing.result(forged));
		idle();

		// One failure comes from the cancel and one from the mismatched signature.
		assertEquals(Arrays.asList("event 2002", "event 2002"), results());
		assertFalse(activity.isGamePurchased());
	}

	@Test
	public void unpaidStoreStandInFailsThePurchase() throws Exception
	{
		BaseActivity activity = launch(TestBilling.SKU);

		activity.purchase();
		idle();

		assertEquals(Arrays.asList("event 2002"), results());
		assertFalse(activity.isGamePurchased());
	}

	@Test
	public void withoutProductPurchaseFailsAtOnceAndGameCountsAsOwned() throws Exception
	{
		billing.bind();
		BaseActivity activity = launch(null);

		// With no product configured there is no store round trip, so the failure arrives without
		// idle().
		activity.purchase();

		assertEquals(Arrays.asList("event 2002"), results());
		assertTrue(activity.isGamePurchased());
	}
}
