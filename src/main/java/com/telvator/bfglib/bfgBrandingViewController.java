/*
 * Shows the images listed under "images" in the branding resource as a full-screen sequence,
 * sliding each new one in from the right while the current one slides out to the left. A Handler
 * drives it: run advances the index, and the end of each slide-in rotates the views and schedules
 * the next step kTimePerImage later. An invisible full-screen button skips to the end, the index
 * survives recreation through the saved state, and destruction other than for a configuration
 * change posts BFGBRANDING_NOTIFICATION_COMPLETED.
 */
package com.telvator.bfglib;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Vector;

public class bfgBrandingViewController extends bfgActivity implements View.OnClickListener, Animation.AnimationListener, Runnable {
	
	public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";
	
	private ImageView nextImage, currentImage, previousImage;
	private Handler mHandler;
	private TranslateAnimation mAnimIn, mAnimOut;
	private ViewGroup.LayoutParams defaultParams;
	private Button killbutton;
	private int miCurrentImage;
	private Vector<String> brandinglist;
	
	private static final int kTimePerImage = 500;
	private static final int kAnimTime = 1000;
	private static final String kSavedStateCurrentImage = "kSavedStateCurrentImage";
	private static final String BFGBRANDING_BRANDING_RULES = "branding";
	
	public void complete() {
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		bfgManager.activityFinished(this);
	}
	
	/**
	 * Only mAnimIn has this listener. The incoming view becomes current and the old one becomes
	 * previous, left on screen until updateBitmap removes it.
	 */
	public void onAnimationEnd(Animation animation) {
		mAnimIn.reset();
		mAnimOut.reset();
		nextImage.setAnimation(null);
		currentImage.setAnimation(null);
		previousImage = currentImage;
		currentImage = nextImage;
		nextImage = null;
		mHandler.postDelayed(this, kTimePerImage);
	}
	
	public void onAnimationRepeat(Animation animation) {}
	
	public void onAnimationStart(Animation animation) {}

	/**
	 * Setting the index to the list size makes the next updateBitmap pass the end, so the posted
	 * run completes at once; pending steps are removed first. After onDestroy mHandler is null and
	 * clicks do nothing.
	 */
	public void onClick(View v) {
		if (mHandler != null) {
			mHandler.removeCallbacks(this);
			miCurrentImage = brandinglist.size();
			mHandler.post(this);		
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		miCurrentImage = 0;
		if (savedInstanceState != null) {
			// A restored index is clamped to 0 here and to the last image below, so a saved 5 with
			// three images shows image 2.
			miCurrentImage = savedInstanceState.getInt(kSavedStateCurrentImage);
			if (miCurrentImage < 0)
				miCurrentImage = 0;
		}
		
		mHandler = new Handler();
		
		Hashtable<String,Object> jsonObject = bfgUtils.getJSONObjectFromRes(BFGBRANDING_BRANDING_RULES);
		NSObjectPathWalker brandingrules = NSObjectPathWalker.initWithDictionary(jsonObject);
		if (jsonObject != null)
			brandinglist = (Vector<String>)brandingrules.objectFromPath("images");
		
		// Without the resource or its images list the activity finishes at once, and onDestroy
		// still posts the notification.
		if (brandinglist == null) {
			finish();
			return;
		}
		
		if (miCurrentImage > (brandinglist.size() - 1)) {
			miCurrentImage = brandinglist.size() - 1;
		}
		
		defaultParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		try {
			// An empty list leaves the index at -1, which throws and finishes the activity just as
			// a null entry does.
			if (brandinglist.elementAt(miCurrentImage) == null) {
				finish();
				return;
			}
			
			currentImage = new ImageView(this);
			setBrandingLogo(currentImage, miCurrentImage);
			currentImage.invalidate();
			addContentView(currentImage, defaultParams);
		} catch (ArrayIndexOutOfBoundsException ae) {
			finish();
			return;
		}
		// make killbutton 
		killbutton = new Button(this);
		// With no background the button is invisible while covering the window, so a tap anywhere
		// skips the branding.
		killbutton.setBackgroundResource(0);
		killbutton.setOnClickListener(this);
		addContentView(killbutton, defaultParams);

		// show the next image after the first one's display time
		mHandler.postDelayed(this, kTimePerImage);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacks(this);
			mHandler = null;
		}
		// Posted on every destruction, including an early finish, but not on recreation for a
		// configuration change, after which branding goes on.
		NSNotificationCenter noteCenter = NSNotificationCenter.defaultCenter();
		if (noteCenter != null && !isChangingConfigurations()) {
			NSNotification note = NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null);		
			noteCenter.postNotification(note, 0);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		outState.putInt(kSavedStateCurrentImage, miCurrentImage);
	}

	public void run() {
		updateBitmap();
	}
	
	public void setBrandingLogo(ImageView imageView, int imageNumber) {
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Each entry is also the drawable resource name; bfg_logo, in any letter case, gets the
		// bfgblue background and padding, all others a black background.
		if (brandinglist.get(imageNumber).equalsIgnoreCase("bfg_logo")) {
			int color = bfgUtils.getColorFromRes("bfgblue");
			imageView.setBackgroundColor(color);
			imageView.setPadding(50, 60, 50, 40);
		} else {
			int color = bfgUtils.getColorFromRes("black");
			imageView.setBackgroundColor(color);
		}
		imageView.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", brandinglist.get(imageNumber)));
	}
	
	public void updateBitmap() {
		miCurrentImage++;

		if (miCurrentImage >= brandinglist.size()) {
			complete();
		} else {
			if (previousImage != null) {
				ViewGroup parent = (ViewGroup)previousImage.getParent();
				parent.removeView(previousImage);
				previousImage.setImageBitmap(null);
				previousImage = null;
			}

			// swap bitmaps
			nextImage = new ImageView(this);
			setBrandingLogo(nextImage, miCurrentImage);			
			addContentView(nextImage, defaultParams);
			
			// Reorder so the kill button stays on top
			ViewGroup parent = (ViewGroup)killbutton.getParent();
			parent.removeView(killbutton);
			addContentView(killbutton, defaultParams);

			// Slides travel the full display width: at 1080 pixels the new image starts at x 1080
			// and the old one ends at x -1080.
			int distanceToTravel = getWindowManager().getDefaultDisplay().getWidth();
						
			mAnimIn = new TranslateAnimation(distanceToTravel, 0, 0, 0);
			mAnimIn.setDuration(kAnimTime);
			mAnimIn.setAnimationListener(this);
			mAnimIn.setRepeatCount(0);
			
			mAnimOut = new TranslateAnimation(0, -distanceToTravel, 0, 0);
			mAnimOut.setDuration(kAnimTime);
			mAnimOut.setRepeatCount(0);
			
			nextImage.startAnimation(mAnimIn);
			currentImage.startAnimation(mAnimOut);
		} 
	}
}
