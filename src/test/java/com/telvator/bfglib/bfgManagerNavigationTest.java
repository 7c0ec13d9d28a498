/*
 * Tests bfgManager's navigation: navigateToURL, background redirect resolution, fallback from
 * store deep links to retail web links, the session end event and showMoreGames. next reads the
 * URI of the next started activity through AppRun.started. checkActivities(true) makes Robolectric
 * refuse to start intents no activity resolves, and AppRun.handles registers a scheme the test
 * wants resolvable. The dialog tests tap buttons of the latest AlertDialog and then idle.
 */
package com.telvator.bfglib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.pelronix.engine.BaseActivity;
import com.pelronix.engine.ShadowNativeHelpers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeHelpers.class)
public class bfgManagerNavigationTest
{
	private final AppRun run = new AppRun();
	private HttpServer links;

	@After
	public void tearDown() throws Exception
	{
		// Only the redirect test creates this server.
		if (links != null)
			links.stop(0);
		run.stop();
	}

	private static String next(BaseActivity game)
	{
		Uri uri = AppRun.started(game);
		return (uri != null) ? uri.toString() : null;
	}

	private static void tap(AlertDialog dialog, int button)
	{
		// Idling after the click lets the button handler's navigation run before the caller checks
		// it.
		dialog.getButton(button).performClick();
		AppRun.idle();
	}

	@Test
	public void navigateToURLOpensDeepLinksAndFallsBackToRetailLinks() throws Exception
	{
		BaseActivity game = run.launch().get();
		// Before checkActivities is turned on, every link is started as given.
		assertTrue(AppRun.manager().navigateToURL("market://details?id=com.example.game"));
		assertEquals("market://details?id=com.example.game", next(game));
		assertTrue(AppRun.manager().navigateToURL("mailto:help@example.com"));
		assertEquals("mailto:help@example.com", next(game));

		// Now only resolvable intents start; with just http handled, market and amzn links are
		// rewritten to the stores' http pages.
		shadowOf(game.getApplication()).checkActivities(true);
		AppRun.handles(game, "http");
		assertTrue(AppRun.manager().navigateToURL("market://details?id=com.example.game"));
		assertEquals("http://play.google.com/store/apps/details?id=com.example.game", next(game));
		assertTrue(AppRun.manager().navigateToURL("amzn://apps/android?asin=B00197CW9Q"));
		assertEquals("http://www.amazon.com/gp/mas/dl/android?asin=B00197CW9Q", next(game));
	}

	@Test
	public void redirectLinksAreResolvedOnABackgroundRequest() throws Exception
	{
		links = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String base = "http://127.0.0.1:" + links.getAddress().getPort();
		// /promo answers 302 with a Location on the same server; every other path answers 200 with
		// no body.
		links.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/promo"))
				exchange.getResponseHeaders().set("Location", base + "/game?id=7");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/promo") ? 302 : 200, -1);
			exchange.close();
		});
		links.start();
		BaseActivity game = run.launch().get();
		String[] opened = new String[1];

		// The BFG_REDIRECT_URL tag makes the manager resolve the link on a background request, so
		// the opened URI is awaited and kept in the array for the lambda.
		assertTrue(AppRun.manager().navigateToURL(base + "/promo?bfg_nav_tag=BFG_REDIRECT_URL"));
		AppRun.await(() -> (opened[0] = next(game)) != null);
		assertEquals(base + "/game?id=7", opened[0]);

		assertTrue(AppRun.manager().navigateToURL(base + "/plain?bfg_nav_tag=BFG_REDIRECT_URL"));
		AppRun.await(() -> (opened[0] = next(game)) != null);
		// A reply without a redirect opens the tagged URL unchanged.
		assertEquals(base + "/plain?bfg_nav_tag=BFG_REDIRECT_URL", opened[0]);
	}

	@Test
	public void failedNavigationRestoresTheDefaultSessionEndEvent() throws Exception
	{
		BaseActivity game = run.launch().get();
		shadowOf(game.getApplication()).checkActivities(true);
		// Each failed navigation, an http link nothing handles and an empty string, returns false,
		// starts nothing and restores FAS as the session's end event.
		AppRun.manager().setSessionEndEvent("notification");
		assertFalse(AppRun.manager().navigateToURL("http://www.vendor.example/news"));
		assertNull(next(game));
		AppRun.manager().setSessionEndEvent("notification");
		assertFalse(AppRun.manager().navigateToURL(""));
		assertNull(next(game));
		String report = run.report();
		assertTrue(report, report.contains("sessionEndedType=FAS"));
	}

	@Test
	public void deepLinksTransformToRetailLinks()
	{
		// market details and search links map onto the Play store's web paths, other market paths
		// are appended to /store, amzn links go to Amazon's page, and https links pass through.
		assertEquals("http://play.google.com/store/apps/details?id=com.big-fish.Literati", bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://details?id=com.big-fish.Literati")));
		assertEquals("http://play.google.com/store/search?q=pname:com.big-fish.Literati", bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://search?q=pname:com.big-fish.Literati")));
		assertEquals("http://play.google.com/store/apps/collection/featured_en", bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://apps/collection/featured_en")));
		assertEquals("http://www.amazon.com/gp/mas/dl/android?asin=B00197CW9Q", bfgManager.transformDeepLinkToRetailLink(Uri.parse("amzn://apps/android?asin=B00197CW9Q")));
		assertEquals("https://www.vendor.example/a?b=c", bfgManager.transformDeepLinkToRetailLink(Uri.parse("https://www.vendor.example/a?b=c")));
	}

	@Test
	public void moreGamesPromptsToDownloadTheGamesAppFromTheStore() throws Exception
	{
		BaseActivity game = run.launch().get();
		// Only the market scheme resolves, not the games app's own, so a download prompt is shown
		// first.
		AppRun.handles(game, "market");
		AppRun.manager().showMoreGames();
		AppRun.idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Find more great games in our free games app. Download it now?", shadowOf(prompt).getMessage().toString());
		tap(prompt, DialogInterface.BUTTON_POSITIVE);
		// Accepting opens the games app's store page and ends the session with gamefinder.
		assertEquals("market://details?id=com.telvator.gamesappAndroidGoogleFree", next(game));
		String report = run.report();
		assertTrue(report, report.contains("sessionEndedType=gamefinder"));
	}

	@Test
	public void moreGamesOpensTheInstalledGamesAppElseItsStoreLink() throws Exception
	{
		BaseActivity game = run.launch().get();
		// When the games app's scheme resolves it opens directly and no prompt appears.
		AppRun.handles(game, "com.telvator.gamesappandroidgooglefree");
		AppRun.manager().showMoreGames();
		AppRun.idle();
		assertEquals("com.telvator.gamesappandroidgooglefree://", next(game));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With app_store amazon the prompt points to Amazon; accepting while amzn is unresolved
		// starts nothing, and tapping the latest dialog again after registering amzn opens the
		// Amazon link.
		bfgSettings.set("app_store", "amazon");
		AppRun.manager().showMoreGames();
		AppRun.idle();
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(next(game));
		AppRun.handles(game, "amzn");
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree", next(game));
	}
}
