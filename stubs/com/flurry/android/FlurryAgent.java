// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which is not available
// here. It sends nothing: each call is written to the log with its arguments, so a run shows what
// reached Flurry.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Flurry stand-in: logs sessions, events and errors under the tag "FlurryAgent".
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void init(Context context, String apiKey) {
		Log.d(TAG, "init(context=" + context + ", apiKey=" + apiKey + ")");
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession(context=" + context + ", apiKey=" + apiKey + ")");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession(context=" + context + ")");
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "logEvent(eventId=" + eventId + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "logEvent(eventId=" + eventId + ", parameters=" + parameters + ")");
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.d(TAG, "onError(errorId=" + errorId + ", message=" + message + ", errorClass=" + errorClass + ")");
	}
}
