package com.telvator.bfglib;

import java.util.Date;

/**
 * Turns device times into server-adjusted times. The delta (server time minus device time, in
 * milliseconds) is the "time_manager_delta" setting; with no such setting it is 0.
 */
public class bfgTimeManager
{
	private static bfgTimeManager z_sharedInstance = null;

	private bfgTimeManager() {}

	public static void initialize()
	{
		// Only creates the instance; it holds no state of its own.
		sharedInstance();
	}

	public static bfgTimeManager sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgTimeManager();
		}
		return z_sharedInstance;
	}

	/**
	 * The current delta, read from the settings on every call; 0 when none is known.
	 */
	public long getForgivingDeltaInMilliseconds()
	{
		return bfgSettings.getLong(bfgSettings.BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS, 0);
	}

	/**
	 * The current time, adjusted by the delta.
	 */
	public Date adjustedDate()
	{
		return adjustedDate(new Date().getTime());
	}

	/**
	 * A device time in milliseconds since the epoch, adjusted by the delta.
	 */
	public Date adjustedDate(long deviceTime)
	{
		// Example: device time 1,000,000 with a delta of -2,500 gives 997,500. The delta is read
		// again on each call, so a new setting applies at once.
		return new Date(deviceTime + getForgivingDeltaInMilliseconds());
	}
}
