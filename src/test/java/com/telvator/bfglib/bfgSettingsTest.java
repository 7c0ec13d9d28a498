/*
 * Tests the library's settings store. Values placed in run.prefs before launch are read back
 * through the typed getters. Changes are written to the "bfglib_settings" preferences when the app
 * stops, and after AppRun.reset a new activity reads them back. A second test checks that JSON
 * read into tables and written out again reads back to equal tables.
 */
package com.telvator.bfglib;

import com.pelronix.engine.BaseActivity;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class bfgSettingsTest
{
	/**
	 * Created only by the test that launches the app, so tearDown checks for null.
	 */
	private AppRun run;

	@After
	public void tearDown() throws Exception
	{
		if (run != null)
			run.stop();
	}

	@Test
	public void storedSettingsAreReadAtLaunchAndKeptAcrossARestart() throws Exception
	{
		run = new AppRun();
		run.prefs.put("app_store", "amazon");
		run.prefs.put("level", "12");
		run.prefs.put("ratio", 2.5);
		run.prefs.put("sound", "yes");
		run.prefs.put("names", new Vector<String>(Arrays.asList("a", "b")));
		ActivityController<BaseActivity> app = run.launch();

		// Stored as "amazon", the store shows as "Amazon" through bfgPurchase, but the raw setting
		// keeps the stored form.
		assertEquals("Amazon", bfgPurchase.sharedInstance().getAppstoreName());
		assertEquals(12, bfgSettings.getInteger("level", 0));
		// The stored string "12" reads as both an int and a long.
		assertEquals(12L, bfgSettings.getLong("level", 0));
		assertEquals(2.5, bfgSettings.getDouble("ratio", 0), 0);
		// The stored string "yes" reads as true.
		assertTrue(bfgSettings.getBoolean("sound", false));
		assertEquals(Arrays.asList("a", "b"), bfgSettings.getStringVector("names", null));
		assertEquals("none", bfgSettings.getString("missing", "none"));
		// A missing key returns the default passed in.
		assertEquals(7, bfgSettings.getInteger("missing", 7));

		bfgSettings.set("level", 13);
		// Setting null removes the key; the stored table no longer contains "sound".
		bfgSettings.set("sound", null);
		// Stopping the app writes the settings to preferences.
		app.pause().stop();
		Hashtable<String, Object> stored = bfgUtils.readFromPrefs(RuntimeEnvironment.getApplication(), "bfglib_settings", null);
		assertEquals(13, stored.get("level"));
		assertFalse(stored.containsKey("sound"));

		// Resets the library's static state, so the new activity has to load the settings from
		// preferences.
		AppRun.reset();
		Robolectric.buildActivity(BaseActivity.class).setup();
		assertEquals(13, bfgSettings.getInteger("level", 0));
		assertNull(bfgSettings.get("sound"));
		assertEquals("amazon", bfgSettings.getString("app_store", null));
	}

	@Test
	public void jsonReadBackGivesTheSameTables() throws Exception
	{
		// Mixes strings, numbers, booleans, arrays and objects. Arrays come back as Vectors and
		// objects as Hashtables.
		Hashtable<String, Object> read = bfgSettings.readFromJSON("{\"s\":\"x\",\"n\":3,\"b\":true,\"list\":[\"p\",\"q\"],"
				+ "\"rows\":[{\"k\":\"v\"}],\"none\":[],\"sub\":{\"z\":1.5}}", null);
		assertEquals(read, bfgSettings.readFromJSON(bfgSettings.writeToJSON(read), null));
		assertEquals(Arrays.asList("p", "q"), read.get("list"));
		assertEquals("v", ((Hashtable<?, ?>) ((Vector<?>) read.get("rows")).get(0)).get("k"));
		// An empty array becomes an empty Vector.
		assertEquals(0, ((Vector<?>) read.get("none")).size());
		assertEquals(1.5, ((Hashtable<?, ?>) read.get("sub")).get("z"));
		// A top-level array is stored under the key "unnamed-array".
		assertEquals(Arrays.asList("a"), bfgSettings.readFromJSON("[\"a\"]", null).get("unnamed-array"));
		// Truncated JSON gives null instead of throwing.
		assertNull(bfgSettings.readFromJSON("{\"s\":", null));
	}
}
