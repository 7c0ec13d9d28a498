/*
 * Checks that the manager's browser calls start the library's browser activity on the expected
 * page, and that nothing starts when offline. browser() takes the intent the game last started,
 * checks that it targets bfgWebBrowser, builds that activity from it and returns its root layout.
 * page() reads the URL its web view last loaded. VAR_ placeholders in a link are filled before
 * loading, and closing the browser finishes the activity and posts a closed notification.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelronix.engine.BaseActivity;
import com.pelronix.engine.ShadowNativeHelpers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeHelpers.class)
public class bfgWebBrowserTest
{
	private final AppRun run = new AppRun();

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	/** Opens the browser the app asked for; returns its layout (close button, then the page). */
	private static ViewGroup browser(BaseActivity game)
	{
		// getNextStartedActivity consumes the intent, so each call to browser() must follow
		// exactly one show call.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(bfgWebBrowser.class.getName(), intent.getComponent().getClassName());
		bfgWebBrowser browser = Robolectric.buildActivity(bfgWebBrowser.class, intent).setup().get();
		// page() relies on the second child of this root layout being the WebView.
		return (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String page(ViewGroup browser)
	{
		return shadowOf((WebView) browser.getChildAt(1)).getLastLoadedUrl();
	}

	@Test
	public void showWebBrowserOpensTheFilledLinkAndItsCloseIsAnnounced() throws Exception
	{
		BaseActivity game = run.launch().get();
		// Each VAR_ token is replaced: the country code becomes www, the game id becomes engine,
		// the link tag becomes engine_web and the language becomes en, as the next assertion
		// expects.
		AppRun.manager().showWebBrowser("http://VAR_COUNTRY_CODE.vendor.example/news?game=VAR_GAME_ID&from=VAR_U1LINK&lang=VAR_LANGUAGE");
		ViewGroup browser = browser(game);
		assertEquals("http://www.vendor.example/news?game=engine&from=engine_web&lang=en", page(browser));

		browser.getChildAt(0).performClick();
		// The browser's context is the activity itself, so isFinishing shows that the close button
		// ended it.
		assertTrue(((android.app.Activity) browser.getContext()).isFinishing());
		assertTrue(run.names().contains("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED"));
	}

	@Test
	public void privacyTermsAndSupportOpenTheirPagesOnlyWhenOnline() throws Exception
	{
		BaseActivity game = run.launch().get();
		AppRun.manager().showPrivacy();
		assertEquals("http://www.vendor.example/company/privacy.html", page(browser(game)));
		AppRun.manager().showTerms();
		assertEquals("http://www.vendor.example/company/terms.html", page(browser(game)));
		AppRun.manager().showSupport();
		assertEquals("http://help.www.gamestudio.example/help/index.html?rn=1873&style=mobile", page(browser(game)));

		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected Wi-Fi network is made the active one, so the connectivity check treats
		// the device as offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		AppRun.manager().showPrivacy();
		// While offline, showPrivacy starts no activity at all.
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
