package com.telvator.bfglib.bfgads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgReporting;

/**
 * Image view of one ad, made by createFromAd in the controller's activity. A tap on a loaded ad
 * is reported and opens the ad's app store link.
 */
public class bfgadsView extends ImageView {

	private boolean loaded;

	private bfgadsView(Context context) {
		super(context);
	}

	/**
	 * Returns null for a null ad. Otherwise the view shows the ad's image at its own size, in
	 * either device orientation, and isLoaded() tells whether the image could be read. A loaded
	 * ad is counted as shown in the session data.
	 */
	public static bfgadsView createFromAd(final bfgad ad, bfgAdsController controller, int orientation) {
		if (ad == null) {
			return null;
		}

		// The view is created with the controller's ad parent as its context.
		bfgadsView adView = new bfgadsView(controller.getadParent());

		Bitmap image = ad.loadImage();
		// An unreadable image gives an empty view with no tap handling and nothing counted as
		// shown; callers tell by isLoaded().
		if (image != null) {
			adView.setImageBitmap(image);
			adView.loaded = true;

			adView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_AD_TAPPED_ID, ad.getbundleIdentifier());
					bfgReporting.sharedInstance().logEvent(bfgReporting.BFGReportingEventAdBannerTapped);
					bfgManager.sharedInstance().navigateToURL(ad.getappstoreUrl());
				}
			});

			// Counted each time a view is made, so a second view for the same ad counts it again.
			bfgReporting.sharedInstance().logDataAppend(bfgReporting.BFG_LOG_DATA_ADS_SHOWN_IDS, ad.getbundleIdentifier());
			bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_ADS_SHOWN_COUNT);
		}

		return adView;
	}

	public boolean isLoaded() {
		return loaded;
	}

}
