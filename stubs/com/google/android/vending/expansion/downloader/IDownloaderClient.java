// Stand-in for the APK expansion downloader library's client interface
// (com.google.android.vending.expansion.downloader.IDownloaderClient). The state numbers are this
// stand-in's own plain constants.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What a download client hears from the downloader service, on the main thread.
 */
public interface IDownloaderClient {
	int STATE_IDLE = 1;
	int STATE_CONNECTING = 2;
	int STATE_FETCHING_URL = 3;
	int STATE_DOWNLOADING = 4;
	int STATE_COMPLETED = 5;
	int STATE_PAUSED_BY_REQUEST = 6;
	int STATE_PAUSED_ROAMING = 7;
	int STATE_PAUSED_SDCARD_UNAVAILABLE = 8;
	int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
	int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 10;
	int STATE_FAILED = 11;
	int STATE_FAILED_CANCELED = 12;
	int STATE_FAILED_FETCHING_URL = 13;
	int STATE_FAILED_UNLICENSED = 14;

	/** The stub is bound: service is the downloader service's messenger. */
	void onServiceConnected(Messenger service);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
