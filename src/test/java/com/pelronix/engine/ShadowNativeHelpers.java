/*
 * Robolectric shadow that stands in for the native engine's static entry points. It records each
 * call as one text line in a static list and keeps the create call's arguments for tests to
 * inspect.
 */
package com.pelronix.engine;

import android.app.Activity;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Records the calls that reach the native engine, one line each. */
@Implements(NativeHelpers.class)
public class ShadowNativeHelpers
{
	/**
	 * Static and shared by every test in the JVM. AppRun.store clears it before each launch.
	 */
	public static final List<String> calls = new ArrayList<String>();
	/**
	 * Set only by nativeOnCreate. Earlier values stay until the next create.
	 */
	public static String apkPath, storagePath, locale;
	public static BFGHelpers helpers;

	@Implementation
	protected static void nativeOnCreate(String apk, String storage, String loc, BFGHelpers h, Activity activity)
	{
		apkPath = apk;
		storagePath = storage;
		locale = loc;
		helpers = h;
		calls.add("onCreate");
	}

	@Implementation
	protected static void startNativeLoop() { calls.add("startLoop"); }

	@Implementation
	protected static void stopNativeLoop() { calls.add("stopLoop"); }

	@Implementation
	protected static void nativeSystemEvent(int event) { calls.add("event " + event); }

	@Implementation
	protected static void nativeKeyEvent(int action, int keyCode, int unicodeChar) { calls.add("key " + action + " " + keyCode + " " + unicodeChar); }

	@Implementation
	protected static void nativeTouchEvent(int action, int pointerId, float x, float y) { calls.add("touch " + action + " " + pointerId + " " + x + " " + y); }

	@Implementation
	protected static void nativeResizeWindow(int width, int height) { calls.add("resize " + width + " " + height); }

	/**
	 * Records only whether a surface was given, so a null surface reads as false.
	 */
	@Implementation
	protected static void nativeSetSurface(Surface surface) { calls.add("surface " + (surface != null)); }
}
