// Stand-in for the PlayHaven SDK's app-open request (com.playhaven.android.req.OpenRequest), which
// is not available here. Nothing is sent: the request is logged.
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

/**
 * App-open request stand-in: logs the send.
 */
public class OpenRequest {
	private static final String TAG = "PlayHaven";

	public void send(Context context) {
		Log.d(TAG, "OpenRequest.send(context=" + context + ")");
	}
}
