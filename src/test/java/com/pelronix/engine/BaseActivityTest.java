/*
 * Robolectric tests that launch the game activity with its native calls replaced by
 * ShadowNativeHelpers, then check through the recorded call lines what the native side hears. Each
 * test launches through an AppRun, which first ends the earlier run and clears the call list. The
 * tests then drive the activity with its lifecycle controller, dispatched key and touch events, or
 * surface callbacks. expectCalls compares the list with the expected lines and then clears it, so
 * each check sees only the calls made since the one before. Tests that skip the launch's own calls
 * clear the list directly.
 */
package com.pelronix.engine;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.telvator.bfglib.AppRun;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeHelpers.class)
public class BaseActivityTest
{
	/**
	 * One runner per test instance. Its constructor starts a local services server, which tearDown
	 * stops.
	 */
	private final AppRun run = new AppRun();

	@After
	public void tearDown() throws Exception
	{
		// Ends the library and drops its singletons, so statics left by this test do not reach the
		// next one.
		run.stop();
	}

	private BaseActivity.ERSSurfaceView surfaceView(BaseActivity activity)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Relies on the content view's first child being a ViewGroup whose first child is the
		// game's surface view. A different layout makes the cast throw.
		return (BaseActivity.ERSSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private void expectCalls(String... calls)
	{
		// The recorded list must equal the expected calls exactly, in order and with nothing
		// extra.
		assertEquals(Arrays.asList(calls), ShadowNativeHelpers.calls);
		ShadowNativeHelpers.calls.clear();
	}

	@Test
	public void launchCreatesAndStartsTheNativeGame() throws Exception
	{
		BaseActivity activity = run.launch().get();

		assertTrue(bfgManager.isInitialized());
		// With no expansion meta-data, native gets the APK itself as its data path and the files
		// directory for storage.
		assertEquals(activity.getPackageResourcePath(), ShadowNativeHelpers.apkPath);
		assertEquals(activity.getFilesDir().getAbsolutePath(), ShadowNativeHelpers.storagePath);
		// The default test locale yields en.
		assertEquals("en", ShadowNativeHelpers.locale);
		assertNotNull(ShadowNativeHelpers.helpers);
		// The launch creates the native game and starts its loop, once each.
		expectCalls("onCreate", "startLoop");
		assertNotNull(surfaceView(activity));

		// A repeated continue notification starts nothing.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null), 0);
		AppRun.idle();
		expectCalls();
	}

	@Test
	public void localeCodeFollowsTheDeviceLanguage() throws Exception
	{
		// Pairs of device language and expected code. es falls back to en.
		String[][] cases = { { "fr", "fr" }, { "de", "de" }, { "ru", "ru" }, { "ja", "ja" }, { "es", "en" } };
		for (String[] c : cases)
		{
			// Changes the configuration before the launch, so the new activity reads this
			// language.
			RuntimeEnvironment.setQualifiers(c[0]);
			run.launch();
			// The device language doubles as the assertion message, naming the failing case.
			assertEquals(c[0], c[1], ShadowNativeHelpers.locale);
		}
	}

	@Test
	public void lifecycleEventsReachTheNativeGame() throws Exception
	{
		ActivityController<BaseActivity> controller = run.launch();
		// Drops the launch's own onCreate and startLoop lines.
		ShadowNativeHelpers.calls.clear();

		controller.pause();
		expectCalls("event 1007", "event 1001");
		controller.resume();
		expectCalls("event 1002", "event 1006");
		controller.pause().stop();
		// A stop after a pause adds one more event behind the two pause events.
		expectCalls("event 1007", "event 1001", "event 1003");
		controller.restart().resume();
		// A restart sends its own event ahead of the two that a resume sends.
		expectCalls("event 1000", "event 1002", "event 1006");

		((bfgManagerInternal) bfgManager.sharedInstance()).sendMainMenuMessage();
		AppRun.idle();
		expectCalls("event 1009");

		// onDestroy ends the process; a security manager turns that exit into an exception here.
		SecurityManager exitGuard = new SecurityManager()
		{
			// Allows every other permission check, so only the exit is refused.
			@Override
			public void checkPermission(java.security.Permission permission) { }

			@Override
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		};
		// Called once before it is installed: the guard is in an instrumented package, and
		// Robolectric links its call sites by reading system properties, which the guard checks.
		exitGuard.checkPermission(null);
		System.setSecurityManager(exitGuard);
		try
		{
			// Destroy reaches the exit, which the guard turns into the exception caught below.
			controller.pause().stop().destroy();
		}
		catch (SecurityException expected)
		{
		}
		finally
		{
			// Removed even if destroy throws something else, so the guard does not outlive this
			// test.
			System.setSecurityManager(null);
		}
		// Calls made before the exit still count: the teardown events first, then the loop stop
		// last.
		expectCalls("event 1007", "event 1001", "event 1003", "event 1004", "stopLoop");
	}

	@Test
	public void pauseAndStopEventsComeOnceAndResumeOnlyAfterThem() throws Exception
	{
		ActivityController<BaseActivity> controller = run.launch();
		// The launch's own start and resume follow no stop or pause.
		expectCalls("onCreate", "startLoop");

		// The second pause and the second resume add nothing, so each event is sent once per
		// change.
		controller.pause().pause();
		expectCalls("event 1007", "event 1001");
		controller.resume().resume();
		expectCalls("event 1002", "event 1006");
		// A start while already started adds nothing.
		controller.start();
		expectCalls();
	}

	/**
	 * Builds a touch event from x,y pairs, one pointer per pair. An odd trailing value is ignored.
	 */
	private MotionEvent touch(int action, float... xy)
	{
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids are 0 and 7 rather than the indices 0 and 1, so the expected lines show
			// that native gets ids, not indices.
			props[i].id = i * 7;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The remaining arguments are no meta or button state, precision 1 on both axes, and zero
		// for device, edge flags, source and flags.
		return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void keysTouchesAndSurfaceReachTheNativeGame() throws Exception
	{
		BaseActivity activity = run.launch().get();
		ShadowNativeHelpers.calls.clear();

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// KEYCODE_A is 29 and its character is 97, 'a'. The down line and the up line differ only
		// in their first number.
		expectCalls("key 42 29 97", "key 43 29 97");

		// Puts pointer index 1 into the action's index bits, marking the second pointer as the one
		// going down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 100, 200));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 101, 201));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 101, 201));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		// The action codes are MotionEvent's own, with the index bits stripped: 0 down, 5 pointer
		// down, 2 move, 6 pointer up, 1 up. Pointer down, move and pointer up send one line per
		// pointer; the final up sends only its single pointer.
		expectCalls("touch 0 0 10.0 20.0", "touch 5 0 10.0 20.0", "touch 5 7 100.0 200.0",
				"touch 2 0 11.0 21.0", "touch 2 7 101.0 201.0", "touch 6 0 11.0 21.0", "touch 6 7 101.0 201.0",
				"touch 1 0 11.0 21.0");

		final Surface surface = new Surface(new SurfaceTexture(0));
		// The fake holder's surface is replaced with a real one, so native receives a non-null
		// surface.
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder()
		{
			@Override
			public Surface getSurface() { return surface; }
		};
		// Each callback the surface view registered gets the whole create, change and destroy
		// sequence.
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView(activity)).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
			callback.surfaceDestroyed(holder);
		}
		// Destroy hands native a null surface, recorded as false.
		expectCalls("surface true", "resize 640 480", "surface false");
		surface.release();
	}

	@Test
	public void backAndGamepadKeysAreConsumed() throws Exception
	{
		BaseActivity activity = run.launch().get();
		ShadowNativeHelpers.calls.clear();

		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// Back is consumed, so the activity does not finish.
		assertFalse(activity.isFinishing());
		// 96 and 110 are consumed while their neighbours 95 and 111 are not. Native still gets all
		// four, as the last check shows.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 96)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 110)));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 95)));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 111)));
		// Native still sees every key.
		expectCalls("key 42 4 0", "key 43 4 0", "key 42 96 0", "key 43 110 0", "key 42 95 0", "key 43 111 0");
	}
}
