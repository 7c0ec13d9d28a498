// Stand-in for the PlayHaven SDK's push registration request
// (com.playhaven.android.push.GCMRegistrationRequest), which is not available here. There is no
// push service: the registration is only logged.
package com.playhaven.android.push;

import android.content.Context;
import android.util.Log;

/**
 * Push registration stand-in: logs the request.
 */
public class GCMRegistrationRequest {
	private static final String TAG = "PlayHaven";

	public void register(Context context) {
		Log.d(TAG, "GCMRegistrationRequest.register(context=" + context + ")");
	}
}
