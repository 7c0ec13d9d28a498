package com.pelronix.engine;

/**
 * Handed to the native game in nativeOnCreate; holds the activity that the native side's calls
 * into the library run against.
 */
public class BFGHelpers
{
	/**
	 * Final: set once by the constructor and never replaced.
	 */
	private final BaseActivity mActivity;

	public BFGHelpers(BaseActivity activity)
	{
		mActivity = activity;
	}
}
