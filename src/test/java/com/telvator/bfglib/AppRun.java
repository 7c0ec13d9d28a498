package com.telvator.bfglib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.pelronix.engine.BaseActivity;
import com.pelronix.engine.ShadowNativeHelpers;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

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

/** Runs the game app against a loopback services server and records every notification posted. */
public class AppRun
{
	public final ServicesServer server = new ServicesServer();
	public final List<String> posted = new ArrayList<String>();

	/** Stores the service settings and the given name/value pairs, then launches BaseActivity. */
	public BaseActivity launch(Object... settings) throws Exception
	{
		reset();
		ShadowNativeHelpers.calls.clear();
		String base = server.start();
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("mobile_service", base);
		table.put("reporting_service", base);
		for (int i = 0; i < settings.length; i += 2)
			table.put((String) settings[i], settings[i + 1]);
		bfgUtils.writeToPrefs(RuntimeEnvironment.getApplication(), "bfglib_settings", table);
		NSNotificationCenter.initialize();
		NSNotificationCenter.defaultCenter().addObserver(this, "note", null, null);
		BaseActivity game = Robolectric.buildActivity(BaseActivity.class).setup().get();
		idle();
		return game;
	}

	public void note(NSNotification n)
	{
		posted.add(n.getName());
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
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		for (idle(); !condition.getAsBoolean(); idle())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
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
		ComponentName handler = new ComponentName("com.example." + scheme.replace('.', '_'), "View");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.addActivityIfNotPresent(handler);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		packages.addIntentFilterForActivity(handler, filter);
	}

	/** Ends the session and returns the data of it that the reporting server received, decoded. */
	public String report() throws Exception
	{
		String session = "sessionID=" + bfgSettings.getString("session_id", null) + "&";
		manager().attemptToResignApplication();
		String[] body = new String[1];
		waitFor(() -> {
			for (ServicesServer.Request r : server.requests())
				if (r.path.equals("/3/session.php") && (body[0] = URLDecoder.decode(r.body, StandardCharsets.UTF_8) + "&").contains(session))
					return true;
			return false;
		});
		return body[0];
	}

	/** The decoded body of the latest request to the path, or null. */
	public String last(String path)
	{
		String body = null;
		for (ServicesServer.Request r : server.requests())
			if (r.path.equals(path))
				body = URLDecoder.decode(r.body, StandardCharsets.UTF_8);
		return body;
	}

	public void stop() throws Exception
	{
		reset();
		server.stop();
	}

	/** The test JVM keeps statics between tests: ends the library and drops what its destroy keeps. */
	private static void reset() throws Exception
	{
		bfgManager.destroy();
		for (Field field : new Field[] { bfgSettings.class.getDeclaredField("sharedInstance"), bfgRating.class.getDeclaredField("RATINGS_PROMPT_OPEN") })
		{
			field.setAccessible(true);
			field.set(null, (field.getType() == boolean.class) ? (Object) false : null);
		}
	}
}
