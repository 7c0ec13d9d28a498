/*
 * Shows no visual effect: the base class records the request and the completion callback is queued
 * at once.
 */
package com.telvator.bfglib.bfgads;

public class animationNone extends bfgadsAnimation {

	public void startAnimation (Object receiver, String callback, String mode, int origin) {
		super.startAnimation(receiver, callback, mode, origin);
		this.queueAnimCallback();
	}
	
	public void stopAnimation() {
		
	}
	
}
