/*
 * Reports whether the device has a connected network and whether it is Wi-Fi or another type, as
 * one of three int statuses. The factory methods build a new instance, read ConnectivityManager
 * through the manager's base context and store the result in that instance's reachabilityStatus,
 * without opening any connection. A status changes afterward only when the instance is registered
 * by startNotifier: onReceive then updates it from connectivity broadcasts and posts
 * kBFGReachabilityChangedNotification. stopNotifier unregisters the instance.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class bfgReachability extends BroadcastReceiver {
	private static final String TAG = "bfgReachability";

	public static final String kBFGReachabilityChangedNotification = "kBFGReachabilityChangedNotification";
	public static final int bfgNetworkNotReachable = 0;
	public static final int bfgNetworkReachableViaWiFi = 1;
	public static final int bfgNetworkReachableViaWWAN = 2;

	/**
	 * Cached only to call doReachabilityForInternetConnection; every call still returns a new
	 * instance built by reachabilityWithAddress.
	 */
	private static bfgReachability z_reachabilityForInternetConnection_factory = null;

	protected bfgReachability() {}

	public static bfgReachability reachabilityForInternetConnection() {
		if (z_reachabilityForInternetConnection_factory == null) {
			z_reachabilityForInternetConnection_factory = new bfgReachability();
		}
		return z_reachabilityForInternetConnection_factory.doReachabilityForInternetConnection();
	}

	protected bfgReachability doReachabilityForInternetConnection() {
		return reachabilityWithAddress(new InetSocketAddress(0));
	}

	/**
	 * Set true only when a connected Wi-Fi network is found; reachabilityForLocalWiFi uses it to
	 * turn any other result into not reachable.
	 */
	private boolean localWiFiRef = false;
	public static bfgReachability reachabilityForLocalWiFi() {
		// For example, on mobile data the status would be WWAN, but localWiFiRef is false, so the
		// result is reported as not reachable.
		bfgReachability reachability = reachabilityWithAddress(new InetSocketAddress(0));

		if (!reachability.localWiFiRef) {
			reachability.reachabilityStatus = bfgNetworkNotReachable;
		}

		return reachability;
	}

	public static bfgReachability reachabilityWithAddress(InetSocketAddress hostAddress) {
		final Context context = bfgManager.getBaseContext();

		bfgReachability returnValue = new bfgReachability();

		// With no base context, the result is a new instance with its default not-reachable
		// status.
		if (context == null) { return returnValue; }

		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();

		// With no active network, scans all networks for an available, connected mobile or Wi-Fi
		// one. An empty list leaves ni null. If nothing matches, ni is left at the last entry, and
		// the check below decides on that entry.
		if (ni == null) {
			NetworkInfo[] nis = cm.getAllNetworkInfo();

			for (int i = 0; i < nis.length; i++) {
				ni = nis[i];

				boolean isAvailable = ni.isAvailable();
				boolean isConnected = ni.isConnected();

				if (isAvailable && isConnected) {
					if (ni.getType() == ConnectivityManager.TYPE_MOBILE || ni.getType() == ConnectivityManager.TYPE_WIFI) {
						break;
					}
				}
			}
		}

		if (ni == null || !ni.isAvailable() || !ni.isConnected()) {
			return returnValue;
		}

		InetAddress address = null;
		try {
			address = hostAddress.getAddress();

			if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
				returnValue.reachabilityStatus = bfgNetworkReachableViaWiFi;
				returnValue.localWiFiRef = true;
			} else {
				returnValue.reachabilityStatus = bfgNetworkReachableViaWWAN;
			}
		} catch (Exception e) {
			Log.d(TAG, "reachabilityWithAddress: Exception encountered attempting to reach " +
					(address != null ? address.toString() : "Unspecified"));
		}

		return returnValue;
	}

	/**
	 * Looks only at the active network, without the scan over all networks used by
	 * reachabilityWithAddress.
	 */
	public static bfgReachability reachabilityWithHostName(String hostName) {
		final Context context = bfgManager.getBaseContext();
		String errorDetails = null;

		bfgReachability returnValue = new bfgReachability();

		if (context != null) {
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null) {
				final NetworkInfo ni = cm.getActiveNetworkInfo();

				if (ni != null) {
					boolean isAvailable = ni.isAvailable();
					boolean isConnected = ni.isConnected();

					if (isAvailable && isConnected) {
						try {

							if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
								returnValue.reachabilityStatus = bfgNetworkReachableViaWiFi;
								returnValue.localWiFiRef = true;
							} else {
								returnValue.reachabilityStatus = bfgNetworkReachableViaWWAN;
							}
						} catch (Exception e) {
							errorDetails = "reachabilityWithHostName: Exception encountered attempting to reach " + hostName;
						}
					}
				} else {
					errorDetails = "reachabilityWithHostName: NetworkInfo was null";
				}
			} else {
				errorDetails = "reachabilityWithHostName: ConnectivityManager was null";
			}
		} else {
			errorDetails = "reachabilityWithHostName: Context was null";
		}

		return returnValue;
	}

	/**
	 * Defaults to not reachable, which is the status every early return above leaves.
	 */
	private int reachabilityStatus = bfgNetworkNotReachable;

	public int currentReachabilityStatus() {
		return reachabilityStatus;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// True when the broadcast reports no network at all.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			NetworkInfo networkinfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			if (!noConnectivity) {
				// A connection of any other type leaves the previous status in place. A
				// notification is still posted if that status is reachable. When the network in
				// the broadcast went down while another stays up, the status is the active network's.
				if (!networkinfo.isConnected()) {
					reachabilityStatus = reachabilityForInternetConnection().currentReachabilityStatus();
				} else if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					reachabilityStatus = bfgNetworkReachableViaWWAN;
				} else if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
					reachabilityStatus = bfgNetworkReachableViaWiFi;

					localWiFiRef = true;
				}

				if (reachabilityStatus != bfgNetworkNotReachable) {
					NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(kBFGReachabilityChangedNotification, null), 0L);
				}
			} else {
				// Only the loss of mobile or Wi-Fi sets not reachable and posts a notification;
				// losing any other type changes nothing.
				if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE || networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
					reachabilityStatus = bfgNetworkNotReachable;

					NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(kBFGReachabilityChangedNotification, null), 0L);
				}
			}
		}
	}

	/**
	 * Returns false without registering when there is no base context; only the instance
	 * registered here gets its status kept current.
	 */
	public boolean startNotifier() {
		boolean retVal = false;

		Context context = bfgManager.getBaseContext();

		if (context != null) {
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			retVal = true;
		}
		
		return retVal;
	}

	/**
	 * Needs an earlier successful startNotifier on the same instance, because unregisterReceiver
	 * throws IllegalArgumentException for a receiver that is not registered.
	 */
	public void stopNotifier() {
		final Context context = bfgManager.getBaseContext();

		if (context != null) {
			context.unregisterReceiver(this);
		}
	}
}
