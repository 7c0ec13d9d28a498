package com.telvator.bfglib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The dialog of bfgPlacementsDebugUI: asks the player whether the placement should be logged.
 * Yes logs it through bfgPlacements; No only closes the dialog.
 */
public class bfgPlacementsDebugDialogFragment extends DialogFragment
{
	private static final String ARG_PLACEMENT_TAG = "placementTag";

	public static bfgPlacementsDebugDialogFragment newInstance(String pPlacementTag)
	{
		bfgPlacementsDebugDialogFragment fragment = new bfgPlacementsDebugDialogFragment();
		// Kept in the arguments so the tag survives the fragment's recreation.
		Bundle args = new Bundle();
		args.putString(ARG_PLACEMENT_TAG, pPlacementTag);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Requires creation through newInstance; without it getArguments() is null.
		final String placementTag = getArguments().getString(ARG_PLACEMENT_TAG);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Placement: " + placementTag);
		builder.setMessage("Log the placement \"" + placementTag + "\"?");
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Runs on the main thread when Yes is tapped; the dialog dismisses itself
				// afterwards.
				bfgPlacements.sharedInstance().logPlacement(placementTag);
			}
		});
		// A null listener still dismisses the dialog on No, with nothing logged.
		builder.setNegativeButton(android.R.string.no, null);
		return builder.create();
	}
}
