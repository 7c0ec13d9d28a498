package com.telvator.bfglib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.pelronix.engine.BaseActivity;
import com.pelronix.engine.ShadowNativeHelpers;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import services.ServicesServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the game app (BaseActivity) with the library's service settings stored on the device and
 * pointing at a ServicesServer on loopback, and records the notifications posted. The test JVM
 * keeps statics between tests, so reset() ends the library and drops what its destroy keeps.
 */
public class AppRun
{
	/**
	 * One loopback server per AppRun. The constructor starts it and stop() ends it.
	 */
	public final ServicesServer server = new ServicesServer();
	/** Settings stored on the device at launch; the service settings are added unless given. */
	public final Hashtable<String, Object> prefs = new Hashtable<String, Object>();
	public final List<NSNotification> seen = new ArrayList<NSNotification>();

	public AppRun()
	{
		try
		{
			server.start();
		}
		catch (IOException e)
		{
			// Unchecked, so AppRun can be created in a test's field initializer.
			throw new UncheckedIOException(e);
		}
	}

	/** Ends any earlier run and stores the settings, the service settings pointing at the server. */
	public void store() throws Exception
	{
		reset();
		ShadowNativeHelpers.calls.clear();
		for (String key : new String[] { "mobile_service", "reporting_service", "purchase_service" })
			prefs.putIfAbsent(key, server.baseUrl());
		bfgUtils.writeToPrefs(RuntimeEnvironment.getApplication(), "bfglib_settings", prefs);
	}

	/** Stores the settings and launches, recording the named notifications (every one if none is named). */
	public ActivityController<BaseActivity> launch(String... observed) throws Exception
	{
		store();
		// reset() destroyed the center, so a fresh one is made before observers are added.
		NSNotificationCenter.initialize();
		// A null name subscribes to every notification.
		for (String name : (observed.length > 0) ? observed : new String[] { null })
			NSNotificationCenter.defaultCenter().addObserver(this, "record", name, null);
		ActivityController<BaseActivity> game = Robolectric.buildActivity(BaseActivity.class).setup();
		// Runs the work the launch posted to the main looper before the test looks.
		idle();
		return game;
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

	public void stop() throws Exception
	{
		reset();
		server.stop();
	}

	/** Ends the library through its own destroy paths and drops the singletons they leave behind. */
	public static void reset() throws Exception
	{
		// The local notifications write the settings as they end, which needs a context also once
		// the game's own onDestroy has ended the library.
		bfgManager.setWorkingContext(RuntimeEnvironment.getApplication());
		bfgLocalNotificationManager.destroy();
		NSNotificationCenter.initialize();
		bfgPlacementsInternal.destroy();
		bfgManager.destroy();
		NSNotificationCenter.destroy();
		// These singletons are left set by the destroys above and would carry state into the next
		// test.
		setStatic(bfgSettings.class, "sharedInstance", null);
		setStatic(bfgGameReporting.class, "z_sharedInstance", null);
		setStatic(bfgPackageManager.class, "z_sharedInstance", null);
		setStatic(bfgRating.class, "RATINGS_PROMPT_OPEN", false);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static bfgManagerInternal manager()
	{
		return (bfgManagerInternal) bfgManager.sharedInstance();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after 10 s. */
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		// A wall-clock deadline, since the awaited work runs on real background threads.
		long end = System.currentTimeMillis() + 10000;
		// Idles before each check so posted results are handled, then sleeps 20 ms to let
		// background threads progress.
		for (idle(); !condition.getAsBoolean(); idle())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until every AsyncTask started so far has finished, its result handled. */
	public static void settle() throws Exception
	{
		final boolean[] done = { false };
		// execute runs AsyncTasks one at a time in order, so this empty task ends only after every
		// earlier one. Its onPostExecute runs on the main looper after theirs.
		new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void... v) { return null; }
			protected void onPostExecute(Void v) { done[0] = true; }
		}.execute();
		await(() -> done[0]);
	}

	/** The requests that reached the server at the path, oldest first. */
	public List<ServicesServer.Request> requests(String path)
	{
		List<ServicesServer.Request> found = new ArrayList<ServicesServer.Request>();
		for (ServicesServer.Request r : server.requests())
			if (r.path.equals(path))
				found.add(r);
		return found;
	}

	/** The decoded value of a field of a query or form body, or null. */
	public static String field(String form, String name) throws Exception
	{
		for (String pair : form.split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		return null;
	}

	/** Ends the session and returns the data of it that the reporting server received, decoded. */
	public String report() throws Exception
	{
		// The trailing "&" stops a longer session id that starts with this one from matching.
		String session = "sessionID=" + bfgSettings.getString("session_id", null) + "&";
		manager().attemptToResignApplication();
		String[] body = new String[1];
		await(() -> {
			for (ServicesServer.Request r : requests("/3/session.php"))
				if ((body[0] = URLDecoder.decode(r.body, StandardCharsets.UTF_8) + "&").contains(session))
					return true;
			return false;
		});
		return body[0];
	}

	/** The data of the next activity the app started, or null. */
	public static Uri started(Activity from)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		return (intent != null) ? intent.getData() : null;
	}

	/** Installs an app on the device that views links of the scheme. */
	public static void handles(Activity activity, String scheme) throws Exception
	{
		// For example, scheme "a.b" gives the package "com.example.a_b".
		ComponentName handler = new ComponentName("com.example." + scheme.replace('.', '_'), "View");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.addActivityIfNotPresent(handler);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		packages.addIntentFilterForActivity(handler, filter);
	}
}
