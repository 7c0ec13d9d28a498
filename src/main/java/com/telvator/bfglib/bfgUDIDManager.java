package com.telvator.bfglib;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Keeps the device id: the "BFGUDID" setting, 40 hex digits, made once on the device and kept in
 * the settings from then on. Each update posts BFUDID_NOTIFICATION_UPDATED with a Boolean that is
 * true when the id was just made. The listeners go on to the network, so while the device is
 * offline the update waits on a reachability notifier and runs once a network is reachable;
 * stopNotifiers ends that wait.
 */
public class bfgUDIDManager
{
	private static final String TAG = "bfgUDIDManager";

	private static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";

	/**
	 * Treated like a missing setting: updateBFGUDID then makes a new id.
	 */
	private static final String UNKNOWN_UDID = "0000000000000000000000000000000000000000";

	private static bfgUDIDManager z_sharedInstance = null;

	private bfgReachability mReachability = null;

	private bfgUDIDManager() {}

	public static bfgUDIDManager sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgUDIDManager();
		}
		return z_sharedInstance;
	}

	public static void destroy()
	{
		if (z_sharedInstance != null)
		{
			z_sharedInstance.stopNotifiers();
			z_sharedInstance = null;
		}
	}

	public void updateBFGUDID()
	{
		if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.bfgNetworkNotReachable)
		{
			// Offline: wait for a network, once.
			if (mReachability == null)
			{
				bfgReachability reachability = bfgReachability.reachabilityForInternetConnection();
				// If the notifier cannot start, nothing is kept and the next updateBFGUDID call
				// tries again.
				if (reachability.startNotifier())
				{
					mReachability = reachability;
					// Requires the default center to exist; unlike the posting below, this call
					// does not check for null.
					NSNotificationCenter.defaultCenter().addObserver(this, "notification_reachability_changed", bfgReachability.kBFGReachabilityChangedNotification, null);
				}
			}
			return;
		}

		// Online now, so any earlier wait ends before the id is read and a later network change
		// does not update a second time.
		stopNotifiers();

		boolean created = false;
		String udid = bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, null);
		if ((udid == null) || udid.equals(UNKNOWN_UDID))
		{
			udid = makeUDID();
			bfgSettings.set(bfgSettings.BFG_SETTING_BFGUDID, udid);
			// Written at once so the id stays the same across restarts.
			bfgSettings.write();
			created = true;
			Log.d(TAG, "BFGUDID made: " + udid);
		}

		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		if (center != null)
		{
			// Posted on every online update, not only when the id is new; observers tell the cases
			// apart by the Boolean.
			center.postNotification(NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, Boolean.valueOf(created)), 0);
		}
	}

	/**
	 * Called by the notification center when the waiting notifier sees a network change.
	 */
	public void notification_reachability_changed(NSNotification notification)
	{
		// Checks the watched notifier, not a fresh one; after stopNotifiers it is null and late
		// notifications are ignored.
		if ((mReachability != null) && (mReachability.currentReachabilityStatus() != bfgReachability.bfgNetworkNotReachable))
		{
			updateBFGUDID();
		}
	}

	public void stopNotifiers()
	{
		if (mReachability != null)
		{
			mReachability.stopNotifier();
			mReachability = null;

			NSNotificationCenter center = NSNotificationCenter.defaultCenter();
			if (center != null)
			{
				center.removeObserver(this, bfgReachability.kBFGReachabilityChangedNotification, null);
			}
		}
	}

	/**
	 * 40 lowercase hex digits: the SHA-1 of a random UUID.
	 */
	private static String makeUDID()
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(40);
			for (byte b : digest)
			{
				// Two digits per byte with the leading zero kept: 20 SHA-1 bytes give 40 digits,
				// and byte 0x0a gives "0a".
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
