/*
 * Keeps one shared ad package consumer that reports which downloaded files the ad rules still
 * reference, places its package in a ".ads" subfolder of the inherited path, and posts an
 * ads-updated notification. initialize must run before sharedInstance returns anything but null,
 * and destroy clears the instance so that a later initialize builds a fresh one.
 */
package com.telvator.bfglib.bfgads;

import android.graphics.Bitmap;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPackageConsumer;

import java.io.File;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class bfgAdManager extends bfgPackageConsumer {

	public static final String BFGADS_FILENAME_RULES_JSON = "ads.json";
	public static final String BFG_NOTIFICATION_ADS_UPDATED = "BFG_NOTIFICATION_ADS_UPDATED";

	private static bfgAdManager z_sharedInstance = null;

	public static void destroy() {
		z_sharedInstance = null;
	}

	/**
	 * Repeat calls keep the existing instance.
	 */
	public static void initialize() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgAdManager();
		}
	}

	public static bfgAdManager sharedInstance() {
		return z_sharedInstance;
	}

	@Override
	public Vector<String> getActiveFiles() {
		// This stays null when the rules file cannot be loaded, so callers get null rather than an
		// empty list.
		Vector<String> activeFiles = null;
		
	    // the rules file plus every image referenced by each ad
	    Hashtable<String, Object> adsDictionary = loadJSONUseDefaultOnException(BFGADS_FILENAME_RULES_JSON);
	    
	    if (adsDictionary != null) {
			activeFiles = new Vector<String>();
	    	activeFiles.add(BFGADS_FILENAME_RULES_JSON);

	    	// The casts require "ads" to map each ad key to a table that holds an "images" table;
	    	// a missing table throws here.
	    	Hashtable<String, Object> adsTable = (Hashtable<String, Object>) adsDictionary.get("ads");
	    	
	    	Set<String> adsIndex = adsTable.keySet();
	    	for (String adKeys: adsIndex) {
	    		Hashtable<String, Object> adTable = (Hashtable<String, Object>) adsTable.get(adKeys);

	    		Hashtable<String, Object> imagesTable = (Hashtable<String, Object>) adTable.get("images");
	    		Set<String> imagesIndex = imagesTable.keySet();
	    		for (String imageKeys: imagesIndex) {
	    			// Each image value is added as given, so two ads that share one file add it
	    			// twice.
	    			activeFiles.add(imagesTable.get(imageKeys).toString());
	    		}
	    	}
		}

		return activeFiles;
	}

	@Override
	public String getPackagePath() {
		String superPath = super.getPackagePath();
		// With no inherited path there is no package folder, so null is passed on.
		if (superPath != null) {
			return new File(superPath, ".ads").toString();
		}
		return null;
	}

	public Bitmap loadImage(String filename) {
		return super.loadImage(filename);
	}

	public void updated() {
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		if (center != null) {
			center.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_ADS_UPDATED, null), 0L);
		}
	}

}
