package com.telvator.bfglib;

/**
 * The library's strings. They are read from the app's string resources when needed
 * (bfgUtils.getStringFromRes), so nothing is held between calls and destroy(), called when the
 * manager cleans up, has nothing to release.
 */
public class bfgStrings
{
	/**
	 * Does nothing, so calling it early or more than once has no effect.
	 */
	public static void destroy()
	{
	}
}
