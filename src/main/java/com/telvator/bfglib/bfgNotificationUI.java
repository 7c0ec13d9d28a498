/*
 * Picks one prompt from the "prompts" setting that has not been shown since its last modification,
 * shows it as an Android alert dialog on the top activity, and records the answer. dataUpdated
 * runs when startup settings are updated: it puts the chosen prompt in m_alertData and posts
 * displayAlert. displayAlert builds the dialog, or holds off while the branding screen is on top.
 * A button press, or a dismissal without one, ends in alertView, which logs the answer, opens any
 * link and stores the prompt's modified time in the "notificationsshown.pb" pasteboard item.
 * m_alertView is non-null only while a dialog is open, which blocks a second prompt and a second
 * recording.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class bfgNotificationUI implements DialogInterface.OnDismissListener {
	/**
	 * Keys read from each prompt dictionary; showOncePerUser also serves as the record key for
	 * once-per-user prompts.
	 */
	private static final String z_NotificationsMessageID = "messageId";
	private static final String z_NotificationsModifedTime = "modifiedDateTime";
	private static final String z_NotificationsShowOnce = "showOncePerUser";
        /**
         * Pasteboard item holding, per message id, a dictionary from bundle key to the last
         * modified time that was shown.
         */
        private static final String z_NotificationsShown = "notificationsshown.pb";
	
	public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";
	public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
	
	private static bfgNotificationUI z_sharedInstance = null;
	
	/**
	 * The prompt chosen by dataUpdated; it is kept after the dialog closes because alertView reads
	 * it to build the shown record.
	 */
	Hashtable<String, Object> m_alertData;
	/**
	 * Non-null from create until alertView clears it; dataUpdated returns early while it is set,
	 * and onDismiss uses it to tell a plain dismissal from one that follows a button.
	 */
	AlertDialog m_alertView;
        Runnable m_displayAlertRunner;

	/**
	 * Registers dataUpdated by name for the settings-updated notification, so an instance reacts
	 * as soon as it is built; destroy removes that registration.
	 */
	public bfgNotificationUI() {
        NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
        
        // Wrapping displayAlert lets dataUpdated post it through bfgManager.post instead of
        // showing the dialog inline.
        m_displayAlertRunner = new Runnable(){
            @Override
            public void run() {
                displayAlert();
            }
        };
    }

	/**
	 * Index 0 is the cancel path; the positive button passes its which value,
	 * DialogInterface.BUTTON_POSITIVE (-1), so it lands in default. Both paths then record the
	 * prompt as shown, so a cancelled prompt is not offered again until its modified time moves
	 * forward.
	 */
	private void alertView(DialogInterface alertView, int buttonIndex) {
		switch (buttonIndex) {
			case 0: {
                Hashtable<String, String> buttonObj = new Hashtable<String, String>();
                buttonObj.put("button", "no");
                bfgReporting.sharedInstance().logEvent("notification_shown", buttonObj);
                bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_NOTIFICATION_RESPONSE, "cancel");
    		}
    		break;
    				
    		default: {    		
    			String link = null;
    			String linkType = null;
                
                // Same dictionary displayAlert used for the positive button's text, so the entry
                // taken here matches the label from keys.toArray()[0].
                Hashtable<String, Object> buttons = (Hashtable<String, Object>)m_alertData.get("otherButtonTitle");
                Set<String> keys = buttons.keySet();
                // only the first button entry is used
                for(String key : keys){
                    Hashtable<String, String> button = (Hashtable<String, String>)buttons.get(key);
                    if(button != null) {
                        link = button.get("link");
                        linkType = button.get("linkType");
                    }
                    
                    break;                    
                }
    			    			
                // An internal link opens in the in-app browser; any other linkType, or none, sets
                // the session end event before leaving the app.
                if (link != null) {
                    if ("internal".equalsIgnoreCase(linkType)) {
                        bfgManager.sharedInstance().showWebBrowser(link);
                    } else {
    					bfgManager.sharedInstance().setSessionEndEvent("notification");
    				    bfgManager.sharedInstance().navigateToURL(link);
    				}
    			}
                                
                Hashtable<String, String> buttonObj = new Hashtable<String, String>();
                buttonObj.put("button", "yes");
                bfgReporting.sharedInstance().logEvent("notification_shown", buttonObj);
                bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_NOTIFICATION_RESPONSE, "yes");
    		}
    		break;
		}
        
		// Cleared before the record is written so the dismiss that follows a button click finds
		// null in onDismiss and is not recorded a second time as a cancel.
		m_alertView = null;
                
		Hashtable<String, Object> dic = bfgUtils.getPasteboardItem(z_NotificationsShown);
		Object messageID = m_alertData.get(z_NotificationsMessageID);
		Object messageIDDic = dic.get(messageID.toString());
		Hashtable<String, Object> messageIDMutableDic = null;
		        
		if ((messageIDDic != null) && (messageIDDic instanceof Hashtable))	{
			// Cloning keeps times stored under other bundle keys while only this key is
			// overwritten.
			messageIDMutableDic = (Hashtable<String, Object>)((Hashtable<String, Object>)messageIDDic).clone();
		} else {
			messageIDMutableDic = new Hashtable<String, Object>();
		}
        
        // Defaults to false, so a prompt without the flag is recorded under the app identifier.
        boolean showOncePerUser = bfgUtils.readBooleanFromDictionary(m_alertData, z_NotificationsShowOnce, false);
		Object modifiedTime = m_alertData.get(z_NotificationsModifedTime);
		
		// For a prompt with showOncePerUser false and modifiedDateTime T, this stores T under
		// getAppIdentifier(); dataUpdated then skips the prompt while its modifiedDateTime is not
		// later than T.
		messageIDMutableDic.put(getBundleKey(showOncePerUser), modifiedTime);
        
        // The record is stored under messageId.toString(), the key dataUpdated looks it up by.
        dic.remove(messageID.toString());
        String messageIDString = messageID.toString();
        dic.put(messageIDString, messageIDMutableDic);
                
        bfgUtils.setPasteboardItem(z_NotificationsShown, dic);
                
        // Posted after either answer, once per shown dialog.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null), 0);
	}
	
	/**
	 * Drops the singleton and its observer registration; sharedInstance returns null until
	 * initialize runs again.
	 */
	public static void destroy() {
        if (bfgNotificationUI.z_sharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(bfgNotificationUI.z_sharedInstance);
            bfgNotificationUI.z_sharedInstance.m_alertData = null;
            bfgNotificationUI.z_sharedInstance.m_alertView = null;
            bfgNotificationUI.z_sharedInstance.m_displayAlertRunner = null;
            z_sharedInstance = null;
        }
	}
	
	/**
	 * Once-per-user prompts keep their time under the fixed key showOncePerUser, others under the
	 * app identifier, so a message id has a separate record per app identifier unless it is once
	 * per user.
	 */
	private String getBundleKey(boolean showOncePerUser) {
		return showOncePerUser ? z_NotificationsShowOnce : bfgUtils.getAppIdentifier();
	}
	
	/**
	 * Creates the singleton at most once; a second call keeps the existing instance and its
	 * registration.
	 */
	public static void initialize() {
		if (bfgNotificationUI.z_sharedInstance == null) {
			bfgNotificationUI.z_sharedInstance = new bfgNotificationUI();
		}
	}
	
	public static bfgNotificationUI sharedInstance() {
		return z_sharedInstance;
	}
	
    /**
     * Reached only after displayAlert found the branding screen on top. After 500 ms it stops
     * observing branding completion, so later completions are ignored, and reruns dataUpdated,
     * which selects the prompt afresh.
     */
    public void _handleBrandingSequenceComplete(NSNotification notification) {
		bfgNotificationUI self = this;
        
		bfgManager.postDelayed(new Runnable(){
            public void run(){
                NSNotificationCenter.defaultCenter().removeObserver(self, "BFGBRANDING_NOTIFICATION_COMPLETED", null);
        
                dataUpdated(null);
            }	
		}, 500);
    }
       
	/**
	 * Chooses the first prompt in list order that has no record under its bundle key, or whose
	 * stored time is earlier than its current modifiedDateTime. A prompt whose dates fail to parse
	 * is chosen, because the exception only logs and the loop falls through to the selection.
	 */
	public void dataUpdated(NSNotification notification){
		// A dialog is still open, so this update is ignored and not queued for later.
		if (m_alertView != null) {
			return;
		} 
        
        // Cleared first so nothing is posted when every prompt is skipped.
        m_alertData = null;
                    
        Vector<Hashtable<String, Object>> prompts = (Vector<Hashtable<String, Object>>)bfgSettings.get("prompts");
        if(prompts != null)
        {
            Hashtable<String, Object> dic = bfgUtils.getPasteboardItem(z_NotificationsShown);

            for(int idx = 0; idx < prompts.size(); idx++) {
                Hashtable<String, Object> promptObj = prompts.elementAt(idx);

                Object messageID = promptObj.get(z_NotificationsMessageID);
                Object messageIDDic = dic.get(messageID.toString());

                if (messageIDDic != null) {
                    String prevModifiedTime = null;
                    boolean showOncePerUser = bfgUtils.readBooleanFromDictionary(promptObj, z_NotificationsShowOnce, false);

                    prevModifiedTime = (String)((Hashtable<String, Object>) messageIDDic).get(getBundleKey(showOncePerUser));

                    if (prevModifiedTime != null) {                    
                        try {
                           DateFormat dateFormatter = bfgUtils.sharedInstance().getDateFormatterCurrentZone();
                           Date date1 = dateFormatter.parse(prevModifiedTime);
                           Date date2 = dateFormatter.parse((String)promptObj.get(z_NotificationsModifedTime));

                           // already shown since its last modification
                           if (date1.compareTo(date2) >= 0) {
                               continue;
                           }

                       } catch (Exception e) {
                           Log.d("bfgNotificationUI", "Exception occurred parsing notification dates");
                       }
                    }
                }

                m_alertData = promptObj;
                break;
            }

            if (m_alertData != null) {
                // The top activity may change before the posted run, so displayAlert checks it
                // again.
                bfgManager.post(m_displayAlertRunner);
            }
        }
    }
        
	/**
	 * With no top activity, or one that is finishing, the prompt is dropped until the next
	 * settings update. With the branding screen on top it is dropped and retried after the
	 * branding completion notification.
	 */
	public void displayAlert() {
		if (m_alertData != null) {
			Activity vc = bfgManager.sharedInstance().getTopMostViewController();
			
			if (vc == null) {
				m_alertData = null;
			} else if (vc instanceof bfgBrandingViewController) {
				m_alertData = null;
				 NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
			} else if (vc.isFinishing()) {
				m_alertData = null;
			} else {
                AlertDialog.Builder bldr = new AlertDialog.Builder(vc);
                                
				String title = (String)m_alertData.get("title");
				String message = (String)m_alertData.get("message");
				String cancelBtnTitle = (String)m_alertData.get("cancelButtonTitle");
                                
				if(title != null)
				{
                    bldr.setTitle(title);
				}
                
				if(message != null)
				{
                    bldr.setMessage(message);
				}
                
				if(cancelBtnTitle != null)
				{
                    // The negative button passes 0 rather than its which value, so it takes the
                    // cancel branch.
                    bldr.setNegativeButton(cancelBtnTitle, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
								int which) {
							alertView(dialog, 0);
						}
                    });
				} 
 
				Hashtable<String, Object> otherBtns = (Hashtable<String, Object>)m_alertData.get("otherButtonTitle");
				if (otherBtns != null) {
					Set<String> keys = otherBtns.keySet();
					if (keys.size() > 0) {
						 // Only the first key becomes a button; its text is the key itself, and
						 // alertView reads the link stored under it.
						 bldr.setPositiveButton(keys.toArray()[0].toString(), new DialogInterface.OnClickListener(){
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertView(dialog, which);
							}
						 });	
					}
				}
                
				m_alertView = bldr.create();
				m_alertView.setOwnerActivity(vc);
                // A dismissal without a button press reaches alertView through onDismiss as a
                // cancel.
                m_alertView.setOnDismissListener(this);
                
                bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_NOTIFICATION_SHOWN_ID, m_alertData.get("messageId").toString());
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_OPENED, null),	0);

				m_alertView.show();
			}
		}
    }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The identity check skips other dialogs and dismissals after a button, since
            // alertView has already set m_alertView to null by then.
            if ((m_alertView != null) && (m_alertView == dialog)) {
                alertView(dialog, 0);
            }
        }
}
