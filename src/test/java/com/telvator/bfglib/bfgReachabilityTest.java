/*
 * Tests how network reachability holds back the library's network work. Before each test the
 * shadow connectivity manager is emptied, so the app starts with no network at all. networkComes()
 * then sets a Wi-Fi network and sends the connectivity broadcast. The tests check that the device
 * id and the startup request wait for a network, that mobile data counts when Wi-Fi drops, and
 * that a network arriving while the app is stopped sends nothing until it resumes.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelronix.engine.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import services.ServicesServer;

import static com.telvator.bfglib.AppRun.await;
import static com.telvator.bfglib.AppRun.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class bfgReachabilityTest
{
	private final AppRun run = new AppRun();
	private ShadowConnectivityManager connectivity;
	/**
	 * A connected Wi-Fi network, used by networkComes().
	 */
	private final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

	@Before
	public void offline() throws Exception
	{
		connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		// The active network and the network list are both cleared, so no network of any kind is
		// reported.
		connectivity.setActiveNetworkInfo(null);
		connectivity.clearAllNetworks();
	}

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	private void networkComes()
	{
		// The network is set before the broadcast, so anything that queries the manager on receipt
		// sees it.
		connectivity.setActiveNetworkInfo(wifi);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
	}

	@Test
	public void theDeviceIdAndStartupRequestWaitForANetwork() throws Exception
	{
		run.launch();
		AppRun.settle();
		assertEquals(bfgReachability.bfgNetworkNotReachable, bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus());
		// No device id is created while offline.
		assertNull(bfgSettings.get("BFGUDID"));
		assertEquals(0, run.server.requests().size());

		networkComes();
		// Exactly one startup request is sent once the network comes.
		await(() -> run.requests(ServicesServer.STARTUP_PATH).size() == 1);
		assertEquals(bfgReachability.bfgNetworkReachableViaWiFi, bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus());
		// The device id created on connecting is the one sent as the bfgudid query field.
		assertEquals(bfgSettings.getString("BFGUDID", null), field(run.requests(ServicesServer.STARTUP_PATH).get(0).query, "bfgudid"));
	}

	@Test
	public void wiFiGoingDownWhileMobileDataStaysUpIsReachableByMobile() throws Exception
	{
		run.launch();
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo wifiLost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		connectivity.setActiveNetworkInfo(mobile);
		// A new receiver called directly, outside the broadcast system.
		bfgReachability notifier = new bfgReachability();
		notifier.onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiLost));
		// The broadcast reports Wi-Fi lost, but mobile is the active network, and the status is
		// WWAN.
		assertEquals(bfgReachability.bfgNetworkReachableViaWWAN, notifier.currentReachabilityStatus());
	}

	@Test
	public void resigningStopsTheWaitAndReportsTheSessionOffline() throws Exception
	{
		ActivityController<BaseActivity> app = run.launch();
		app.pause().stop();
		await(() -> run.requests("/3/session.php").size() == 1);
		// Stopping while offline sends the session report with online set to "0".
		assertEquals("0", field(run.requests("/3/session.php").get(0).body, "online"));

		networkComes();
		AppRun.settle();
		// A network arriving while the app is stopped sends no startup request.
		assertEquals(0, run.requests(ServicesServer.STARTUP_PATH).size());

		app.restart().resume();
		// Resuming the app sends the startup request it had been waiting to send.
		await(() -> run.requests(ServicesServer.STARTUP_PATH).size() == 1);
	}
}
