/*
 * Robolectric tests that launch the app with tracker settings from both the startup server answer
 * and stored prefs, then drive reporting and purchase verification and check the lines each
 * tracker writes to ShadowLog under its own tag. Setup waits until launch has made its one startup
 * request before any test logs. verified plays a store verification: it first puts product info
 * into the purchase object's private map, then posts the success notification. Assertions read the
 * newest lines of a tag, so the order of calls in each test decides which line is checked.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.net.ConnectivityManager;

import com.telvator.bfglib.AppRun;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import services.ServicesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class bfgTrackersTest
{
	/**
	 * Serves as the kontagent block of the startup answer and as the stored kochava settings; its
	 * api_key1 and app_id show up as the [KT] and [KV] prefixes of the Kontagent and Kochava log
	 * lines.
	 */
	private static final String ENABLED = "{\"api_key1\":\"KT\",\"app_id\":\"KV\",\"start_datetime\":\"2000-01-01 00:00:00\"}";
	private final AppRun run = new AppRun();

	@Before
	public void launch() throws Exception
	{
		// Kontagent's settings come from the server, while Flurry's key and Kochava's settings
		// come from prefs, so both paths are exercised.
		run.server.setStartupSettings("{\"kontagent\":" + ENABLED + "}");
		run.prefs.put("flurryapikey", "FL");
		run.prefs.put("kochava", bfgSettings.readFromJSON(ENABLED, null));
		run.launch();
		// Blocks until exactly one startup request has reached the server, then settles, so every
		// test starts after that point.
		AppRun.await(() -> run.requests(ServicesServer.STARTUP_PATH).size() == 1);
		AppRun.settle();
	}

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	private static List<String> log(String tag)
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	/**
	 * Gives the newest message for the tag; with nothing logged, the index is -1 and get throws
	 * IndexOutOfBoundsException.
	 */
	private static String last(String tag)
	{
		List<String> lines = log(tag);
		return lines.get(lines.size() - 1);
	}

	/**
	 * A null price or priceMicros is left out of the product info, so a test picks which price
	 * sources exist; for example, ("coin", "0.5", null) has only a price.
	 */
	private static void verified(String productId, String price, String priceMicros) throws Exception
	{
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("currency", "USD");
		if (price != null)
			info.put("price", price);
		if (priceMicros != null)
			info.put("priceMicros", priceMicros);
		// The map is reached by reflection on bfgPurchaseInternal's private field, read from
		// bfgPurchase.sharedInstance(), which must be a bfgPurchaseInternal or Field.get throws.
		Field products = bfgPurchaseInternal.class.getDeclaredField("mProductInformation");
		products.setAccessible(true);
		((Map<String, Object>) products.get(bfgPurchase.sharedInstance())).put(productId, info);
		// The notification carries only the product id and is posted after the map write, so
		// whatever handles it can look up that product's currency and price.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", productId), 0);
	}

	@Test
	public void gameEventsAndPurchasesReachTheTrackers() throws Exception
	{
		String udid = bfgUtils.bfgUDID();
		bfgReporting.sharedInstance().logEvent("level_up");
		bfgGameReporting.sharedInstance().logCustomEvent("quest", 5, 3, "a", "b", "c", null);
		// priceMicros 1990000 wins over the 0.99 price: Kontagent gets value=199 in cents and
		// MobileAppTracker gets revenue=1.99.
		verified("gem", "0.99", "1990000");

		assertTrue(log("FlurryAgent").get(0).matches("init\\(context=.*, apiKey=FL\\)"));
		assertEquals("logEvent(eventId=level_up)", last("FlurryAgent"));
		// The custom event is second to last because the verification's revenueTracking line
		// follows it.
		String custom = log("Kontagent").get(log("Kontagent").size() - 2);
		assertTrue(custom, custom.startsWith("[KT] customEvent(name=quest, params={"));
		// Arguments 5 and 3 appear as v and l, the three strings as st1 to st3, and the device id
		// is added as bfgudid in JSON form.
		for (String param : new String[] { "v=5", "l=3", "st1=a", "st2=b", "st3=c", "\"bfgudid\":\"" + udid + "\"" })
			assertTrue(custom, custom.contains(param));
		assertTrue(last("Kontagent").startsWith("[KT] revenueTracking(value=199, "));
		assertEquals("measureAction(eventName=purchase, revenue=1.99, currencyCode=USD, refId=" + udid + ")", last("MobileAppTracker"));
		List<String> kochava = log("Kochava");
		assertTrue(kochava.get(0).startsWith("Feature(context="));
		assertEquals("[KV] event(key=bfginstall, value=bfginstall)", kochava.get(1));
		String revenue = last("Kochava");
		// Cuts the JSON out of "[KV] event(key=..., value={...})", from after the six characters
		// of "value=" to just before the closing parenthesis.
		JSONObject json = new JSONObject(revenue.substring(revenue.indexOf("value=") + 6, revenue.length() - 1));
		assertEquals(1.99, json.getDouble("revenue"), 0);
		assertEquals("USD", json.getString("currency"));
		assertEquals(false, json.getBoolean("restore"));
		assertEquals(udid, json.getString("BFGUDID"));
		assertEquals("gem", json.getString("productID"));
	}

	@Test
	public void aPurchaseVerifiedBeforeTheDeviceIdIsSetReachesNoKontagentSession() throws Exception
	{
		// Kontagent is on from stored settings; the device is offline, so no device id is made.
		run.prefs.put("kontagent", bfgSettings.readFromJSON(ENABLED, null));
		// With no active network and no networks registered, the device looks offline to the app.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(connectivity).clearAllNetworks();
		// Launches again so the app starts from the stored kontagent settings while offline.
		run.launch();
		// The line count before verifying is compared with the count after it, showing that the
		// verification added no Kontagent line.
		int sent = log("Kontagent").size();
		verified("gem", "0.99", "1990000");
		assertEquals(sent, log("Kontagent").size());
	}

	@Test
	public void aSingleFireEventFiresOnceEver() throws Exception
	{
		bfgReporting.logSingleFireEvent("first_win");
		// The repeated first_win is dropped, while first_loss, a different name, still fires.
		bfgReporting.logSingleFireEvent("first_win");
		bfgReporting.logSingleFireEvent("first_loss");

		List<String> flurry = log("FlurryAgent");
		assertEquals(Arrays.asList("logEvent(eventId=first_win)", "logEvent(eventId=first_loss)"), flurry.subList(flurry.size() - 2, flurry.size()));
		// The fired names are kept in the bfglib_settings prefs under singlefireevents, each once,
		// in firing order.
		Hashtable<String, Object> stored = bfgUtils.readFromPrefs(RuntimeEnvironment.getApplication(), "bfglib_settings", null);
		assertEquals(Arrays.asList("first_win", "first_loss"), stored.get("singlefireevents"));
	}

	@Test
	public void kontagentEventsArePaddedCutClampedAndLimited() throws Exception
	{
		String longDetail = "0123456789012345678901234567890123456789";
		// The null st1 and st2 become empty values, the 40-character st3 is cut to its first 32
		// characters, level 300 shows as l=0, and the null value leaves v out.
		bfgKontagent.logCustomEvent("padded", null, 300, null, null, longDetail, null);
		String padded = last("Kontagent");
		// A key followed at once by a comma or closing brace has an empty value; the leading brace
		// or space keeps the match on whole keys.
		assertTrue(padded, padded.matches(".*[{ ]st1=[,}].*") && padded.matches(".*[{ ]st2=[,}].*"));
		assertTrue(padded, padded.contains("st3=" + longDetail.substring(0, 32) + ",") || padded.contains("st3=" + longDetail.substring(0, 32) + "}"));
		assertTrue(padded, padded.contains(" l=0,") || padded.contains("{l=0,"));
		assertTrue(padded, !padded.contains(" v=") && !padded.contains("{v="));

		Hashtable<String, Object> big = new Hashtable<String, Object>();
		// 2000 x characters push the event's JSON past 2000 characters, so it is refused.
		big.put("note", new String(new char[2000]).replace('\0', 'x'));
		bfgKontagent.logCustomEvent("too_big", 1, 1, null, null, null, big);
		// A null name is refused as well.
		bfgKontagent.logCustomEvent(null, 1, 1, null, null, null, null);
		// The newest Kontagent line is still the padded event, which shows that neither of the
		// last two calls was sent.
		assertEquals(padded, last("Kontagent"));
		List<String> errors = log("bfgKontagent");
		// Both refusals are logged under bfgKontagent in call order: the size error first, then
		// the missing name.
		assertTrue(errors.get(errors.size() - 2).contains("Not sent - JSON representation of data is greater than 2000"));
		assertTrue(last("bfgKontagent").contains("No name specified"));
	}

	@Test
	public void purchasePriceComesFromTheOverrideElseMicrosElsePrice() throws Exception
	{
		String udid = bfgUtils.bfgUDID();
		// With only a price of 0.5, Kontagent gets 50 cents and MobileAppTracker gets 0.5.
		verified("coin", "0.5", null);
		assertTrue(last("Kontagent").startsWith("[KT] revenueTracking(value=50, "));
		assertEquals("measureAction(eventName=purchase, revenue=0.5, currencyCode=USD, refId=" + udid + ")", last("MobileAppTracker"));

		// Once the pay wall has been shown for gem, its verification is reported as
		// purchased_pay_wall; micros 4990000 give 4.99 and the 0.99 price is ignored.
		bfgGameReporting.sharedInstance().logPurchasePayWallShown("gem");
		verified("gem", "0.99", "4990000");
		assertEquals("measureAction(eventName=purchased_pay_wall, revenue=4.99, currencyCode=USD, refId=" + udid + ")", last("MobileAppTracker"));
		List<String> kochava = log("Kochava");
		// Kochava logs a plain revenue event, followed by the purchased_pay_wall one.
		assertTrue(kochava.get(kochava.size() - 2).startsWith("[KV] event(key=revenue, value={\"revenue\":4.99,"));
		assertTrue(last("Kochava").startsWith("[KV] event(key=purchased_pay_wall, value={\"revenue\":4.99,"));

		// An override of 19.99 beats the micros, so Kontagent gets 1999 cents and Kochava gets
		// 19.99; this second gem verification is still reported as purchased_pay_wall.
		bfgSettings.set("reporting_price_override", "19.99");
		verified("gem", "0.99", "4990000");
		assertTrue(last("Kontagent").startsWith("[KT] revenueTracking(value=1999, "));
		assertTrue(last("Kochava").startsWith("[KV] event(key=purchased_pay_wall, value={\"revenue\":19.99,"));
	}
}
