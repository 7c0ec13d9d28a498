/*
 * Configures the expansion-file downloader by supplying its public key, salt and alarm receiver
 * class through overridden getters.
 */
package com.pelronix.engine;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GoogleDownloaderService extends DownloaderService {
	
	public static String BASE64_PUBLIC_KEY = null;
    public static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };

    @Override
    public String getPublicKey() {
        return "YOUR_LICENSE_PUBLIC_KEY";
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The receiver is returned by its fully qualified class name.
        return GoogleDownloadAlarmReceiver.class.getName();
    }
}
