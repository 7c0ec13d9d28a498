/*
 * Hosts a PlayHaven full-screen placement: the activity launches the placement screen for a
 * result, turns the returned rewards, purchases and dismissal into notifications, and then
 * finishes. initWithPlacement must run before the activity resumes, because onResume builds the
 * placement intent from the static mPlacement. mPlacementIntent marks that the placement screen
 * has been started, which keeps later resumes from launching it again.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.playhaven.android.Placement;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

import java.util.Hashtable;

public class bfgPlacementActivity extends bfgActivity {

	/**
	 * Static, so the placement set by initWithPlacement is seen by whichever instance starts next;
	 * clearing mPlacementIntent there allows a fresh launch.
	 */
	static Placement mPlacement;
	static Intent mPlacementIntent;
	
	public static void initWithPlacement(Placement placement) {
		mPlacement = placement;
		mPlacementIntent = null;
	}
	
	
	/**
	 * Only PLAYHAVEN_REQUEST_CODE results are handled, and for them the activity always finishes,
	 * whether or not notifications are posted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		if (requestCode == bfgPlacements.PLAYHAVEN_REQUEST_CODE) {
			if (NSNotificationCenter.defaultCenter() != null) {
				if (data != null) {
					String placementTag = data.getStringExtra("placementTag");
					PlayHavenView.DismissType dismissType = (PlayHavenView.DismissType) data.getSerializableExtra("dismissType");
					
					Bundle b = data.getBundleExtra("data");
					if (b != null) {
					    if(b.containsKey("data.reward")) {
					        // One reward notification is posted per parcel in data.reward, and
					        // rewardName carries the Reward object itself. The null checks matter
					        // because a Hashtable rejects null values.
					        for(Parcelable p : b.getParcelableArrayList("data.reward")) {
					            Reward r = ((Reward) p);
					            
					            Double quantity = r.getQuantity();
					            Double receipts = r.getReceipt();
					            
				                Hashtable<String, Object> userInfo = new Hashtable<String, Object>();
				                if (r != null) {
				                	userInfo.put("rewardName", r);
				                }
				                if (quantity != null) {
				                	userInfo.put("rewardQuantity", quantity);
				                }
				                if (receipts != null) {
				                	userInfo.put("rewardReceipts", receipts);
				                }
				                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD", userInfo), 0);
					        }
					    }
					    if(b.containsKey("data.purchase")) {
					        // Each purchase posts a START_PURCHASE notification holding only its
					        // non-null fields.
					        for(Parcelable p : b.getParcelableArrayList("data.purchase")) {
					        	Purchase purchase = (Purchase) p;
		                		
						        String skuId = purchase.getSKU();
		                		String quantity = purchase.getQuantity();
		                		String receipt = purchase.getReceipt();
		                		String item = purchase.getPlacementTag();

		                        Hashtable<String, Object> userInfo = new Hashtable<String, Object>();
		                        if (skuId != null) {
		                        	userInfo.put("purchaseProductID", skuId);
		                        }
		                        if (quantity != null) {
		                        	userInfo.put("purchaseQuantity", quantity);
		                        }
		                        if (receipt != null) {
		                        	userInfo.put("purchaseReceipt", receipt);
		                        }
		                        if (item != null) {
		                        	userInfo.put("purchaseItem", item);
		                        }
		        					
		                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", userInfo), 0);
					        }
					    }
					}
					
                    // notify all of our listeners that the placement has been closed
                    Hashtable<String, Object> userInfo = new Hashtable<String, Object>();
                    // contentTrigger carries the DismissType enum value, not a string.
                    if (placementTag != null) {
                    	userInfo.put("contentName", placementTag);
                    }
                    if (dismissType != null) {
                    	userInfo.put("contentTrigger", dismissType);
                    }
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED", userInfo), 0);
				}
			}

			// explicitly finish the playhaven activity and our own activity
			bfgManager.activityFinished(FullScreen.class.toString());
			
            bfgManager.activityFinished(this);
			// Cleared so the next onResume of a new placement launches its screen.
			mPlacementIntent = null;
			
			finish();
		}
	}
	
	/**
	 * The superclass handles the back press; FullScreen is reported finished only if it was
	 * launched, keeping activityStarted and activityFinished paired.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		if (mPlacementIntent != null) {
			bfgManager.activityFinished(FullScreen.class.toString());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The intent is kept after launch, so returning from the placement screen, which resumes
		// this activity, does not start it again.
		if (mPlacementIntent == null) {
			mPlacementIntent = FullScreen.createIntent(this, mPlacement);

			startActivityForResult(mPlacementIntent, bfgPlacements.PLAYHAVEN_REQUEST_CODE);
			
			bfgManager.activityStarted(FullScreen.class.toString());
		}
	}
}
