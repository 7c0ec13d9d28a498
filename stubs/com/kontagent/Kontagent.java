// Stand-in for the Kontagent SDK entry point (com.kontagent.Kontagent), which is not available
// here. Sessions it creates send nothing: each call is written to the log with its arguments, so a
// run shows what reached Kontagent.
package com.kontagent;

import android.content.Context;
import android.util.Log;

import com.kontagent.session.ISession;

import java.util.Map;

/**
 * Kontagent stand-in: creates logging sessions, one per API key.
 */
public final class Kontagent {
	private static final String TAG = "Kontagent";

	private Kontagent() {
	}

	public static ISession createSession(Context context, String apiKey, String senderId, String mode,
			String sendApplicationAdded) {
		Log.d(TAG, "createSession(context=" + context + ", apiKey=" + apiKey + ", senderId=" + senderId
				+ ", mode=" + mode + ", sendApplicationAdded=" + sendApplicationAdded + ")");
		return new LoggingSession(apiKey);
	}

	/** A session that keeps its started state and logs each call with its API key. */
	private static final class LoggingSession implements ISession {
		private final String mApiKey;
		private boolean mStarted = false;

		LoggingSession(String apiKey) {
			mApiKey = apiKey;
		}

		@Override
		public boolean isStarted() {
			return mStarted;
		}

		@Override
		public void start() {
			mStarted = true;
			Log.d(TAG, "[" + mApiKey + "] start()");
		}

		@Override
		public void stop() {
			mStarted = false;
			Log.d(TAG, "[" + mApiKey + "] stop()");
		}

		@Override
		public void setCustomId(String customId) {
			Log.d(TAG, "[" + mApiKey + "] setCustomId(customId=" + customId + ")");
		}

		@Override
		public void sendDeviceInformation(Map<String, String> params) {
			Log.d(TAG, "[" + mApiKey + "] sendDeviceInformation(params=" + params + ")");
		}

		@Override
		public void customEvent(String name, Map<String, String> params) {
			Log.d(TAG, "[" + mApiKey + "] customEvent(name=" + name + ", params=" + params + ")");
		}

		@Override
		public void revenueTracking(int value, Map<String, String> params) {
			Log.d(TAG, "[" + mApiKey + "] revenueTracking(value=" + value + ", params=" + params + ")");
		}
	}
}
