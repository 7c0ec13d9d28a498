// Stand-in for the PlayHaven SDK's purchase tracking request
// (com.playhaven.android.req.PurchaseTrackingRequest), which is not available here. Nothing is
// sent: the request is logged with its purchase.
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

import com.playhaven.android.data.Purchase;

/**
 * Purchase tracking stand-in: logs the purchase it was made with when sent.
 */
public class PurchaseTrackingRequest {
	private static final String TAG = "PlayHaven";
	private final Purchase mPurchase;

	public PurchaseTrackingRequest(Purchase purchase) {
		mPurchase = purchase;
	}

	public void send(Context context) {
		Log.d(TAG, "PurchaseTrackingRequest.send(context=" + context + ", purchase=" + mPurchase + ")");
	}
}
