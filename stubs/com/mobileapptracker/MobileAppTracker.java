// Stand-in for the MobileAppTracker (HasOffers) SDK (com.mobileapptracker.MobileAppTracker), which
// is not available here. It sends nothing: each call is written to the log with its arguments, so
// a run shows what reached the tracker.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * MobileAppTracker stand-in: init makes the one tracker that getInstance returns.
 */
public class MobileAppTracker {
	private static final String TAG = "MobileAppTracker";
	private static MobileAppTracker z_instance = null;

	private MobileAppTracker() {
	}

	public static void init(Context context, String advertiserId, String conversionKey) {
		Log.d(TAG, "init(context=" + context + ", advertiserId=" + advertiserId + ", conversionKey=" + conversionKey + ")");
		z_instance = new MobileAppTracker();
	}

	/** Returns the tracker made by init, or null before init. */
	public static MobileAppTracker getInstance() {
		return z_instance;
	}

	public void setGoogleAdvertisingId(String adId, boolean isLimitAdTrackingEnabled) {
		Log.d(TAG, "setGoogleAdvertisingId(adId=" + adId + ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled + ")");
	}

	public void setAndroidId(String androidId) {
		Log.d(TAG, "setAndroidId(androidId=" + androidId + ")");
	}

	public void setUserId(String userId) {
		Log.d(TAG, "setUserId(userId=" + userId + ")");
	}

	public void setReferralSources(Activity activity) {
		Log.d(TAG, "setReferralSources(activity=" + activity + ")");
	}

	public void measureSession() {
		Log.d(TAG, "measureSession()");
	}

	public void measureAction(String eventName) {
		Log.d(TAG, "measureAction(eventName=" + eventName + ")");
	}

	public void measureAction(String eventName, double revenue, String currencyCode, String refId) {
		Log.d(TAG, "measureAction(eventName=" + eventName + ", revenue=" + revenue + ", currencyCode=" + currencyCode
				+ ", refId=" + refId + ")");
	}
}
