// Stand-in for the PlayHaven SDK's placement (com.playhaven.android.Placement), which is not
// available here. No content is fetched: a preload is logged, then reports to its listener on the
// main thread, as the SDK's network answer would arrive: content loaded once PlayHaven.configure
// was called, else content failed.
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * One placement, named by its tag, whose preload reports to its listener.
 */
public class Placement {
	private final String mPlacementTag;
	private PlacementListener mListener;

	public Placement(String placementTag) {
		mPlacementTag = placementTag;
	}

	public String getPlacementTag() {
		return mPlacementTag;
	}

	public void setListener(PlacementListener listener) {
		mListener = listener;
	}

	public void preload(Context context) {
		Log.d(PlayHaven.TAG, "preload(placementTag=" + mPlacementTag + ", context=" + context + ")");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener == null) {
					return;
				}
				if (PlayHaven.isConfigured()) {
					Log.d(PlayHaven.TAG, "content loaded: " + mPlacementTag);
					mListener.contentLoaded(Placement.this);
				} else {
					Log.d(PlayHaven.TAG, "content failed: " + mPlacementTag + " (PlayHaven not configured)");
					mListener.contentFailed(Placement.this, new PlayHavenException("PlayHaven is not configured"));
				}
			}
		});
	}
}
