package com.telvator.bfglib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.pelronix.engine.BaseActivity;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgKochava;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import services.ServicesServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the game's BaseActivity with the library's service settings stored on the device and
 * pointing at a ServicesServer on loopback. The sandbox keeps static state between tests, so
 * reset() ends the library (bfgManager.destroy) and drops the singletons destroy leaves behind.
 */
public class ServicesRun
{
	public final ServicesServer server = new ServicesServer();
	public final Hashtable<String, Object> prefs = new Hashtable<String, Object>();

	public ServicesRun(String startupSettings) throws Exception
	{
		reset();
		String base = server.start();
		server.setStartupSettings(startupSettings);
		prefs.put("mobile_service", base);
		prefs.put("reporting_service", base);
	}

	public ActivityController<BaseActivity> launch(Intent intent)
	{
		bfgUtils.writeToPrefs(RuntimeEnvironment.getApplication(), "bfglib_settings", prefs);
		return Robolectric.buildActivity(BaseActivity.class, intent).setup();
	}

	public void stop() throws Exception
	{
		reset();
		server.stop();
	}

	public static void reset() throws Exception
	{
		if (bfgManager.sharedInstance() != null)
			bfgManager.destroy();
		setStatic(bfgSettings.class, "sharedInstance", null);
		setStatic(bfgKochava.class, "eventQueue", new LinkedBlockingQueue<Object>());
		setStatic(bfgGameReporting.class, "z_sharedInstance", null);
		setStatic(bfgPackageManager.class, "z_sharedInstance", null);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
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

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	public static void await(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until every AsyncTask started so far has finished, its result handled. */
	public static void settle() throws Exception
	{
		final boolean[] done = { false };
		new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void... v) { return null; }
			protected void onPostExecute(Void v) { done[0] = true; }
		}.execute();
		await(() -> done[0]);
	}
}
