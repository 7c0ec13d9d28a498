// Stand-in for the APK expansion downloader library's client marshaller
// (com.google.android.vending.expansion.downloader.DownloaderClientMarshaller). It keeps no record
// of finished downloads: the expansion files' URLs come from the licence server, so a download is
// always requested from the service.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

/**
 * Starts the downloader service and connects a client to it; the service's state changes reach the
 * client as messages handled on the main looper.
 */
public class DownloaderClientMarshaller {
	private static final String TAG = "DownloaderClientMarshaller";

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	/** Service to client: the new state in arg1. */
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

	/**
	 * Starts the service, which asks the licence server for the files' URLs. The notification
	 * intent is not used: the stand-in posts no notification.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		Log.d(TAG, "startDownloadServiceIfRequired(service=" + serviceClass.getName() + ")");
		context.startService(new Intent(context, serviceClass));
		// Never NO_DOWNLOAD_REQUIRED, unlike the library when the files are already present.
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
		return new Stub(client, downloaderService);
	}

	private static class Stub implements IStub {
		private final IDownloaderClient mClient;
		private final Class<?> mDownloaderServiceClass;
		private boolean mBound;

		private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Unlike the library, progress messages are dropped, so onDownloadProgress is
				// never called.
				if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
					mClient.onDownloadStateChanged(msg.arg1);
			}
		});

		private final ServiceConnection mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mClient.onServiceConnected(new Messenger(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The client keeps its proxy; a later connect binds again.
			}
		};

		Stub(IDownloaderClient client, Class<?> downloaderService) {
			mClient = client;
			mDownloaderServiceClass = downloaderService;
		}

		@Override
		public Messenger getMessenger() {
			return mMessenger;
		}

		@Override
		public void connect(Context c) {
			mBound = c.bindService(new Intent(c, mDownloaderServiceClass), mConnection, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void disconnect(Context c) {
			if (mBound) {
				c.unbindService(mConnection);
				mBound = false;
			}
		}
	}
}
