/*
 * Opens an email chooser prefilled with a newsletter sign-up message, logs the send through
 * reporting, and records in the shared settings store that it was sent. The sent flag is read back
 * through the same settings key and defaults to false when unset.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class bfgSplash 
{
	public static final String VAR_GAME_ID = "VAR_GAME_ID";
	public static final String VAR_UDID = "VAR_UDID";
		
	public static void displayNewsletter(Activity act)
	{		
    	bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_DROIDSPLASH_EMAIL_SENT_COUNT);
    	
    	Intent email = new Intent(Intent.ACTION_SEND);
	 	String emailsubject = bfgUtils.getStringFromRes("newsletter_emailtitle");
	 	String emailaddress = bfgUtils.getStringFromRes("newsletter_emailaddress");		
		String gameId = bfgUtils.lastPartOfBundleIdentifier();
		// Every VAR_GAME_ID and VAR_UDID placeholder in the resource template is replaced with the
		// bundle identifier's last part and the device ID.
		String emailBody = bfgUtils.getStringFromRes("newsletter_emailtext").replace(VAR_GAME_ID, gameId).replace(VAR_UDID, bfgUtils.bfgUDID());
		
		//need this to prompt email clients only
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { emailaddress });
		email.putExtra(Intent.EXTRA_SUBJECT, emailsubject);
		email.putExtra(Intent.EXTRA_TEXT, emailBody);
		act.startActivityForResult(Intent.createChooser(email, "Send mail..."), 1001);
		
		bfgReporting.sharedInstance().logEvent("iSplash_email_shown");
		// The flag is set as soon as the chooser starts, whether or not mail is actually sent.
		setNewsletterSent(true);
	}
	
	public static boolean getNewsletterSent()
	{
		return bfgSettings.getBoolean(bfgSettings.BFGSETTING_NEWSLETTER_SENT, false);
	}
	
	public static void setNewsletterSent(boolean sent)
	{
		bfgSettings.set(bfgSettings.BFGSETTING_NEWSLETTER_SENT, sent);
		// Writing at once saves the flag to preferences instead of waiting for the pause or stop
		// notification.
		bfgSettings.write();
	}
}
