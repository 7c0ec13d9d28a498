// Stand-in for the PlayHaven SDK's full-screen content activity
// (com.playhaven.android.view.FullScreen), which is not available here. It shows the placement's
// content (here: its tag and a close button, since no server supplies content) and, when closed,
// returns RESULT_OK with the extras "placementTag" (String), "dismissType"
// (PlayHavenView.DismissType) and "data" (Bundle that may hold "data.reward" and "data.purchase"
// ParcelableArrayLists; the stand-in's content unlocks nothing, so it holds neither).
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.playhaven.android.Placement;

/**
 * Full-screen placement content; its result tells the starter which placement closed and how.
 */
public class FullScreen extends Activity {
	private static final String TAG = "PlayHaven";
	private static final String EXTRA_PLACEMENT_TAG = "placementTag";
	private static final String EXTRA_DISMISS_TYPE = "dismissType";
	private static final String EXTRA_DATA = "data";

	private String mPlacementTag;

	/** The intent that shows the placement's content; start it for a result. */
	public static Intent createIntent(Context context, Placement placement) {
		Log.d(TAG, "FullScreen.createIntent(context=" + context + ", placementTag=" + placement.getPlacementTag() + ")");
		Intent intent = new Intent(context, FullScreen.class);
		intent.putExtra(EXTRA_PLACEMENT_TAG, placement.getPlacementTag());
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mPlacementTag = getIntent().getStringExtra(EXTRA_PLACEMENT_TAG);
		Log.d(TAG, "FullScreen showing placement " + mPlacementTag);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		TextView content = new TextView(this);
		content.setText("PlayHaven placement: " + mPlacementTag);
		content.setGravity(Gravity.CENTER);
		layout.addView(content);

		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss(PlayHavenView.DismissType.CloseButton);
			}
		});
		layout.addView(close);

		setContentView(layout);
	}

	@Override
	public void onBackPressed() {
		dismiss(PlayHavenView.DismissType.BackButton);
	}

	private void dismiss(PlayHavenView.DismissType dismissType) {
		Log.d(TAG, "FullScreen dismissed placement " + mPlacementTag + " (" + dismissType + ")");
		Intent result = new Intent();
		result.putExtra(EXTRA_PLACEMENT_TAG, mPlacementTag);
		result.putExtra(EXTRA_DISMISS_TYPE, dismissType);
		result.putExtra(EXTRA_DATA, new Bundle());
		setResult(RESULT_OK, result);
		finish();
	}
}
