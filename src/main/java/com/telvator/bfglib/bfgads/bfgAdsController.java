package com.telvator.bfglib.bfgads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Cycles ads through a state machine that a timer ticks once a second on the thread that
 * bfgManager.post uses. The usual order is STARTED, then WAITINGFORTIMEOUT, then STARTDISPLAY,
 * then an optional on-animation, then WAITING, then an optional off-animation, and back to
 * WAITINGFORTIMEOUT.
 */
public class bfgAdsController {

	private static final String TAG = "bfgAdsController";

	public static final int BFGADS_CONTROLLER_STATE_UNINITIALIZED = 0;
	public static final int BFGADS_CONTROLLER_STATE_STARTED = 1;
	public static final int BFGADS_CONTROLLER_STATE_WAITING = 2;
	public static final int BFGADS_CONTROLLER_STATE_DISPLAYING = 3;
	public static final int BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION = 4;
	public static final int BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT = 5;
	public static final int BFGADS_CONTROLLER_STATE_STARTANIMATION = 6;
	public static final int BFGADS_CONTROLLER_STATE_STARTDISPLAY = 7;
	public static final int BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION_OFF = 9;
	public static final int BFGADS_CONTROLLER_STATE_START_APPLE_AD = 10;
	
	public static final int BFGADS_STATE_NONE = 0;
	public static final int BFGADS_STATE_ANIMATING = 1;
	public static final int BFGADS_STATE_ACTIVE = 2;
	
	private static final int kTimerInitialDelay = 5000;
	private static final int kTimerPeriodLength = 1000;
		
	private Runnable checkRunnable;
	
	//instance variables
	private bfgadPackage adPackage;
	private int myState;
	private long stateStartTime;
	private Timer fireTimer;
	private TimerTask timerTask;
	private int orientation;
	private int origin;
	
	private bfgad currentAd;
	private bfgadsView currentAdView;
	private bfgadsAnimation currentAdAnimation;
	
	private int pauseResumeCounter;
	private RelativeLayout adContainer;
	private Activity adParent;
	private boolean adsVisible;
	private Vector<String> allowedTypes;
	
	
	/**
	 * Cancelling and purging the timer stops further ticks. Clearing fireTimer is what makes the
	 * tick handler and skip() do nothing afterwards.
	 */
	private void killTimer() {
		if(fireTimer != null) {
			fireTimer.cancel();
			fireTimer.purge();
			fireTimer = null;
			timerTask = null;
		}
	}
	
	/**
	 * Runs on each timer tick and makes at most one state change per tick.
	 */
	private void timerCheckNextState() {
		
		//Should never occur, but just in case...
		if(fireTimer == null) {
			return;
		}
		
		switch(myState) {
			
			case BFGADS_CONTROLLER_STATE_WAITING: {
				// if the tick event takes us past the time for the next ad, then
				// run the animation
				if ((System.currentTimeMillis() - this.stateStartTime) >= this.adPackage.getdisplayLength() * 1000) {
					// have the given ad view take itself off the screen, and call stopAnimationCallback: when it is time to remove it.
					
					String offAnimationName = getAnimationName("off");
					// With no "off" animation named for this ad, the view is removed at once and
					// the gap timer starts.
					if (offAnimationName == null) {
						// No animation 
						if (currentAdView != null) {
							((ViewManager)currentAdView.getParent()).removeView(currentAdView);
							currentAdView = null;
							currentAd = null;
						}
						stateStartTime = System.currentTimeMillis();
						myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
					}
					else {
						currentAdAnimation = loadAnimationByName(offAnimationName);
						myState = BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION;
						currentAdAnimation.startAnimation(this, "stopAnimationCallback", "off", origin);
					}
				}
				break;
			}
	
			case BFGADS_CONTROLLER_STATE_STARTDISPLAY: {
				// While ads are hidden no view is created, and the full gap between ads is waited
				// before trying again.
				if (adsVisible == false) {
					// As we are not visible, just wait
					stateStartTime = System.currentTimeMillis();
					myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
					break;
				}
				
				// first of all - choose our ad, and check it can be loaded - if not - just skip the animation, and wait for next "tick"
				currentAd = adPackage.chooseAd();				
				bfgadsView adView = bfgadsView.createFromAd(currentAd, this, orientation);

				if ((adView == null) || (adView.isLoaded() == false)) {
					// Missing resources ... skip
					stateStartTime = System.currentTimeMillis() - this.adPackage.gettimeBetweenAds() * 1000;
					myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
					break;
				}

				// we have successfully loaded the ad - so lets begin the animation on-screen.
				currentAdView = adView;
				if (adsVisible == false) {
					currentAdView.setVisibility(View.INVISIBLE);
				}				
				
				// The full-screen container is attached to the activity only once, on the first ad
				// shown.
				if (adContainer.getParent() == null) {
					RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					adParent.addContentView(adContainer, containerParams);
				}

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// Origin 1 places ads at the top edge, and any other value places them at the
				// bottom.
				if (origin == 1) {
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				else {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				adView.setLayoutParams(params);
				adContainer.addView(adView);

				String animName = null;
				if (adsVisible) {
					animName = getAnimationName("on");
				}
				else {
					animName = null;
				}
				
				if (animName == null) {
					// No animation 
					stateStartTime = System.currentTimeMillis();
					myState = BFGADS_CONTROLLER_STATE_WAITING;
				}
				else {
					// setup the animation
					currentAdAnimation = this.loadAnimationByName(animName);
					
					// set ourselves into a state where we're waiting for the animation to complete
					myState = BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION;
					currentAdAnimation.startAnimation(this, "startAnimationCallback", "on", this.origin);
				}
				break;
			}

			case BFGADS_CONTROLLER_STATE_STARTED: {
				// Backdated by a full gap, so the first ad is tried on the next tick and not after
				// waiting for timeBetweenAds.
				this.stateStartTime = System.currentTimeMillis() - this.adPackage.gettimeBetweenAds() * 1000;
				this.myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
				break;
			}

			case BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT: {
				if ((System.currentTimeMillis() - stateStartTime) >= this.adPackage.gettimeBetweenAds() * 1000) {
					this.myState = BFGADS_CONTROLLER_STATE_STARTDISPLAY;
				}
				break;
			}
		}		
	}		
		
	/**
	 * Stops the cycle, then detaches the container from the activity. Calling it twice is
	 * harmless.
	 */
	public void destroy() {
		this.stop();
				
		if (this.allowedTypes != null) {
			this.allowedTypes = null;
		}
		
		if (this.adParent != null) {
			if (this.adContainer.getParent() != null) {
				((ViewGroup)this.adContainer.getParent()).removeView(this.adContainer);
			}
			
			this.adParent = null;
		}
	}
	
	// description: This method looks into the currentAd; and figures out the relevent animation name for the given animationType
	public String getAnimationName(String animationType) {
		
		// sanity check that we have something useful ...
		if ((this.currentAd == null) || (currentAd.getanimations() == null)) {
			// fall back to the alpha animation
			return "alpha";
		}

		// we know that ad.animations is a dictionary either indexed by "on", or "off", and the values are the name of an animation
		return (String)currentAd.getanimations().get(animationType);				
	}
	
	public bfgadPackage getadPackage() {
		return adPackage;
	}
	
	public Activity getadParent() {
		return adParent;
	}
	
	public Vector<String> getallowedTypes() {
		return allowedTypes;
	}
	
	public bfgadsAnimation getcurrentAdAnimation() {
		return currentAdAnimation;
	}
	
	public Timer getfireTimer() {
		return fireTimer;
	}
	
	public int getorientation() {
		return orientation;
	}
	
	public int getorigin() {
		return origin;
	}
	
	public void hideAds() {
		this.skip();		
		adsVisible = false;
	}
	
	// Set-up the controller with a parent activity
	public void initWithActivity(Activity parent, int orientation, int origin) {
	
		//Do we want to kill the overlay
		bfgSettings.loadDefaultFile("bfg_default_settings");
		if(bfgSettings.getBoolean("ads_deactivated", false)){
			return;
		}
		
		this.adParent = parent;
		this.adContainer = new RelativeLayout(adParent);
		this.origin = origin;
		this.orientation = orientation;
		allowedTypes = (Vector<String>)bfgSettings.get("allowed_ad_types");
		pauseResumeCounter = -1;
		
		// grab information about the location of the ads we get to show ...
		adPackage = new bfgadPackage();

		//Setup the instance runnable
		checkRunnable = new Runnable() {
			@Override
			public void run() {
				timerCheckNextState();
			}
		};
		
		// default that ads are visible
		adsVisible = true;
	}	
	
	/**
	 * An unknown name gives animationNone, which completes immediately. The animation is bound to
	 * the current view and ad, so they must be set first.
	 */
	public bfgadsAnimation loadAnimationByName(String animationName) {
		// okay, we need to load this animation ...
		bfgadsAnimation theAnimation;
		if (animationName.compareTo("slide") == 0) {
			theAnimation = new animationSlide();
		}
		else if (animationName.compareTo("alpha") == 0) {
			theAnimation = new animationAlpha();
		}
		else {
			theAnimation = new animationNone();
		}

		theAnimation.initWithView(currentAdView, currentAd);
		
		return theAnimation;
	}
	
	/**
	 * Pausing counts only for the activity that is now the parent. The first pause, with the
	 * counter at -1, stops the timer, and nested pauses only raise the counter.
	 */
	public void pause(Class<?> pausedClass) {
		
		Activity mainActivity = bfgManager.getParentViewController();
		boolean goodValue = (mainActivity != null) && (mainActivity.getClass() == pausedClass);

		if (goodValue) {
			if(pauseResumeCounter == -1) {
				this.killTimer();	
			}
			pauseResumeCounter++;
		}
	}
	
	public void resignNotification(NSNotification e) {
		// Throws if there is no parent activity.
		pause(bfgManager.getParentViewController().getClass());
	}
	
	/**
	 * Only the resume that brings the counter back to 0 restarts the timer and the cycle. The
	 * counter then steps down toward -1 and never goes below it.
	 */
	public void resume(Class<?> pausedClass) {
		Activity mainActivity = bfgManager.getParentViewController();
		boolean goodValue = (mainActivity != null) && (mainActivity.getClass() == pausedClass);
		
		if(goodValue) {
			
			if (pauseResumeCounter == 0) {
				if (fireTimer == null) {			
					timerTask = new TimerTask() {
						@Override
						public void run() {
							bfgManager.post(checkRunnable);
						}
					};
					
					fireTimer = new Timer("bfgAdsControllerTimer");
					fireTimer.schedule(timerTask, kTimerInitialDelay, kTimerPeriodLength);
				}

				// Reset to the started state, so the ad cycle begins again
				this.skip();
			}
			
			if (pauseResumeCounter > -1) {
				pauseResumeCounter--;
			}
		}
	}

	public void resumeNotification(NSNotification e) {
		resume(bfgManager.getParentViewController().getClass());
	}

	public void setadPackage(bfgadPackage adPackage) {
		this.adPackage = adPackage;
	}
	
	public void setallowedTypes(Vector<String> types) {
		allowedTypes = types;
	}
	
	public void setcurrentAdAnimation(bfgadsAnimation anim) {
		currentAdAnimation = anim;
	}
	
	public void setfireTimer(Timer timer) {
		fireTimer = timer;
	}
	
	public void setorientation(int value) {
		orientation = value;
	}
	
	public void setorigin(int value) {
		origin = value;
	}

	public void showAds() {
		this.adsVisible = true;
	}

	// This is called to put us into a state where we start polling for a new run of ads.	
	public void skip() {

		//If the timer is not running bail out
		if (fireTimer == null) {
			return;
		}
		
		// If we have been waiting, or have run an animation, then skip
		if (currentAdAnimation != null) {
			currentAdAnimation.destroy();
			currentAdAnimation = null;
		}

		if (currentAdView != null) {
			((ViewManager)currentAdView.getParent()).removeView(currentAdView);
			currentAdView = null;
			currentAd = null;
		}
		
		this.stateStartTime = System.currentTimeMillis();
		myState = BFGADS_CONTROLLER_STATE_STARTED;
	}
	
	/**
	 * Calling it again while the timer runs does nothing, so the observers are added only once.
	 * The first tick comes after 5 s, and then one tick follows every second.
	 */
	public void start() {
		if (fireTimer == null) {
			myState = BFGADS_CONTROLLER_STATE_STARTED;

			timerTask = new TimerTask() {
				@Override
				public void run() {
					bfgManager.post(checkRunnable);
				}
			};		
			
			fireTimer = new Timer("bfgAdsControllerTimer");
			fireTimer.schedule(timerTask, kTimerInitialDelay, kTimerPeriodLength);

	        NSNotificationCenter.defaultCenter().addObserver(this, "resignNotification", "bfg_app_pause", null);
	        NSNotificationCenter.defaultCenter().addObserver(this, "resumeNotification", "bfg_app_resume", null);        
	        // A promo dashboard resume is handled the same way as an app resume.
	        NSNotificationCenter.defaultCenter().addObserver(this, "resumeNotification", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
		}
	}

	/**
	 * Called by the on-animation when it ends. The display time of the ad is counted from this
	 * point.
	 */
	public void startAnimationCallback(bfgadsAnimation animation) {
		currentAdAnimation = null;
		this.stateStartTime = System.currentTimeMillis();
		myState = BFGADS_CONTROLLER_STATE_WAITING;
	}
	
	/**
	 * Removing the observers first keeps a late pause or resume notification from restarting the
	 * timer after the stop.
	 */
	public void stop() {		
		NSNotificationCenter.defaultCenter().removeObserver(this);

		this.killTimer();
		
		if (currentAdAnimation != null) {
			currentAdAnimation.destroy();
			currentAdAnimation = null;
		}
		if (currentAdView != null) {
			((ViewManager)currentAdView.getParent()).removeView(currentAdView);
			currentAdView = null;
			currentAd = null;
		}
	}

	// To be used when an ad has finished its off animation.
	public void stopAnimationCallback(bfgadsAnimation animation) {
		// Called by the off-animation when it ends. The view is removed, and the gap before the
		// next ad starts from now.
		this.currentAdAnimation = null;

		if (currentAdView != null) {
			((ViewManager)currentAdView.getParent()).removeView(currentAdView);
			currentAdView = null;
			currentAd = null;
		}

		this.stateStartTime = System.currentTimeMillis();
		this.myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
	}
}
