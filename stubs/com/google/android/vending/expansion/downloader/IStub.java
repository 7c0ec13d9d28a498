// Stand-in for the APK expansion downloader library's client stub
// (com.google.android.vending.expansion.downloader.IStub).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The client's end of the connection: binds to the downloader service and receives its messages.
 */
public interface IStub {
	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);
}
