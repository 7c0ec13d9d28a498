package com.telvator.bfglib.bfgreporting;

/**
 * Lifecycle hooks of the history reporting module, which bfgManagerInternal calls beside the
 * other reporting modules: initialize() in setup and destroy() in cleanup. Nothing in the library
 * records or reads a history to report (sessions and events go through bfgReporting), so the
 * module keeps no state and both hooks have nothing to set up or release.
 */
public class bfgHistoryReporting
{
	/**
	 * Has no effect, so calling it again, or after destroy(), changes nothing.
	 */
	public static void initialize()
	{
	}

	public static void destroy()
	{
	}
}
