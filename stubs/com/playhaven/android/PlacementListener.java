// Stand-in for the PlayHaven SDK's placement callback interface
// (com.playhaven.android.PlacementListener); the SDK is not available here.
package com.playhaven.android;

import android.os.Bundle;

import com.playhaven.android.view.PlayHavenView;

/**
 * Told by a Placement whether its content loaded or failed, and when shown content was dismissed.
 */
public interface PlacementListener {
	void contentLoaded(Placement placement);

	void contentFailed(Placement placement, PlayHavenException exception);

	void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle data);
}
