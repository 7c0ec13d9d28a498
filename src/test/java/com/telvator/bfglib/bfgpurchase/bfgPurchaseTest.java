/*
 * Exercises bfgPurchase against TestBilling's Play billing service and against Amazon in-app
 * purchasing, whose responses the tests feed straight into the store's mObserver. start() writes
 * store settings into the run's preferences, initializes the manager on a new activity, subscribes
 * record() to all notifications, and takes the service through setup, start and resume before
 * idling. record() keeps billing, purchase, verification and restore notifications as short
 * strings, and each test ends by comparing that list. Amazon receipts are checked over HTTP by a
 * purchase service: a local HttpServer, the run's own server, or an unreachable port.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.AppRun;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import services.ServicesServer;

import static com.telvator.bfglib.AppRun.idle;
import static com.telvator.bfglib.bfgpurchase.TestBilling.SKU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The two stores behind bfgPurchase, as a game drives them. */
@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseTest
{
	/**
	 * This Amazon user is used for every response the tests build, and its id matches what
	 * getCurrentUser reports after start.
	 */
	private static final UserData USER = new UserData("standin_user", "US");
	private final AppRun run = new AppRun();
	/**
	 * Filled by record(): each entry is a notification name without its NOTIFICATION_ prefix, then
	 * a space and the notification's object.
	 */
	private final List<String> posted = new ArrayList<String>();
	private TestBilling billing;

	@Before
	public void setUp() throws Exception
	{
		billing = new TestBilling();
		// use() puts the billing key into prefs and makes AsyncTasks run inline before any store
		// starts.
		billing.use(run);
	}

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	/** Starts the library on this store, then the store's service as a game does, and records what the store posts. */
	private bfgPurchaseInternal start(String store, String... settings) throws Exception
	{
		run.prefs.put("app_store", store);
		// Settings come as key, value pairs, so an odd count indexes past the end.
		for (int i = 0; i < settings.length; i += 2)
			run.prefs.put(settings[i], settings[i + 1]);
		// The preferences must be complete before run.store(), which comes before the manager is
		// initialized.
		run.store();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		bfgManager.initializeWithActivity(activity, null);
		// The observer has no name filter, so record() sees every notification and filters them
		// itself. record is named by string here, so it must stay public under that name, taking
		// one NSNotification.
		NSNotificationCenter.defaultCenter().addObserver(this, "record", null, null);
		bfgPurchase.sharedInstance().setupService(activity);
		bfgPurchase.sharedInstance().startUsingService();
		bfgPurchase.sharedInstance().resumeUsingService();
		// idle() lets billing setup and any first restore finish before a test goes on.
		idle();
		return (bfgPurchaseInternal)bfgPurchase.sharedInstance();
	}

	public void record(NSNotification notification)
	{
		// substring(13) drops NOTIFICATION_. For example, NOTIFICATION_PURCHASE_STARTED with
		// object full_game becomes PURCHASE_STARTED full_game, and a null object prints as null.
		if (notification.getName().matches("NOTIFICATION_(BILLING|PURCHASE|VERIFICATION|RESTORE).*"))
			posted.add(notification.getName().substring(13) + " " + notification.getObject());
	}

	private static void product(bfgPurchaseAmazon store, String sku, ProductType type)
	{
		// Delivers straight to the store's observer a successful product response with one product
		// of the given type at $0.99 and no unavailable SKUs.
		store.mObserver.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
				Collections.singletonMap(sku, new Product(sku, type, "", "$0.99", sku)), Collections.<String>emptySet()));
		idle();
	}

	private static void receipts(bfgPurchaseAmazon store, UserData user, Receipt... receipts)
	{
		// hasMore is false, so each call is one complete update for the given user.
		store.mObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, Arrays.asList(receipts), false));
		idle();
	}

	@Test
	public void googleStoreSellsVerifiedPurchasesRestoresAndConsumes() throws Exception
	{
		billing.bind();
		bfgPurchaseInternal store = start("google");
		// The details come from TestBilling.getSkuDetails, and idle lets the lookup finish before
		// price, micros and currency are read.
		store.acquireProductInformation(SKU);
		idle();
		Hashtable<String, Object> info = store.productInformation(SKU);
		assertEquals("$0.99 990000 USD", info.get("price") + " " + info.get("priceMicros") + " " + info.get("currency"));

		assertTrue(store.beginPurchase(SKU));
		store.completePurchase(SKU);
		// With request code 10001, a purchase signed by the billing key is accepted, verified and
		// added to the inventory, and an owned product can no longer be started.
		assertTrue(store.handleActivityResult(10001, Activity.RESULT_OK, billing.result(billing.purchase("t1"))));
		assertTrue(store.getVolatileInventory().hasPurchase(SKU));
		assertFalse(store.canStartPurchase(SKU));

		store.consumePurchase(SKU);
		idle();
		assertFalse(store.getVolatileInventory().hasPurchase(SKU));
		// t2 is put in the owned lists, so the restore below finds it signed by the right key.
		String[] owned = billing.purchase("t2");
		billing.owned.add(owned[0]);
		billing.ownedSigs.add(owned[1]);
		store.restorePurchase(SKU);
		idle();

		// Only t1 was consumed, so restoring t2 did not consume it, and the inventory holds the
		// product again.
		assertEquals(Arrays.asList("t1"), billing.consumed);
		assertTrue(store.getVolatileInventory().hasPurchase(SKU));
		assertEquals(Arrays.asList("BILLING_INITIALIZE_SUCCEEDED null", "PURCHASE_PRODUCTINFORMATION null", "PURCHASE_ASKUSER full_game",
				"PURCHASE_STARTED full_game", "VERIFICATION_SUCCEEDED full_game", "PURCHASE_SUCCEEDED full_game",
				"PURCHASE_CONSUMPTION_SUCCEEDED full_game", "RESTORE_SUCCEEDED full_game", "RESTORE_COMPLETED null"), posted);
	}

	@Test
	public void amazonStoreSellsOnceThePurchaseServiceVerifiesTheReceipt() throws Exception
	{
		List<String> queries = new ArrayList<String>();
		// Port 0 lets the system pick a free loopback port, read back through getAddress for the
		// purchase_service setting.
		HttpServer verifier = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		verifier.createContext("/3/amazon_verify.php", exchange -> {
			// The query is recorded before the reply, so the final check can see what the store
			// sent.
			queries.add(exchange.getRequestURI().getQuery());
			byte[] body = "{\"verified\":true}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		verifier.start();
		try
		{
			bfgPurchaseAmazon store = (bfgPurchaseAmazon)start("amazon", "purchase_service", "http://127.0.0.1:" + verifier.getAddress().getPort());
			assertEquals("standin_user", store.getCurrentUser());
			store.acquireProductInformation("coins");
			idle(); // the stand-in knows no products
			// No product data has been delivered yet, so productInformation gives null.
			assertNull(store.productInformation("coins"));
			product(store, "coins", ProductType.CONSUMABLE);

			// beginPurchase matches Coins to the coins product whatever the case.
			assertTrue(store.beginPurchase("Coins"));
			store.completePurchase("coins");
			idle(); // the stand-in answers unpaid; the paid answer is the test's own
			// The test itself delivers this successful response, with consumable receipt r1, which
			// the store must send to the verifier.
			store.mObserver.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, USER, new Receipt("r1", "coins", ProductType.CONSUMABLE, false)));
			idle();
			// The inventory holds coins only after the verifier answers verified true.
			assertTrue(store.getVolatileInventory().hasPurchase("coins"));
			store.consumePurchase("coins");
			assertFalse(store.getVolatileInventory().hasPurchase("coins"));
		}
		finally
		{
			// The server is stopped even when an assertion fails, and the recorded queries are
			// checked afterwards.
			verifier.stop(0);
		}
		// The query must begin with the receipt id, the user and the SKU; the rest of it is not
		// checked.
		assertTrue(queries.get(0), queries.get(0).startsWith("receipt_id=r1&user_id=standin_user&sku=coins&"));
		// The first PURCHASE_FAILED belongs to the purchase the store started itself, before the
		// test's successful response led to verification.
		assertEquals(Arrays.asList("BILLING_INITIALIZE_SUCCEEDED null", "PURCHASE_GETUSERID_SUCCEEDED standin_user", "RESTORE_COMPLETED null",
				"PURCHASE_PRODUCTINFORMATION null", "PURCHASE_ASKUSER coins", "PURCHASE_STARTED coins", "PURCHASE_FAILED coins",
				"VERIFICATION_STARTED coins", "VERIFICATION_SUCCEEDED coins", "PURCHASE_SUCCEEDED coins", "PURCHASE_CONSUMPTION_SUCCEEDED coins"), posted);
	}

	@Test
	public void googleCountsOnlyPurchasesSignedWithTheStoreKey() throws Exception
	{
		billing.bind();
		bfgPurchaseInternal store = start("google");
		// A second TestBilling signs with its own key, so this purchase does not verify against
		// the stored key.
		String[] forged = new TestBilling().purchase("t1");
		billing.owned.add(forged[0]);
		billing.ownedSigs.add(forged[1]);
		store.restorePurchase(SKU);
		idle();
		// A restored purchase with a bad signature is not added, and no purchase can start before
		// product information arrives.
		assertFalse(store.getVolatileInventory().hasPurchase(SKU));
		assertFalse(store.canStartPurchase(SKU));
		store.acquireProductInformation(SKU);
		idle();
		assertTrue(store.canStartPurchase(SKU));
		store.completePurchase(SKU);
		// completePurchase puts a purchase in flight, which blocks a second start.
		assertFalse(store.canStartPurchase(SKU));
		// A result with request code 1 is not taken as a purchase result and returns false; with
		// 10001 it is handled, but the forged data is not added.
		assertFalse(store.handleActivityResult(1, Activity.RESULT_OK, billing.result(billing.purchase("t1"))));
		assertTrue(store.handleActivityResult(10001, Activity.RESULT_OK, billing.result(forged)));
		assertFalse(store.getVolatileInventory().hasPurchase(SKU));

		// a store key that is no RSA key verifies nothing
		store = start("google", "android_store_key", "bm90IGEga2V5");
		// Here even data signed by the billing key pair is not added, and the purchase ends in
		// PURCHASE_FAILED.
		store.acquireProductInformation(SKU);
		idle();
		store.completePurchase(SKU);
		store.handleActivityResult(10001, Activity.RESULT_OK, billing.result(billing.purchase("t1")));
		assertFalse(store.getVolatileInventory().hasPurchase(SKU));
		// subList(1, 5) skips the first entry and covers the first start's restore, product and
		// forged purchase; the last two entries come from the second start's purchase.
		assertEquals(Arrays.asList("RESTORE_COMPLETED null", "PURCHASE_PRODUCTINFORMATION null", "PURCHASE_STARTED full_game", "PURCHASE_FAILED full_game"),
				posted.subList(1, 5));
		assertEquals(Arrays.asList("PURCHASE_STARTED full_game", "PURCHASE_FAILED full_game"), posted.subList(posted.size() - 2, posted.size()));
	}

	@Test
	public void amazonStartsAPurchaseOnlyForAKnownUserAndProductWithNothingInFlight() throws Exception
	{
		// Full_Game becomes the product for calls without an SKU, and matching ignores case, as
		// the FULL_GAME check shows.
		bfgPurchaseAmazon store = (bfgPurchaseAmazon)start("amazon", "iap_default_product_id", "Full_Game");
		product(store, "full_game", ProductType.ENTITLED);
		// Without a current user, no purchase may start.
		store.setCurrentUser(null);
		assertFalse(store.canStartPurchase());
		store.setCurrentUser("standin_user");
		assertTrue(store.canStartPurchase("FULL_GAME"));
		assertFalse(store.canStartPurchase("other_game"));

		// completePurchase(null) takes the default product, and the purchase stays active,
		// blocking new starts, until idle lets it finish.
		store.completePurchase(null);
		assertTrue(store.isPurchaseActive("full_game"));
		assertFalse(store.canStartPurchase());
		idle();
		assertTrue(store.canStartPurchase());
		// A restore also blocks purchases until idle completes it.
		store.restorePurchase();
		assertFalse(store.canStartPurchase());
		idle();
		assertTrue(store.canStartPurchase());
		// The receipt is added at once, before verification; the idle that follows runs
		// verification against the run's server, and that removes the product from the inventory.
		store.mObserver.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, USER, new Receipt("r1", "full_game", ProductType.ENTITLED, false)));
		assertTrue(store.getVolatileInventory().hasPurchase("full_game"));
		assertFalse(store.canStartPurchase());
		idle();
		assertTrue(store.canStartPurchase());

		assertFalse(store.getVolatileInventory().hasPurchase("full_game"));
		// The last request the run's server saw went to its verify path.
		assertEquals(ServicesServer.VERIFY_PATH, run.server.requests().get(run.server.requests().size() - 1).path);
		assertEquals(Arrays.asList("PURCHASE_STARTED full_game", "PURCHASE_FAILED full_game", "RESTORE_COMPLETED null",
				"VERIFICATION_STARTED full_game", "PURCHASE_FAILED full_game"), posted.subList(posted.size() - 5, posted.size()));
	}

	@Test
	public void amazonReceiptWaitsInTheQueueWhileThePurchaseServiceIsUnreachable() throws Exception
	{
		// Binding and then closing the socket leaves a loopback port with nothing listening, so
		// verification cannot connect.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		closed.close();
		bfgPurchaseAmazon store = (bfgPurchaseAmazon)start("amazon", "purchase_service", "http://127.0.0.1:" + closed.getLocalPort());
		product(store, "full_game", ProductType.ENTITLED);
		store.mObserver.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, USER, new Receipt("r1", "full_game", ProductType.ENTITLED, false)));
		idle();
		// While the receipt waits unverified, buying the same product stays blocked.
		assertFalse(store.canStartPurchase("full_game"));

		// With purchase_service pointed at the run's server, retry() sends the queued receipt
		// again.
		bfgSettings.set("purchase_service", run.server.baseUrl());
		store.retry();
		idle();

		// Once the queued receipt is handled, the product can be bought again; both verification
		// attempts end in PURCHASE_FAILED.
		assertTrue(store.canStartPurchase("full_game"));
		assertEquals(ServicesServer.VERIFY_PATH, run.server.requests().get(run.server.requests().size() - 1).path);
		assertEquals(Arrays.asList("VERIFICATION_STARTED full_game", "PURCHASE_FAILED full_game", "VERIFICATION_STARTED full_game", "PURCHASE_FAILED full_game"),
				posted.subList(posted.size() - 4, posted.size()));
	}

	@Test
	public void amazonPurchaseUpdatesRestoreEntitlementsRevokeCanceledAndFollowTheUser() throws Exception
	{
		bfgPurchaseAmazon store = (bfgPurchaseAmazon)start("amazon");
		// Start-up notifications are dropped, so the list holds only what the updates below cause.
		posted.clear();
		receipts(store, USER, new Receipt("r1", "full_game", ProductType.ENTITLED, false), new Receipt("r2", "extra", ProductType.ENTITLED, false),
				new Receipt("r3", "coins", ProductType.CONSUMABLE, false));
		// Receipts for another user do not enter the inventory.
		receipts(store, new UserData("other_user", "US"), new Receipt("r4", "other_game", ProductType.ENTITLED, false));
		// A canceled receipt for extra revokes it.
		receipts(store, USER, new Receipt("r2", "extra", ProductType.ENTITLED, true));
		PublicInventory inventory = store.getVolatileInventory();
		assertTrue(inventory.hasPurchase("full_game"));
		assertFalse(inventory.hasPurchase("extra") || inventory.hasPurchase("coins") || inventory.hasPurchase("other_game"));
		// Consuming an entitled product fails and keeps it in the inventory.
		store.consumePurchase("full_game");
		assertTrue(inventory.hasPurchase("full_game"));

		// A new user id clears the inventory and becomes the current user.
		store.mObserver.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, new UserData("second_user", "US")));
		idle();

		assertFalse(inventory.hasPurchase("full_game"));
		assertEquals("second_user", store.getCurrentUser());
		assertEquals(Arrays.asList("RESTORE_SUCCEEDED full_game", "RESTORE_SUCCEEDED extra", "RESTORE_COMPLETED null", "PURCHASE_REVOKED extra",
				"RESTORE_COMPLETED null", "PURCHASE_CONSUMPTION_FAILED full_game", "PURCHASE_GETUSERID_SUCCEEDED second_user"), posted);
	}
}
