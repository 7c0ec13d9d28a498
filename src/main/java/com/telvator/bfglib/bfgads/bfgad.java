/*
 * Holds the rules of one ad as read from a dictionary, including its timing, weight, optional date
 * window, animation table and a language-chosen image filename. initWithDictionary runs loadRules
 * and returns the same object so calls can chain. loadImage resolves the filename through the
 * shared ad manager, which must already be initialized. destroy drops the references so the object
 * no longer holds its data.
 */
package com.telvator.bfglib.bfgads;

import android.graphics.Bitmap;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.Hashtable;

public class bfgad {

	private static final String TAG = "bfgad";
	private String adtype;
	/**
	 * Maps animation type "on" or "off" to an animation name, and is null when the dictionary has
	 * no "effect".
	 */
	private Hashtable<String, Object> animations;
	private String appstoreUrl;
	private Date beginDate;
	private Date endDate;
	private String bundleIdentifier;
	private int weight;
	private int transitionTime;
	private String imageFileName;
	
	
	public void destroy() {
		bundleIdentifier = null;
		appstoreUrl = null;
		adtype = null;
		imageFileName = null;
		
		if (animations != null) {
			animations.clear();
			animations = null;
		}
		
		beginDate = null;
		endDate = null;
	}
	
	public String getadtype() {
		return adtype;
	}
	
	public Hashtable<String, Object> getanimations(){
		return animations;
	}
	
	public String getappstoreUrl() {
		return appstoreUrl;
	}
	
	public Date getbeginDate() {
		return beginDate;
	}
	
	public String getbundleIdentifier() {
		return bundleIdentifier;		
	}
	
	public Date getendDate() {
		return endDate;
	}
	
	public String getimageFileName() {
		return imageFileName;
	}
	
	public int gettransitionTime() {
		return transitionTime;
	}
	
	public int getweight() {
		return weight;
	}
	
	public bfgad initWithDictionary (Hashtable<String, Object> newData) {
		loadRules(newData);
		return this;
	}
	
	public Bitmap loadImage() {
		// With no filename there is no image, and the shared manager is never touched.
		if (imageFileName == null) {
			return null;
		}

		// sharedInstance stays null until bfgAdManager.initialize has run.
		return bfgAdManager.sharedInstance().loadImage(imageFileName);
	}

	public void loadRules(Hashtable<String, Object> adData) {
		bundleIdentifier = (String)adData.get("identifier");
		
		// now lets load up our actual ad descriptions
		weight = bfgUtils.readIntFromDictionary(adData, "weight", 1);
		// A stored weight of 0 is raised to 1, so such an ad is treated like one with the default
		// weight.
		if (weight == 0) {
			weight = 1;
		}
		transitionTime = bfgUtils.readIntFromDictionary(adData, "transition_time", 1);
		adtype = (String)adData.get("type");
		
		// read the dates in
		try {
			Object startDateString = adData.get("start_datetime");
			if (startDateString != null) {
				beginDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(startDateString.toString());
			}
		} catch(java.lang.Exception e) {}
		
		try {
			Object endDateString = adData.get("end_datetime");
			if (endDateString != null) {
				endDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(endDateString.toString());
			}
		} catch(java.lang.Exception e) {}
		
		appstoreUrl = (String)adData.get("appstore_url");
		
		// The value of "effect" must be a table or absent, or the cast throws.
		animations = (Hashtable<String, Object>)adData.get("effect");

		/* Set fileName depending on language, falling back to English */
		Hashtable<String, Object> imageSet = (Hashtable<String, Object>)adData.get("images");
		
        // The "images" table is required here. If neither the preferred language nor "en" has an
        // entry, imageFileName ends up null and loadImage returns null.
        imageFileName = (String)imageSet.get(bfgUtils.userPreferredLanguage());
        if(imageFileName == null) {
        	imageFileName = (String)imageSet.get("en");
        }
	}

	public void setadtype(String adtype) {
		this.adtype = adtype;
	}
	
	public void setanimations(Hashtable<String, Object> anims) {
		animations = anims;
	}
	
	public void setappstoreUrl(String appstoreUrl) {
		this.appstoreUrl = appstoreUrl;
	}
	
	public void setbeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}
	
	public void setbundleIdentifier(String identifier) {
		this.bundleIdentifier = identifier;
	}
	
	public void setendDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public void setimageFileName(String fileName) {
		this.imageFileName = fileName;
	}
	
	public void settransitionTime(int transitionTime) {
		this.transitionTime = transitionTime;
	}
	
	public void setweight(int wt) {
		this.weight = wt;
	}
	
}
