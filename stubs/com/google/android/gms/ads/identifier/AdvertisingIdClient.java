// Stand-in for Google Play services' advertising id client
// (com.google.android.gms.ads.identifier.AdvertisingIdClient). There are no Play services here, so
// every request fails with the IOException its callers catch, and their fallback path runs.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Advertising id stand-in: no Play services, so no id is ever returned.
 */
public class AdvertisingIdClient {
	private static final String TAG = "AdvertisingIdClient";

	/** The advertising id and the user's limit-ad-tracking choice; never made here. */
	public interface Info {
		String getId();

		boolean isLimitAdTrackingEnabled();
	}

	/**
	 * No main-thread IllegalStateException here, unlike Play services.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		Log.d(TAG, "getAdvertisingIdInfo(context=" + context + "): Google Play services not available");
		throw new IOException("Google Play services not available");
	}
}
