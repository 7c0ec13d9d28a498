// Stand-in for the APK expansion downloader library's service marshaller
// (com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller).
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Turns a client's requests into messages to the downloader service's messenger.
 */
public class DownloaderServiceMarshaller {
	private static final String TAG = "DownloaderServiceMarshaller";

	/** Client to service requests; MSG_REQUEST_CLIENT_UPDATE carries the client in replyTo. */
	public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
	public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
	public static final int MSG_REQUEST_CLIENT_UPDATE = 3;

	public static IDownloaderService CreateProxy(Messenger msg) {
		return new Proxy(msg);
	}

	private static class Proxy implements IDownloaderService {
		private final Messenger mService;

		Proxy(Messenger service) {
			mService = service;
		}

		private void send(int what, Messenger replyTo) {
			Message m = Message.obtain(null, what);
			m.replyTo = replyTo;
			try {
				mService.send(m);
			} catch (RemoteException e) {
				Log.e(TAG, "downloader service gone: " + e);
			}
		}

		@Override
		public void requestPauseDownload() {
			send(MSG_REQUEST_PAUSE_DOWNLOAD, null);
		}

		@Override
		public void requestContinueDownload() {
			send(MSG_REQUEST_CONTINUE_DOWNLOAD, null);
		}

		@Override
		public void onClientUpdated(Messenger clientMessenger) {
			send(MSG_REQUEST_CLIENT_UPDATE, clientMessenger);
		}
	}
}
