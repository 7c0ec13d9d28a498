/*
 * Fades the ad view over one second, from opacity 0 to 1 for mode "on" and from 1 to 0 for any
 * other mode. When the fade ends, the view's animation is detached and the base class's completion
 * callback is queued.
 */
package com.telvator.bfglib.bfgads;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class animationAlpha extends bfgadsAnimation implements Animation.AnimationListener {
	
	private AlphaAnimation mAnim;
		
	@Override
	public void onAnimationEnd(Animation animation) {
		
		// Resetting here lets a later startAnimation replace mAnim cleanly, and the callback is
		// queued only while a view is still attached.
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
		
		if(myMode.compareTo("on") == 0) {
			mAnim = new AlphaAnimation(0.0f, 1.0f);
		}
		else {
			mAnim = new AlphaAnimation(1.0f, 0.0f);
		}
		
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
