package com.telvator.bfglib.bfgads;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * The rules of the current ad package, read from the rules file through bfgAdManager: the
 * downloaded ads.json, or the ads_<store> resource when there is none. It holds the display and
 * gap times in seconds and picks the next ad by weight.
 */
public class bfgadPackage {

	private static final int kDefaultDisplayLength = 10;
	private static final int kDefaultTimeBetweenAds = 30;

	private Vector<bfgad> ads;
	private int displayLength;
	private int timeBetweenAds;
	/**
	 * One generator per package, reused for every pick.
	 */
	private Random random;

	public bfgadPackage() {
		random = new Random();
		// Rules are read at construction, so the times hold values before the first chooseAd.
		loadRules();
	}

	/**
	 * Reads the rules again, so a package downloaded while ads run is used from the next ad on,
	 * then picks among the ads whose type the "allowed_ad_types" setting names (every type when
	 * the setting is missing) and whose start and end dates hold the adjusted current time.
	 * Each such ad is picked with a chance of its weight over the sum of their weights; an ad
	 * with a negative weight is never picked. Returns null when no ad qualifies.
	 */
	public bfgad chooseAd() {
		loadRules();

		Vector<String> allowedTypes = bfgSettings.getStringVector("allowed_ad_types", null);
		Date now = bfgTimeManager.sharedInstance().adjustedDate();

		Vector<bfgad> candidates = new Vector<bfgad>();
		int totalWeight = 0;
		for (bfgad ad : ads) {
			// Types match by equals against the setting's list.
			if ((allowedTypes != null) && !allowedTypes.contains(ad.getadtype())) {
				continue;
			}
			// The begin date counts as started and the end date as over: an ad ending exactly now
			// is skipped.
			if ((ad.getbeginDate() != null) && ad.getbeginDate().after(now)) {
				continue;
			}
			if ((ad.getendDate() != null) && !ad.getendDate().after(now)) {
				continue;
			}
			// Weight 0 is skipped too, so each candidate adds at least 1 and nextInt below always
			// gets a positive bound.
			if (ad.getweight() < 1) {
				continue;
			}
			candidates.add(ad);
			totalWeight += ad.getweight();
		}

		if (candidates.isEmpty()) {
			return null;
		}

		// For weights 1 and 3 the roll is 0 to 3: 0 picks the first ad, 1 to 3 the second.
		int roll = random.nextInt(totalWeight);
		for (bfgad ad : candidates) {
			roll -= ad.getweight();
			if (roll < 0) {
				return ad;
			}
		}
		// Not reached: the candidates' weights add up to totalWeight, and the roll is always below
		// it.
		return null;
	}

	/**
	 * Seconds an ad stays on screen, from "display_length" in the rules (10 by default).
	 */
	public int getdisplayLength() {
		return displayLength;
	}

	/**
	 * Seconds between one ad leaving and the next one, from "time_between_ads" in the rules (30
	 * by default).
	 */
	public int gettimeBetweenAds() {
		return timeBetweenAds;
	}

	/**
	 * Replaces the ads with those of the rules file. The previous ads are destroyed; the one on
	 * screen is never among them, as chooseAd runs only once it has been removed. Without a rules
	 * file there are no ads and the default times apply.
	 */
	private void loadRules() {
		if (ads != null) {
			for (bfgad ad : ads) {
				ad.destroy();
			}
		}
		ads = new Vector<bfgad>();
		displayLength = kDefaultDisplayLength;
		timeBetweenAds = kDefaultTimeBetweenAds;

		Hashtable<String, Object> rules = bfgAdManager.sharedInstance().loadJSONUseDefaultOnException(bfgAdManager.BFGADS_FILENAME_RULES_JSON);
		if (rules == null) {
			return;
		}

		displayLength = bfgUtils.readIntFromDictionary(rules, "display_length", kDefaultDisplayLength);
		timeBetweenAds = bfgUtils.readIntFromDictionary(rules, "time_between_ads", kDefaultTimeBetweenAds);

		// Like bfgAdManager.getActiveFiles, this needs an "ads" table, keyed by any ad name.
		Hashtable<String, Object> adsTable = (Hashtable<String, Object>)rules.get("ads");
		// Hashtable keys come in no set order, so the order of the ads, and which roll picks which
		// ad, can differ between loads.
		for (String adKey : adsTable.keySet()) {
			ads.add(new bfgad().initWithDictionary((Hashtable<String, Object>)adsTable.get(adKey)));
		}
	}

}
