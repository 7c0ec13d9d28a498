/*
 * Acts as the billing service a purchase test talks to. bind() registers it with the Robolectric
 * application for the billing bind intent, and use() puts its public key into the run's
 * preferences and makes AsyncTasks run inline. purchase() and result() build the signed data that
 * a purchase activity returns. The service methods answer from fixed values and from the public
 * owned, ownedSigs and consumed lists, which a test fills or reads directly.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.telvator.bfglib.AppRun;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * A test's own Google Play billing service, bound for the billing intent: billing v3 supported,
 * one product, the owned purchases a test gives, signed with a key of the test's own.
 */
public class TestBilling extends IInAppBillingService.Stub
{
	public static final String SKU = "full_game";
	public final KeyPair keys;
	/**
	 * owned and ownedSigs are matched by index, so entry i of one is the purchase data signed by
	 * entry i of the other; consumed gathers every token consumePurchase receives.
	 */
	public final ArrayList<String> owned = new ArrayList<String>(), ownedSigs = new ArrayList<String>(), consumed = new ArrayList<String>();

	public TestBilling() throws Exception
	{
		// Each instance makes its own 1024-bit RSA key, so a purchase signed by another instance
		// does not verify against the key that use() publishes.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
	}

	/** Binds this service for the billing intent. */
	public TestBilling bind()
	{
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Through the shadow application, binding to the Play billing package with this action
		// hands over this stub.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "Billing"), this);
		return this;
	}

	/**
	 * Gives the run this service's store key, and runs AsyncTasks in turn on the calling thread.
	 */
	public void use(AppRun run)
	{
		// Each task's work runs on the calling thread instead of on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The key is the X.509-encoded public key in Base64 with no line breaks; it must be in
		// prefs before the library starts, so use() comes first.
		run.prefs.put("android_store_key", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
	}

	/** The purchase data Google Play would send for this product, and its signature. */
	public String[] purchase(String token) throws Exception
	{
		// For example, token t1 gives a JSON object with the app's package name, productId
		// full_game and purchaseToken t1. The token is pasted in as it is, so it must not contain
		// quotes.
		String data = "{\"packageName\":\"" + RuntimeEnvironment.getApplication().getPackageName() + "\",\"productId\":\"" + SKU + "\",\"purchaseToken\":\"" + token + "\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		// The signature covers exactly these UTF-8 bytes, so any change to the data after signing
		// makes verification fail.
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return new String[] {data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)};
	}

	public Intent result(String[] purchase)
	{
		// Response code 0 marks success, and the extras carry the data and the signature from
		// purchase() in that order.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Every API version and type is reported as supported.
		return 0;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
	{
		Bundle bundle = new Bundle();
		ArrayList<String> details = new ArrayList<String>();
		// Only the one SKU gets details; a list without it gives an empty DETAILS_LIST, not a
		// missing key.
		if (skus.getStringArrayList("ITEM_ID_LIST").contains(SKU))
			details.add("{\"productId\":\"" + SKU + "\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Full game\"}");
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
	{
		Bundle bundle = new Bundle();
		// Only BUY_INTENT is set, with an action of buy. plus the SKU, so the bundle carries no
		// response code.
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy." + sku), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle bundle = new Bundle();
		// The lists themselves are returned with no continuation token, so every owned purchase
		// comes in one page.
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ownedSigs);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		// Every token is accepted and recorded, even one that was never bought.
		consumed.add(purchaseToken);
		return 0;
	}
}
