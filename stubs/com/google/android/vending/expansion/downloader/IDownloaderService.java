// Stand-in for the APK expansion downloader library's service interface
// (com.google.android.vending.expansion.downloader.IDownloaderService), as a client's proxy sees it.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Requests a client sends to the downloader service.
 */
public interface IDownloaderService {
	void requestPauseDownload();

	void requestContinueDownload();

	/** Registers the client's messenger; the service answers it with its current state. */
	void onClientUpdated(Messenger clientMessenger);
}
