// Stand-in for the APK expansion downloader library's progress record
// (com.google.android.vending.expansion.downloader.DownloadProgressInfo).
package com.google.android.vending.expansion.downloader;

/**
 * Download progress: bytes in total and so far, time remaining in milliseconds, current speed.
 */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;
}
