// Stand-in for the PlayHaven SDK's configuration entry point (com.playhaven.android.PlayHaven),
// which is not available here. It contacts no server: configure is logged with its arguments and
// remembered, and placements load content only after it.
package com.playhaven.android;

import android.content.Context;
import android.util.Log;

/**
 * PlayHaven stand-in: keeps whether the app configured its token and secret.
 */
public final class PlayHaven {
	static final String TAG = "PlayHaven";
	private static boolean z_configured = false;

	private PlayHaven() {
	}

	public static void configure(Context context, String token, String secret) throws PlayHavenException {
		Log.d(TAG, "configure(context=" + context + ", token=" + token + ", secret=" + secret + ")");
		setConfigured(token, secret);
	}

	public static void configure(Context context, String token, String secret, String projectNumber)
			throws PlayHavenException {
		Log.d(TAG, "configure(context=" + context + ", token=" + token + ", secret=" + secret + ", projectNumber="
				+ projectNumber + ")");
		setConfigured(token, secret);
	}

	/** True once configure was called with a token and a secret. */
	static boolean isConfigured() {
		return z_configured;
	}

	private static void setConfigured(String token, String secret) throws PlayHavenException {
		if (token == null || secret == null) {
			throw new PlayHavenException("PlayHaven needs both a token and a secret");
		}
		z_configured = true;
	}
}
