package com.telvator.bfglib;

import android.os.Looper;

import com.pelronix.engine.BaseActivity;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import services.ServicesServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the game as a tap on its icon would, against the services stand-in server on loopback,
 * and records the notifications the game's code observes.
 */
public class GameOnLoopback
{
	public final ServicesServer server = new ServicesServer();
	public final List<NSNotification> seen = new ArrayList<NSNotification>();

	/**
	 * Serves startupSettings, points the debug service settings at the server, records the named
	 * notifications and launches.
	 */
	public ActivityController<BaseActivity> launch(String startupSettings, String... observed) throws Exception
	{
		destroy();
		NSNotificationCenter.initialize();
		for (String name : observed)
			NSNotificationCenter.defaultCenter().addObserver(this, "record", name, null);

		server.setStartupSettings(startupSettings);
		String base = server.start();
		Hashtable<String, Object> settings = new Hashtable<String, Object>();
		for (String key : new String[] { "mobile_service", "reporting_service", "purchase_service" })
		{
			settings.put(key, base);
			bfgSettings.set(key, base);
		}
		bfgUtils.writeToPrefs(RuntimeEnvironment.getApplication(), "bfglib_settings", settings);
		return Robolectric.buildActivity(BaseActivity.class).setup();
	}

	public void end()
	{
		destroy();
		server.stop();
	}

	/** The test JVM keeps statics from test to test: singletons go through their own destroy paths. */
	private static void destroy()
	{
		bfgLocalNotificationManager.destroy();
		NSNotificationCenter.initialize();
		bfgPlacementsInternal.destroy();
		bfgManager.destroy();
		NSNotificationCenter.destroy();
	}

	public void record(NSNotification notification)
	{
		seen.add(notification);
	}

	/** Names of the recorded notifications, in order. */
	public List<String> names()
	{
		List<String> names = new ArrayList<String>();
		for (NSNotification n : seen)
			names.add(n.getName());
		return names;
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
