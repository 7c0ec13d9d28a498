package com.telvator.bfglib.bfgads;

import android.util.Log;

import com.telvator.bfglib.bfgManager;

import java.lang.reflect.Method;

/**
 * Base of the ad animations. startAnimation records the receiver, the name of its callback
 * method and the mode ("on" or "off"); when a subclass has finished it calls queueAnimCallback,
 * which posts a call of receiver.callback(this) to the message loop.
 */
public abstract class bfgadsAnimation {

	private static final String TAG = "bfgadsAnimation";

	protected bfgadsView myAdView;
	protected String myMode;
	private Object myReceiver;
	private String myCallback;

	/**
	 * Clears the view first, so a running animation cancelled by stopAnimation does not queue
	 * its callback, then drops the receiver, so a callback already queued does nothing.
	 */
	public void destroy() {
		myAdView = null;
		this.stopAnimation();
		myReceiver = null;
		myCallback = null;
	}

	/**
	 * Binds the animation to the view it moves. The ad itself is not needed by the animations.
	 */
	public void initWithView(bfgadsView adView, bfgad ad) {
		myAdView = adView;
	}

	/**
	 * Posts the call of the receiver's callback, which takes this animation as its only
	 * argument. The receiver is read when the call runs, so a destroy() in between cancels it.
	 */
	protected void queueAnimCallback() {
		// Inside the Runnable, this is the Runnable itself, so the animation is captured here as
		// the callback's argument.
		final bfgadsAnimation animation = this;

		bfgManager.post(new Runnable() {
			@Override
			public void run() {
				// Both fields are read once, so the null check and the call use the same values
				// even if destroy() runs meanwhile.
				Object receiver = myReceiver;
				String callback = myCallback;
				if (receiver == null || callback == null) {
					return;
				}

				try {
					// getMethod finds only public methods, so the callback must be public and take
					// exactly one bfgadsAnimation. A missing method or an exception thrown by the
					// callback is logged, not passed on.
					Method method = receiver.getClass().getMethod(callback, bfgadsAnimation.class);
					method.invoke(receiver, animation);
				} catch (Exception e) {
					Log.e(TAG, "Animation callback " + callback + " failed: " + e.toString());
				}
			}
		});
	}

	/**
	 * Subclasses call this first, then start their animation on myAdView.
	 */
	public void startAnimation(Object receiver, String callback, String mode, int origin) {
		myReceiver = receiver;
		myCallback = callback;
		myMode = mode;
	}

	public abstract void stopAnimation();

}
