package com.telvator.bfglib.bfgpurchase;

import android.util.Base64;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verification of Google Play purchases on the device: the purchase data must carry a valid
 * SHA1withRSA signature by the store key (android_store_key, made ready by
 * bfgPurchaseGoogle.decryptStoreKeyAsync). Without the key no purchase is verified.
 */
public class bfgGoogleVerification
{
    private static final String TAG = "bfgGoogleVerification";

    private static bfgGoogleVerification z_sharedInstance = null;

    /** The vmode setting: when not 0, the purchase must also name this app's package. */
    private int mVMode;

    private bfgGoogleVerification()
    {
        setVMode();
    }

    public static synchronized bfgGoogleVerification sharedInstance()
    {
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new bfgGoogleVerification();
        }
        return z_sharedInstance;
    }

    /**
     * Re-reads the vmode setting for the checks that follow.
     */
    public void setVMode()
    {
        mVMode = bfgSettings.getInteger("vmode", 0);
    }

    /**
     * @param purchaseData the purchase's JSON as Google Play signed it (INAPP_PURCHASE_DATA)
     * @param signature its base64 signature (INAPP_DATA_SIGNATURE)
     * @return true if the store key verifies the signature (and, with vmode, the package matches)
     */
    public boolean verifyPurchase(String purchaseData, String signature)
    {
        // Read once, since decryptStoreKeyAsync may replace the key from another thread during the
        // check. Both arguments must be non-null.
        PublicKey storeKey = bfgPurchaseGoogle.sStoreKey;
        if (storeKey == null)
        {
            Log.e(TAG, "No store key: purchase not verified");
            return false;
        }

        try
        {
            // A new Signature per call, since it holds state and purchases are verified both on
            // the main thread and in RestoreTask's background thread.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(storeKey);
            // The check covers the exact text as received; any change to purchaseData, even in
            // spacing, fails it.
            sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT)) == false)
            {
                Log.e(TAG, "Signature verification failed");
                return false;
            }
        }
        catch (GeneralSecurityException e)
        {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, "Signature is not base64: " + e);
            return false;
        }

        // The package is checked only after the signature holds, and only with a nonzero vmode;
        // with vmode 0 any package passes.
        if (mVMode != 0)
        {
            try
            {
                // A missing packageName never matches.
                String packageName = new JSONObject(purchaseData).optString("packageName");
                if (packageName.equals(bfgManager.getBaseContext().getPackageName()) == false)
                {
                    Log.e(TAG, "Purchase of another package: " + packageName);
                    return false;
                }
            }
            catch (JSONException e)
            {
                return false;
            }
        }
        return true;
    }
}
