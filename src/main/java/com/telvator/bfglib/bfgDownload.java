package com.telvator.bfglib;

/**
 * The game's background file download. startDownload hands the file to bfgDownloadService through
 * the manager under the component "game"; whenever the service reports a change for a "game"
 * download, BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED is posted; a finished, failed or stopped
 * download is forgotten right after the notification.
 */
public class bfgDownload
{
	public static final String BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED = "BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED";

	private static final String COMPONENT = "game";

	/**
	 * Starts downloading url into fileName; with resume, an existing partial file is continued.
	 * Returns false when the manager is not set up or the network is not reachable.
	 */
	public static boolean startDownload(String url, String fileName, boolean resume)
	{
		bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
		// Short-circuits, so a missing manager gives false instead of an exception.
		return (manager != null) && manager.beginDownload(url, fileName, resume, COMPONENT);
	}

	/**
	 * Asks the service to stop the download of url after its current chunk; it then reports the
	 * status 3 (stopped), and a later startDownload with resume continues it.
	 */
	public static void stopDownload(String url)
	{
		bfgDownloadDb db = downloadDb();
		if (db != null)
		{
			// Only flags the row; the service reads it between chunks, so the download does not
			// stop at once. An unrecorded url matches no row and nothing happens.
			db.setDownloadStopRequest(url, 1);
		}
	}

	static void downloadStatusChanged()
	{
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		if (center != null)
		{
			// Delay 0: observers run synchronously on the thread that calls this.
			center.postNotification(NSNotification.notificationWithName(BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED, null), 0);
		}
	}

	private static bfgDownloadDb downloadDb()
	{
		bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
		return (manager != null) ? manager.getDownloadDb() : null;
	}
}
