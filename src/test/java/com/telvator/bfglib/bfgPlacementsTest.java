/*
 * Tests the placements layer that turns game events into PlayHaven content requests and turns
 * content results into library notifications. Each test launches the game through AppRun with the
 * notification names to record in game.seen. PlayHaven's calls are checked from its log tag
 * through playHaven(). The first test drives the content flow by hand: the game starts
 * bfgPlacementActivity, which starts FullScreen for a result. The test adds a Reward and a
 * Purchase to that result and feeds it back. Other tests cover the enable dates and configuration,
 * purchase tracking with its price, and the debug dialog.
 */
package com.telvator.bfglib;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.pelronix.engine.BaseActivity;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.view.FullScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class bfgPlacementsTest
{
	/**
	 * Startup settings that enable PlayHaven; the token and secret reappear in the expected
	 * configure call.
	 */
	private static final String PLAYHAVEN = "{\"playhaven\":{\"token\":\"tok\",\"secret\":\"sec\"}}";
	private static final String LOADED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED";
	private static final String REWARD = "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD";
	private static final String PURCHASE = "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE";
	private static final String CLOSED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED";
	private static final String ERROR = "BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR";
	private static final String SETTINGS = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";

	private final AppRun game = new AppRun();

	@After
	public void end() throws Exception
	{
		game.stop();
	}

	/** The PlayHaven calls that reached the service, with the given prefix. */
	private static List<String> playHaven(String prefix)
	{
		// Keeps log lines that start with the prefix and strips any context argument and its
		// comma. For example, "configure(token=tok, secret=sec, context=X)" becomes
		// "configure(token=tok, secret=sec)".
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayHaven"))
			if (item.msg.startsWith(prefix))
				calls.add(item.msg.replaceAll("(, )?context=[^,)]*(, )?", ""));
		return calls;
	}

	private static ArrayList<Parcelable> list(Parcelable item)
	{
		// Built as a mutable ArrayList because putParcelableArrayList takes an ArrayList.
		return new ArrayList<Parcelable>(Arrays.asList(item));
	}

	@Test
	public void loadedContentIsShownAndItsResultBecomesNotifications() throws Exception
	{
		game.server.setStartupSettings(PLAYHAVEN);
		ActivityController<BaseActivity> controller = game.launch(LOADED, REWARD, PURCHASE, CLOSED);
		BaseActivity activity = controller.get();
		// Waits until the game has started an activity, which is the placement screen.
		AppRun.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(Arrays.asList("configure(token=tok, secret=sec)"), playHaven("configure"));
		assertEquals(Arrays.asList("preload(placementTag=game_launched)"), playHaven("preload"));
		// The first recorded notification, LOADED, names the game_launched placement.
		assertEquals("game_launched", ((Hashtable<?, ?>) game.seen.get(0).getObject()).get("contentName"));

		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(bfgPlacementActivity.class.getName(), shown.getComponent().getClassName());
		// Pauses the game as the switch to another activity would.
		controller.pause();
		bfgPlacementActivity placement = Robolectric.buildActivity(bfgPlacementActivity.class, shown).setup().get();
		// The placement activity starts FullScreen for a result. Its intent is reused to build the
		// content activity.
		Intent contentIntent = shadowOf(placement).getNextStartedActivityForResult().intent;
		FullScreen content = Robolectric.buildActivity(FullScreen.class, contentIntent).setup().get();
		// The player closes the content, which unlocked a reward and started a purchase.
		((ViewGroup) ((ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		Intent result = shadowOf(content).getResultIntent();
		// Closing the content yields a "data" bundle, and the reward and purchase lists are added
		// to it before the result is delivered.
		Bundle data = result.getBundleExtra("data");
		// One parcel feeds two readers in turn. The Reward reads the two doubles (quantity 2,
		// receipt 7), then the Purchase reads the following fields. The write order must therefore
		// match both readers.
		Parcel parcel = Parcel.obtain();
		parcel.writeValue(2.0d);
		parcel.writeValue(7.0d);
		// sku, price, store, quantity, result, receipt, placement tag
		parcel.writeString("gem");
		parcel.writeDouble(0.99d);
		parcel.writeString(null);
		parcel.writeString("3");
		parcel.writeString(null);
		parcel.writeString("r1");
		parcel.writeString("game_launched");
		// Rewinds to the start so the reads begin at the first value written.
		parcel.setDataPosition(0);
		// The Reward must be created first, because both readers share the parcel's read position.
		data.putParcelableArrayList("data.reward", list(Reward.CREATOR.createFromParcel(parcel)));
		data.putParcelableArrayList("data.purchase", list(Purchase.CREATOR.createFromParcel(parcel)));
		// Delivers the result to the placement activity as onActivityResult would.
		shadowOf(placement).receiveResult(contentIntent, shadowOf(content).getResultCode(), result);

		// One notification of each kind, in the order LOADED, REWARD, PURCHASE, CLOSED.
		assertEquals(Arrays.asList(LOADED, REWARD, PURCHASE, CLOSED), game.names());
		Hashtable<?, ?> reward = (Hashtable<?, ?>) game.seen.get(1).getObject();
		assertEquals(2.0d, reward.get("rewardQuantity"));
		assertEquals(7.0d, reward.get("rewardReceipts"));
		Hashtable<?, ?> purchase = (Hashtable<?, ?>) game.seen.get(2).getObject();
		assertEquals("gem", purchase.get("purchaseProductID"));
		assertEquals("3", purchase.get("purchaseQuantity"));
		assertEquals("r1", purchase.get("purchaseReceipt"));
		assertEquals("game_launched", purchase.get("purchaseItem"));
		Hashtable<?, ?> closed = (Hashtable<?, ?>) game.seen.get(3).getObject();
		assertEquals("game_launched", closed.get("contentName"));
		assertEquals("CloseButton", closed.get("contentTrigger").toString());
		assertTrue(placement.isFinishing());

		// Back in the game, the player leaves and comes back: later startup settings log game_resumed.
		controller.resume().pause().stop().restart().start().resume();
		// The second preload, sent after the game comes back, must name game_resumed.
		AppRun.await(() -> playHaven("preload").size() == 2);
		assertEquals("preload(placementTag=game_resumed)", playHaven("preload").get(1));
		// Later settings updates do not configure PlayHaven again.
		assertEquals(1, playHaven("configure").size());
	}

	@Test
	public void contentNeedsPlayHavenEnabledAndConfigured() throws Exception
	{
		// A new process: PlayHaven is not configured yet.
		Field configured = PlayHaven.class.getDeclaredField("z_configured");
		// The flag is static and private, so it is reset by reflection, with a null instance, to
		// act like a fresh process.
		configured.setAccessible(true);
		configured.setBoolean(null, false);
		// The enable window ended long ago, so the current time lies outside it.
		game.server.setStartupSettings("{\"playhaven\":{\"token\":\"tok\",\"secret\":\"sec\","
				+ "\"start_datetime\":\"2000-01-01 00:00:00\",\"end_datetime\":\"2001-01-01 00:00:00\"}}");
		BaseActivity activity = game.launch(SETTINGS, ERROR).get();
		AppRun.await(() -> !game.seen.isEmpty());
		// Clears the startup notifications so the assertions below see only the new ones.
		game.seen.clear();
		bfgGameReporting.sharedInstance().logLevelStart("1");
		// A level start would ask for level_started content; idling lets any such request run.
		shadowOf(Looper.getMainLooper()).idle();
		// Outside its dates PlayHaven is neither configured nor asked for content.
		assertEquals(0, playHaven("configure").size() + playHaven("preload").size());

		// Stored credentials without an end date, before any settings update configured PlayHaven.
		((Hashtable<?, ?>) bfgSettings.get("playhaven")).remove("end_datetime");
		// With no end date the stored credentials now count as enabled, but PlayHaven was never
		// configured.
		bfgGameReporting.sharedInstance().logLevelStart("1");
		AppRun.await(() -> !game.seen.isEmpty());
		// Only ERROR is posted, and it still names the placement that was asked for.
		assertEquals(Arrays.asList(ERROR), game.names());
		assertEquals("level_started", ((Hashtable<?, ?>) game.seen.get(0).getObject()).get("contentName"));
		// No content screen is started when the request fails.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Google Play's billing service selling "gem" at 0.99 USD; nothing owned. */
	public static class Store extends IInAppBillingService.Stub
	{
		public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
		{
			Bundle answer = new Bundle();
			// 990000 micros divided by 1,000,000 gives 0.99, the price that tracking is expected
			// to report.
			answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>(Arrays.asList(
					"{\"productId\":\"gem\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}")));
			return answer;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) { return null; }

		public Bundle getPurchases(int apiVersion, String packageName, String type, String token)
		{
			Bundle answer = new Bundle();
			// Both lists are empty, so a restore finds nothing owned.
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String token) { return 0; }
	}

	private static void post(String name, Object object)
	{
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
	}

	@Test
	public void purchaseNotificationsAreTrackedWithTheirPrice() throws Exception
	{
		// The freemium build sells "gem" through Google Play.
		Bundle meta = new Bundle();
		// The app's meta-data lists "gem" as its in-app product, set through the shadow package
		// manager so the app sees it.
		meta.putString("iap", "gem");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = meta;
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Binding with this intent hands the app the Store stub instead of a real service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new android.content.ComponentName("com.android.vending", "Billing"), new Store());
		game.server.setStartupSettings(PLAYHAVEN);
		game.launch("NOTIFICATION_RESTORE_COMPLETED");
		// Waits for the restore to complete and for PlayHaven to be configured, since tracking
		// needs both.
		AppRun.await(() -> !game.seen.isEmpty() && !playHaven("configure").isEmpty());

		// Worked mapping from the expected list: verification succeeded gives Bought, purchase
		// cancelled gives Cancelled, purchase failed gives Error, and restore succeeded gives
		// Owned. The "unknown" SKU and the null restore failure add no entry.
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "gem");
		post("NOTIFICATION_PURCHASE_CANCELLED", "gem");
		post("NOTIFICATION_PURCHASE_FAILED", "gem");
		post("NOTIFICATION_RESTORE_SUCCEEDED", "gem");
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "unknown");
		post("NOTIFICATION_RESTORE_FAILED", null);
		// A price override in the settings replaces the store's 0.99, so the last entry reports
		// 2.5.
		bfgSettings.set("reporting_price_override", "2.5");
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "gem");
		String gem = "PurchaseTrackingRequest.send(purchase=Purchase{sku=gem, price=";
		assertEquals(Arrays.asList(
				gem + "0.99, store=Google, quantity=1, result=Bought, receipt=null, placementTag=null})",
				gem + "0.99, store=Google, quantity=1, result=Cancelled, receipt=null, placementTag=null})",
				gem + "0.99, store=Google, quantity=1, result=Error, receipt=null, placementTag=null})",
				gem + "0.99, store=Google, quantity=1, result=Owned, receipt=null, placementTag=null})",
				gem + "2.5, store=Google, quantity=1, result=Bought, receipt=null, placementTag=null})"),
				playHaven("PurchaseTrackingRequest"));
	}

	@Test
	public void debugDialogLogsThePlacementOnYes() throws Exception
	{
		game.server.setStartupSettings(PLAYHAVEN);
		game.launch();
		AppRun.await(() -> playHaven("preload").size() == 1);
		// Answering "no" (negative) on level_started sends no preload. The second dialog, answered
		// "yes", preloads game_hint.
		bfgPlacementsDebugUI.requestPlacementHandlingUserInput("level_started");
		AppRun.await(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		bfgPlacementsDebugUI.requestPlacementHandlingUserInput("game_hint");
		// Waits for the second dialog rather than the latest, because the first one stays in the
		// shown list.
		AppRun.await(() -> ShadowDialog.getShownDialogs().size() == 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.await(() -> playHaven("preload").size() == 2);
		// Index 1, since index 0 is the preload sent at launch.
		assertEquals("preload(placementTag=game_hint)", playHaven("preload").get(1));
	}
}
