/*
 * Static native methods that pass data from Java to the game library BaseActivity loads: startup
 * paths and locale, loop start and stop, system, key and touch events, window size, and the
 * drawing surface.
 */
package com.pelronix.engine;

import android.app.Activity;
import android.view.Surface;

/**
 * JNI entry points of the native game library loaded by BaseActivity.
 */
public class NativeHelpers
{
	public static native void nativeOnCreate(String apkPath, String storagePath, String locale, BFGHelpers helpers, Activity activity);

	public static native void startNativeLoop();

	public static native void stopNativeLoop();

	public static native void nativeSystemEvent(int event);

	public static native void nativeKeyEvent(int action, int keyCode, int unicodeChar);

	public static native void nativeTouchEvent(int action, int pointerId, float x, float y);

	public static native void nativeResizeWindow(int width, int height);

	public static native void nativeSetSurface(Surface surface);
}
