// Stand-in for the APK expansion downloader library's service
// (com.google.android.vending.expansion.downloader.impl.DownloaderService). The files' URLs come
// from the Play licence server; that server's stand-in always refuses, so no file is ever
// downloaded: each attempt reports STATE_CONNECTING, STATE_FETCHING_URL, then
// STATE_FAILED_UNLICENSED to the client.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Downloader service: the app's subclass gives the licence key, salt and alarm receiver. A download
 * attempt starts when the first client registers and again on each continue request; a registered
 * client hears every state change, a later one the current state.
 */
public abstract class DownloaderService extends Service {
	private static final String TAG = "DownloaderService";

	private int mState = IDownloaderClient.STATE_IDLE;
	private Messenger mClient;

	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				mClient = msg.replyTo;
				if (mState == IDownloaderClient.STATE_IDLE)
					download();
				else
					setState(mState);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				download();
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
				setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
				break;
			}
		}
	});

	/**
	 * Never read here; the library uses the key and salt for its licence check and the receiver
	 * for retry alarms.
	 */
	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	/** Asks the licence server for the files' URLs; its stand-in refuses, which ends the attempt. */
	private void download() {
		setState(IDownloaderClient.STATE_CONNECTING);
		setState(IDownloaderClient.STATE_FETCHING_URL);
		Log.d(TAG, "licence server refused " + getPackageName() + ": no expansion file URLs");
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		stopSelf();
	}

	private void setState(int state) {
		mState = state;
		if (mClient != null) {
			try {
				mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
			} catch (RemoteException e) {
				Log.e(TAG, "client gone: " + e);
				mClient = null;
			}
		}
	}
}
