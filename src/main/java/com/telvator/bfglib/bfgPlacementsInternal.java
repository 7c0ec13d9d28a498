package com.telvator.bfglib;

import android.content.Context;
import android.os.Bundle;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.push.GCMRegistrationRequest;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.view.PlayHavenView;

import java.util.Hashtable;
import java.util.Locale;

/**
 * An internal implementation of the bfgPlacements class.
 */
public class bfgPlacementsInternal extends bfgPlacements implements PlacementListener
{
	// constants
    private static final String TAG = "bfgPlacements";
    
    // member variables
    private String currBFGUDID;
    
    // methods
    /**
     * Removes the internal instance of the bfgPlacements object if it has been initialized.
     */
    public static void destroy()
    {
    	// Safe to call more than once; after the first call the instance is null and nothing
    	// happens.
    	if (z_sharedInstance != null)
    	{
    		// remove any notifications we set up
    		NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            
    		// nil out the static variable
    		z_sharedInstance = null;
    	}
    }
    
    /**
     * A convenience function for compatibility with iOS; initializes the shared instance if needed.
     */
    public static void initialize()
    {
    	// Creating the shared instance also registers its notification observers, so this must run
    	// before any purchase or settings notification is expected.
    	sharedInstance();
    }
    
    // utility method for bfgPurchases to report on
    private void trackPurchase(String pSKU, double pPrice, String pCurrency, Purchase.Result pResult)
    {
    	Purchase purchase = new Purchase();
    	purchase.setSKU(pSKU);
        purchase.setPrice(pPrice);
    	// The store name is set only when the app store is "google" in any letter case; every
    	// other store sends no store field.
    	if(bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()).equals("google"))
    	{
    		purchase.setStore(bfgPurchase.sharedInstance().getAppstoreName());
    	}
    	// Each tracked purchase always reports a quantity of exactly one.
    	purchase.setQuantity(1);
    	purchase.setResult(pResult);
    	
    	PurchaseTrackingRequest ptrReq = new PurchaseTrackingRequest(purchase);
    	// Sent with the base context rather than an activity, so it can run when no view is
    	// showing.
    	ptrReq.send(bfgManager.getBaseContext());
    }
    
    // for com.playhaven.android.PlacementListener
    @Override
    public void contentFailed(Placement placement, PlayHavenException exception)
    {
        // send the notification about each of the failed Placements
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        // With no notification center, the failure is not reported to anyone.
        if (center != null)
        {
            Hashtable<String, Object> userInfo = new Hashtable<String,Object>();
            // Only the placement tag is sent; the exception is not passed on to observers.
            userInfo.put(bfgPlacements.BFG_PLACEMENT_CONTENT_NAME_KEY, placement.getPlacementTag());
            center.postNotification(NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR, userInfo), 0);
        }
    }

    @Override
    public void contentLoaded(Placement placement)
    {
        // send the notification about each of the loaded Placements
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        if (center != null)
        {
            Hashtable<String, Object> userInfo = new Hashtable<String,Object>();
            userInfo.put(bfgPlacements.BFG_PLACEMENT_CONTENT_NAME_KEY, placement.getPlacementTag());
            center.postNotification(NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED, userInfo), 0);
        }
        
        // The placement must be handed to the activity before showView starts it, since the
        // activity reads it when it opens.
        bfgPlacementActivity.initWithPlacement(placement);
        bfgManager.sharedInstance().showView(bfgPlacementActivity.class);
    }

    @Override
    public void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle bundle)
    {
        // nothing to do when content is dismissed
    }
    
	@Override
	public boolean isEnabled() 
	{
		// Both the token and the secret must be present as settings for PlayHaven to be enabled at
		// all.
		String _token = (String) bfgPlacements.getPHSetting("token", null);
	    String _secret = (String) bfgPlacements.getPHSetting("secret", null);
	    
	    // Check Play Haven start/end dates to see if it should be running
	    String _phStartDateTime = (String) bfgPlacements.getPHSetting("start_datetime", null);
	    String _phEndDateTime = (String) bfgPlacements.getPHSetting("end_datetime", null);

	    // default is false, will only be true if all criteria are met
	    boolean phEnabled = false;
	    
	    // must have both token and secret
	    if ((_token != null) && (_secret != null)) 
	    {
	        // check whether start date exists -- if so, end date must be in an acceptable format (nil is an acceptable value of end date, meaning end date is undefined or doesn't exist)
	        if ((_phStartDateTime == null) || bfgUtils.isDateEnabled(_phStartDateTime, _phEndDateTime)) 
	        {
	            // Without a start date the service runs with no time limit; with one,
	            // bfgUtils.isDateEnabled decides, and the end date may be null.
	            phEnabled = true;
	        } 
	    } 
	    return phEnabled;
	}
	
	@Override
	public void logPlacement(String pTag)
	{
        // This debug branch is empty; the lookup runs, but the flag has no effect on logging.
        if ((Boolean)bfgSettings.get("play_haven_debug", false))
        {
        }
        
        if (isEnabled())
        {
        	// Each call makes a new Placement with this object as its listener; loading only
        	// preloads it, and contentLoaded then shows it.
        	Placement placement = new Placement(pTag);
        	placement.setListener(this);
	    
        	placement.preload(bfgManager.getBaseContext());
        }
	}
	
	// Debug/testing methods
    @Override
    public void trackPurchaseDebug(String pSKU)
    {
    	Purchase purchase = new Purchase();
    	// The pSKU argument is ignored; a fixed test SKU with a price of 1.00 is always sent, and
    	// no result is set.
    	purchase.setSKU("com.telvator.sample.placements.testsku");
        purchase.setPrice(1.00d);
    	if(bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()).equals("google"))
    	{
    		purchase.setStore(bfgPurchase.sharedInstance().getAppstoreName());
    	}
    	purchase.setQuantity(1);

    	PurchaseTrackingRequest ptrReq = new PurchaseTrackingRequest(purchase);
    	ptrReq.send(bfgManager.getBaseContext());
    }
		
	// notifications
	// event handling callback for receiving a notification
	public void notification_startup_settings_updated(NSNotification pObj)
	{
           if (isEnabled())
           {
               // Check to see if UDID has changed since our last call to this method
               String newUDID = bfgUtils.bfgUDID();
               // The default event is game_resumed; it changes to game_launched only after a first
               // successful configure.
               String startEvent = bfgPlacements.BFG_PLACEMENT_GAME_RESUMED;
               boolean udidChanged = false;
               // True on the first call that gets a non-null UDID, and again whenever it changes
               // to another one.
               if((newUDID != null) && !newUDID.equals(currBFGUDID))
               {
                   udidChanged = true;
               }
               
               Context context = bfgManager.getBaseContext();
               
               // if UDID has changed configure PlayHaven and send game_launched event, else send game_resumed event
               if (udidChanged)
               {
                   // The UDID is stored before configuring, so if configure throws, no later call
                   // retries it.
                   currBFGUDID = newUDID;
                   
                   try
                   {
                       // configure the PlayHaven push
                       String projectNumber = (String) bfgPlacements.getPHSetting("projectNumber", null);
                       // A projectNumber setting turns on push registration; without one,
                       // PlayHaven is configured for placements only.
                       if (projectNumber != null)
                       {
                           // configure PlayHaven with Push messages
                           PlayHaven.configure(context, (String) bfgPlacements.getPHSetting("token", null), (String) bfgPlacements.getPHSetting("secret", null), projectNumber);
                           
                           // register with Android Push and then finish the registration through Push
                           try
                           {
                        	 // If registration throws a SecurityException because the push
                        	 // permission is missing, it is swallowed, and the launch is still
                        	 // reported as game_launched.
                        	 GCMRegistrationRequest regRequest = new GCMRegistrationRequest();
                        	 regRequest.register(context);
                           }
                           catch(SecurityException e)
                           {
                               // the app did not have the permission for Android Push
                           }
                       }
                       else
                       {
                           // configure PlayHaven without Push messages
                           PlayHaven.configure(context, (String) bfgPlacements.getPHSetting("token", null), (String) bfgPlacements.getPHSetting("secret", null));
                       }
                       startEvent = bfgPlacements.BFG_PLACEMENT_GAME_LAUNCHED;
                   }
                   catch (PlayHavenException e)
                   {
                       // configuration failed; report game_resumed instead
                   }
               }
               
               // mark the opening of the app with PlayHaven
               OpenRequest oReq = new OpenRequest();
               // The open request is sent on every settings update, whether or not configuration
               // succeeded.
               oReq.send(context);
               
               // ping the appropriate placement
               logPlacement(startEvent);
           }
	}
	
	// event handling callback for receiving a notification
	public void notification_verification_succeeded(NSNotification pObj)
	{
        if (isEnabled())
        {
            // The notification object must be the payment identifier String; any other type throws
            // a ClassCastException.
            String paymentIdentifier = (String)pObj.getObject();
            Hashtable<String, Object> productDetails = bfgPurchase.sharedInstance().productInformation(paymentIdentifier);
            
            String price = null;
            String micros = null;
            // If the product has no details, the currency stays empty; trackPurchase never uses
            // the currency anyway.
            String currencyCode = "";
            if(productDetails != null)
            {
            	price = (String) productDetails.get("price");
            	micros = (String) productDetails.get("priceMicros");
            	currencyCode = (String) productDetails.get("currency");
            }
            
            // An override price wins over store prices for every result type, and a non-numeric
            // value throws a NumberFormatException.
            String priceOverride = bfgSettings.getString("reporting_price_override", null);
            
            if (priceOverride != null)
            {
                //let devs override what is reported (instead of implementing in server)
                trackPurchase(paymentIdentifier, Double.parseDouble(priceOverride), currencyCode, Purchase.Result.Bought);
            }
            else if(micros != null)
            {
            	// Micros are millionths of the currency unit: 990000 becomes 0.99. They are
            	// preferred over "price" when both are present.
            	trackPurchase(paymentIdentifier, Double.parseDouble(micros)/1000000, currencyCode, Purchase.Result.Bought);
            }
            else if (price != null)
            {
            	// The "price" string is parsed as a number without its dollar sign. With no price
            	// at all, nothing is tracked.
            	trackPurchase(paymentIdentifier, Double.parseDouble(price.replace("$", "")), currencyCode, Purchase.Result.Bought);
            }
        }
	}
	
	// event handling callback for receiving a notification
	public void notification_purchase_cancelled(NSNotification pObj)
	{
	    if (isEnabled())
	    {
	        String paymentIdentifier = (String)pObj.getObject();
	        Hashtable<String, Object> productDetails = bfgPurchase.sharedInstance().productInformation(paymentIdentifier);        
	        
	        String price = null;
	        String micros = null;
	        String currencyCode = "";
	        if(productDetails != null)
	        {
	        	price = (String) productDetails.get("price");
	        	micros = (String) productDetails.get("priceMicros");
	        	currencyCode = (String) productDetails.get("currency");
	        }
	        
	        String priceOverride = bfgSettings.getString("reporting_price_override", null);
            
            if (priceOverride != null)
            {
                //let devs override what is reported (instead of implementing in server)
                trackPurchase(paymentIdentifier, Double.parseDouble(priceOverride), currencyCode, Purchase.Result.Cancelled);
            }
            else if(micros != null)
            {
            	// The same price order applies as for a verified purchase: override first, then
            	// micros divided by 1,000,000, then price.
            	trackPurchase(paymentIdentifier, Double.parseDouble(micros)/1000000, currencyCode, Purchase.Result.Cancelled);
            }
            else if (price != null)
            {
            	trackPurchase(paymentIdentifier, Double.parseDouble(price.replace("$", "")), currencyCode, Purchase.Result.Cancelled);
            }
        }      
	}
	
	// event handling callback for receiving a notification
	public void notification_purchase_failed(NSNotification pObj)
	{
        if (isEnabled())
        {
            String paymentIdentifier = (String)pObj.getObject();
            
            Hashtable<String, Object> productDetails = bfgPurchase.sharedInstance().productInformation(paymentIdentifier);
            String price = null;
            String micros = null;
            String currencyCode = "";
            if(productDetails != null)
            {
            	price = (String) productDetails.get("price");
            	micros = (String) productDetails.get("priceMicros");
            	currencyCode = (String) productDetails.get("currency");
            }
            String priceOverride = bfgSettings.getString("reporting_price_override", null);
            
            if (priceOverride != null)
            {
                //let devs override what is reported (instead of implementing in server)
                trackPurchase(paymentIdentifier, Double.parseDouble(priceOverride), currencyCode, Purchase.Result.Error);
            }
            else if(micros != null)
            {
            	// This handler also receives restore failures, so both are reported as Error.
            	trackPurchase(paymentIdentifier, Double.parseDouble(micros)/1000000, currencyCode, Purchase.Result.Error);
            }
            else if (price != null)
            {
            	trackPurchase(paymentIdentifier, Double.parseDouble(price.replace("$", "")), currencyCode, Purchase.Result.Error);
            }
        }    
    }
	
	// event handling callback for receiving a notification
	public void notification_restore_succeeded(NSNotification pObj)
	{
        if (isEnabled())
        {
            String paymentIdentifier = (String)pObj.getObject();
            
            Hashtable<String, Object> productDetails = bfgPurchase.sharedInstance().productInformation(paymentIdentifier);
            String price = null;
            String micros = null;
            String currencyCode = "";
            
            if(productDetails != null)
            {
            	price = (String) productDetails.get("price");
            	micros = (String) productDetails.get("priceMicros");
            	currencyCode = (String) productDetails.get("currency");
            }
            String priceOverride = bfgSettings.getString("reporting_price_override", null);
            
            if (priceOverride != null)
            {
                //let devs override what is reported (instead of implementing in server)
                trackPurchase(paymentIdentifier, Double.parseDouble(priceOverride), currencyCode, Purchase.Result.Owned);
            }
            else if(micros != null)
            {
            	// A restored purchase is reported as Owned, using the same price order as a new
            	// purchase.
            	trackPurchase(paymentIdentifier, Double.parseDouble(micros)/1000000, currencyCode, Purchase.Result.Owned);
            }
            else if (price != null)
            {
            	trackPurchase(paymentIdentifier, Double.parseDouble(price.replace("$", "")), currencyCode, Purchase.Result.Owned);
            }
        }
	}
}
