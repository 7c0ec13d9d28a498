// Stand-in for the Kochava tracker (com.kochava.android.tracker.Feature), which is not available
// here. It sends nothing: each call is written to the log with its arguments, so a run shows what
// reached Kochava.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Kochava stand-in: one tracker per app id, logging events and identity links.
 */
public class Feature {
	private static final String TAG = "Kochava";

	private final String mAppId;

	public Feature(Context context, String appId) {
		mAppId = appId;
		Log.d(TAG, "Feature(context=" + context + ", appId=" + appId + ")");
	}

	public void event(String key, String value) {
		Log.d(TAG, "[" + mAppId + "] event(key=" + key + ", value=" + value + ")");
	}

	public void linkIdentity(Map<String, String> identity) {
		Log.d(TAG, "[" + mAppId + "] linkIdentity(identity=" + identity + ")");
	}
}
