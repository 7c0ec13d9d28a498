package com.telvator.bfglib;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

/**
 * A class that can be used to prompt a player if a supplied placement should be logged.
 */
public class bfgPlacementsDebugUI
{
	/**
	 * Open a dialog to ask a player if a supplied placement should be reported.
	 * @param pPlacementTag	the placement tag to ask a player if they want to see.
	 */
	public static void requestPlacementHandlingUserInput(String pPlacementTag)
    {
        // With no top-most activity the request is dropped and no dialog is shown.
        Activity activity = bfgManager.sharedInstance().getTopMostViewController();
        if (activity != null)
        {
            bfgPlacementsDebugDialogFragment debugDialogFragment = bfgPlacementsDebugDialogFragment.newInstance(pPlacementTag);
            // The cast requires the top-most activity to be a FragmentActivity; any other Activity
            // throws a ClassCastException here.
            debugDialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "tag");
        }
    }
}
