// Stand-in for the PlayHaven SDK's content view (com.playhaven.android.view.PlayHavenView), which
// is not available here. Only its DismissType is used: the FullScreen stand-in draws the content
// itself.
package com.playhaven.android.view;

/**
 * Holds the ways shown placement content can be dismissed.
 */
public final class PlayHavenView {

	/** How the content was closed: its close button, or the device's back key. */
	public enum DismissType {
		CloseButton, BackButton
	}

	private PlayHavenView() {
	}
}
