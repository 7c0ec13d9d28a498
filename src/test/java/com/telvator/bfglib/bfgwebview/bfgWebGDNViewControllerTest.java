/*
 * Robolectric tests of the dashboard activity that the app starts at launch when prefs set
 * dashboard_active to 1, and of the WebView client that serves its pages from the HTTP cache.
 * PageCache, set as the JVM-wide default ResponseCache before each test, plays the device's cache:
 * its cached prefix decides which page addresses hit, and "none" makes every lookup miss. Each
 * test launches the app, takes the started intent and builds the activity. It then calls the
 * WebViewClient callbacks and the JavaScript interface by hand. Finally it checks visibility,
 * finishing, the native onCreate in ShadowNativeHelpers.calls, and the report text.
 */
package com.telvator.bfglib.bfgwebview;

import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.view.View;
import android.webkit.WebView;

import com.pelronix.engine.ShadowNativeHelpers;
import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ShadowNativeHelpers gathers the native calls the tests look for, and the cache shadow keeps the
 * platform cache from displacing PageCache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNativeHelpers.class, bfgWebGDNViewControllerTest.ShadowHttpResponseCache.class})
public class bfgWebGDNViewControllerTest
{
	/** The device's HTTP cache is played by PageCache: installing the platform one does nothing. */
	@Implements(HttpResponseCache.class)
	public static class ShadowHttpResponseCache
	{
		/**
		 * Returns null and installs nothing, so the app's install call cannot replace the
		 * PageCache that setUp made the default.
		 */
		@Implementation
		protected static HttpResponseCache install(File directory, long maxSize) { return null; }
	}

	/**
	 * Holds the dashboard pages whose address starts with a cached prefix, with the ETag if one is
	 * set; an only-if-cached miss fails, and a request with its own conditions skips the cache, as
	 * Android's does.
	 */
	static class PageCache extends ResponseCache
	{
		/**
		 * Address prefix that counts as cached; "none" starts no http or https address, so it
		 * never hits.
		 */
		String cached = "none";
		/**
		 * When set, hits carry this ETag; null leaves the header out.
		 */
		String etag = null;

		@Override
		public CacheResponse get(URI uri, String method, Map<String, List<String>> headers)
		{
			// A request carrying If-None-Match is the client's own revalidation, so returning null
			// sends it to the network, where the 304 test's server answers it.
			if (headers.containsKey("If-None-Match"))
				return null;
			// A hit answers 200 with a body holding a gdn-webview element, which is the class the
			// page check looks for.
			if (uri.toString().startsWith(cached))
				return new SecureCacheResponse()
				{
					public Map<String, List<String>> getHeaders()
					{
						// The null key holds the status line, as in URLConnection header maps;
						// copying into a HashMap lets the ETag be added, since singletonMap cannot
						// be changed.
						Map<String, List<String>> fields = new HashMap<String, List<String>>(Collections.singletonMap(null, Collections.singletonList("HTTP/1.1 200 OK")));
						if (etag != null)
							fields.put("ETag", Collections.singletonList(etag));
						return fields;
					}
					public InputStream getBody() { return new ByteArrayInputStream("<div class='gdn-webview'></div>".getBytes()); }
					public String getCipherSuite() { return null; }
					public List<Certificate> getLocalCertificateChain() { return null; }
					public List<Certificate> getServerCertificateChain() { return null; }
					public Principal getPeerPrincipal() { return null; }
					public Principal getLocalPrincipal() { return null; }
				};
			// String.valueOf turns a missing header into "null", so no null check is needed; the
			// exception is unchecked because this override declares no IOException.
			if (String.valueOf(headers.get("Cache-Control")).contains("only-if-cached"))
				throw new UncheckedIOException(new FileNotFoundException(uri.toString()));
			return null;
		}

		/**
		 * Nothing is ever stored, so hits come only from cached and etag.
		 */
		@Override
		public CacheRequest put(URI uri, URLConnection connection) { return null; }
	}

	private final AppRun run = new AppRun();
	private final PageCache cache = new PageCache();

	@Before
	public void setUp() throws Exception
	{
		// The default cache is static for the whole JVM, so it is set per test and cleared in
		// tearDown to keep it from leaking into later tests.
		ResponseCache.setDefault(cache);
	}

	@After
	public void tearDown() throws Exception
	{
		run.stop();
		ResponseCache.setDefault(null);
	}

	// Sets the prefix and the dashboard flag before launching, then checks that the launch started
	// the dashboard and that native onCreate has not run yet; the tests find it only after the
	// dashboard is destroyed.
	private ActivityController<bfgWebGDNViewController> showDashboard(String cached) throws Exception
	{
		cache.cached = cached;
		run.prefs.put("dashboard_active", 1);
		Intent intent = shadowOf(run.launch().get()).getNextStartedActivity();
		assertEquals(bfgWebGDNViewController.class.getName(), intent.getComponent().getClassName());
		assertFalse(ShadowNativeHelpers.calls.contains("onCreate"));
		// setup() takes the activity through create, start and resume, so its WebViews have
		// already been given their addresses.
		return Robolectric.buildActivity(bfgWebGDNViewController.class, intent).setup();
	}

	/** The page finishes loading and its script reports whether it is a dashboard page. */
	private static void loaded(WebView page, boolean valid)
	{
		// Passes the last loaded address as the finished page; onPageFinished must then load the
		// javascript: check for a gdn-webview element, which the next assertion reads back.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("getElementsByClassName('gdn-webview')"));
		bfgControllerInterfaceForJavaScript script = (bfgControllerInterfaceForJavaScript) shadowOf(page).getJavascriptInterface("bfgWebGDNViewControllerInterface");
		// The script's answer is played by calling the named JavaScript interface directly, as the
		// page's script would.
		if (valid)
			script.ReportPageValid();
		else
			script.ReportPageInvalid();
		AppRun.idle();
	}

	@Test
	public void dashboardShowsTheCachedPageAndContinuesWhenClosed() throws Exception
	{
		// The prefix ends at "?", so it matches the dynamic page, whose address continues with
		// appStore=google.
		ActivityController<bfgWebGDNViewController> controller = showDashboard("https://gdn.publisher.example/?");
		bfgWebGDNViewController gdn = controller.get();
		WebView page = gdn.mWebView;
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://gdn.publisher.example/?appStore=google"));

		loaded(page, true);
		assertEquals(View.VISIBLE, page.getVisibility());
		// A valid page is made visible and then sent sdkReady().
		assertEquals("javascript:sdkReady();", shadowOf(page).getLastLoadedUrl());
		assertFalse(gdn.isFinishing());

		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "bfg://close"));
		assertTrue(gdn.isFinishing());
		controller.pause().stop().destroy();
		assertTrue(ShadowNativeHelpers.calls.contains("onCreate"));
		assertTrue(run.report().contains("gdnDynamicShown=1"));
	}

	@Test
	public void aPageTheServerFindsUnchangedIsLeftToTheWebViewAndFinishesWithoutAnInstalledCache() throws Exception
	{
		// answers 304 to the cached page's ETag and fails anything else
		HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pages.createContext("/", exchange -> {
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 500, -1);
			exchange.close();
		});
		pages.start();
		// The server listens on a free loopback port, and the cached prefix is the page's full
		// address, so that page hits with ETag "v1".
		cache.cached = "http://127.0.0.1:" + pages.getAddress().getPort() + "/page";
		cache.etag = "\"v1\"";
		WebView page = new WebView(run.launch().get());
		bfgCacheWebViewClient client = new bfgCacheWebViewClient();
		// Null means the client returns no response of its own and the WebView loads the address
		// itself.
		assertNull(client.shouldInterceptRequest(page, cache.cached));
		// The server is stopped before onPageFinished, yet sdkReady is still loaded, so finishing
		// needs no request to it.
		pages.stop(0);

		client.onPageFinished(page, cache.cached);
		// The client sends sdkReady on finish even for a WebView outside the dashboard activity.
		assertEquals("javascript:sdkReady();", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void dashboardWithoutACachedPageFinishesAsNotShown() throws Exception
	{
		// With no hit, the activity is already finishing right after setup; native onCreate runs
		// only after destroy, and the report counts the dashboard as not shown.
		ActivityController<bfgWebGDNViewController> controller = showDashboard("none");
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		assertTrue(ShadowNativeHelpers.calls.contains("onCreate"));
		String report = run.report();
		assertTrue(report, report.contains("gdnNotShown=1") && report.contains("gdnDynamicShown=0"));
	}

	@Test
	public void staticPageStaysWhenTheDynamicOneBehindItFailsAndMainMenuLeaves() throws Exception
	{
		bfgWebGDNViewController gdn = showDashboard("https://gdn.publisher.example/static/").get();
		// A static prefix puts the static page, followed by a query, in the front view and the
		// dynamic page in mBackgroundWebView.
		assertTrue(shadowOf(gdn.mWebView).getLastLoadedUrl().startsWith("https://gdn.publisher.example/static/?"));
		assertTrue(shadowOf(gdn.mBackgroundWebView).getLastLoadedUrl().startsWith("https://gdn.publisher.example/?"));
		loaded(gdn.mWebView, true);
		// The dynamic page reports invalid, yet the valid static page stays visible and the
		// activity stays open.
		loaded(gdn.mBackgroundWebView, false);
		assertEquals(View.VISIBLE, gdn.mWebView.getVisibility());
		assertFalse(gdn.isFinishing());

		shadowOf(gdn.mWebView).getWebViewClient().shouldOverrideUrlLoading(gdn.mWebView, "bfg://mainmenu");
		assertTrue(gdn.isFinishing());
		assertTrue(run.names().contains("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU"));
		String report = run.report();
		// The failed dynamic page counts as gdnNotShown, while the static page counts as shown.
		assertTrue(report, report.contains("gdnStaticShown=1") && report.contains("gdnNotShown=1") && report.contains("gdnDynamicShown=0"));
	}
}
