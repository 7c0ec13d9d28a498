// Stand-in for the PlayHaven SDK's exception (com.playhaven.android.PlayHavenException); the SDK is
// not available here.
package com.playhaven.android;

/**
 * Raised by the PlayHaven stand-in: configure without credentials, or content asked for before
 * configure.
 */
public class PlayHavenException extends Exception {
	private static final long serialVersionUID = 1L;

	public PlayHavenException(String message) {
		super(message);
	}
}
