package com.pelronix.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import services.ServicesServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app as a tap on its icon would (create, start, resume) under
 * Robolectric, against the services stand-in server on loopback, prints the app's log lines and
 * saves a picture of the window as target/start-window.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// Robolectric's log output goes to stdout, so the app's log lines show in the run output.
		ShadowLog.stream = System.out;
		ServicesServer server = new ServicesServer();
		String base = server.start();
		System.out.println("services stand-in server at " + base);
		try
		{
			// The debug service settings point the library at the stand-in server.
			Context context = RuntimeEnvironment.getApplication();
			Hashtable<String, Object> settings = new Hashtable<String, Object>();
			settings.put(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, base);
			settings.put(bfgSettings.BFG_SETTING_REPORTING_SERVICE_DBG, base);
			settings.put(bfgSettings.BFG_SETTING_PURCHASE_SERVICE_DBG, base);
			bfgUtils.writeToPrefs(context, "bfglib_settings", settings);

			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// setup() runs create, start, postCreate, resume and visible, as a real launch does.
			BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, launch).setup().get();

			// Let the background requests of the launch reach the server and come back.
			for (int i = 0; i < 20; i++)
			{
				// Twenty rounds of 100 ms give the requests about two seconds. Idling the main
				// looper runs the callbacks they post.
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			for (ServicesServer.Request request : server.requests())
				System.out.println("services stand-in server got: " + request);

			View window = activity.getWindow().getDecorView();
			// createBitmap throws on a zero width or height, so the decor view must have been laid
			// out by now.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			File png = new File("target/start-window.png");
			try (FileOutputStream out = new FileOutputStream(png))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("window saved as " + png.getAbsolutePath());
		}
		finally
		{
			// Stopped even when the launch throws, so the server never outlives the test.
			server.stop();
		}
	}
}
