/*
 * Slides the ad view vertically over one second. Mode "on" moves it from its drawable's minimum
 * height back to its resting offset 0, while any other mode pushes it out past its own height plus
 * two pixels, upward when origin is 1 and downward otherwise. When the slide ends, the view's
 * animation is cleared and the base class's completion callback is queued.
 */
package com.telvator.bfglib.bfgads;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class animationSlide extends bfgadsAnimation implements Animation.AnimationListener {
	
	private TranslateAnimation mAnim;
		
	@Override
	public void onAnimationEnd(Animation animation) {
		if(mAnim != null) {
			mAnim.reset();
		}
		if (myAdView != null) {
			myAdView.setAnimation(null);
			this.queueAnimCallback();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	public void startAnimation (Object receiver, String callback, String mode, int origin) {
		super.startAnimation(receiver, callback, mode, origin);
		
		float startY;
		float endY;
		
		if(myMode.compareTo("on") == 0) {
			if(origin == 1) {
				startY = myAdView.getDrawable().getMinimumHeight();
				endY = 0.0f;
			}
			else {
				startY = myAdView.getDrawable().getMinimumHeight();
				endY = 0.0f;
			}
		}
		else {
			if(origin == 1) {
				startY = 0.0f;
				// For example, a 50-pixel-tall view at origin 1 ends at -52, two pixels beyond its
				// full height.
				endY = -myAdView.getHeight() - 2.0f;
			}
			else {
				startY = 0.0f;
				endY = myAdView.getHeight() + 2.0f;
			}
		}
		
		mAnim = new TranslateAnimation(0.0f, 0.0f, startY, endY);
		
		mAnim.setDuration(1000);
		mAnim.setAnimationListener(this);
		mAnim.setRepeatCount(0);

		myAdView.startAnimation(mAnim);
	}
	
	public void stopAnimation() {
		if(mAnim != null) {
			mAnim.cancel();
		}
	}
	
}
