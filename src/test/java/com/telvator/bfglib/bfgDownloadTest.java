/*
 * Tests bfgDownload against an HTTP server on the loopback address that serves a 200000-byte body
 * and records each request's Range header. startDownload leaves a service start request on the
 * activity; runStartedService delivers it to a bfgDownloadService built by Robolectric. The
 * service then writes the file and records its status in the download database, which ended polls
 * from the test thread. The tests cover the Wi-Fi check, a complete download, and a stop followed
 * by a resume. They also cover a refused resume, a server that ignores the range, and a failed
 * download.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelronix.engine.BaseActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class bfgDownloadTest
{
	private final AppRun game = new AppRun();
	private final byte[] body = new byte[200000];
	/**
	 * Holds /slow responses after their first 1000 bytes; end() counts it down as well so no
	 * server thread sits out its 10 s wait.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Synchronized because server threads append while the test thread reads; a request without
	 * the header is recorded as the string "null".
	 */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer files;
	private BaseActivity activity;
	private File file;
	/**
	 * Built on the first start request and reused, so later starts reach the same service
	 * instance; startId increments with each start command.
	 */
	private ServiceController<bfgDownloadService> service;
	private int startId;

	@Before
	public void start() throws Exception
	{
		// Each byte is i mod 251, e.g. byte 251 is 0 and byte 252 is 1, so bytes written at a
		// wrong offset would in most cases differ from the expected array.
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) (i % 251);
		// Serves the file, from the Range header's offset if any; /slow waits after its first 1000
		// bytes until released, /missing answers 404 with a body, /whole ignores the range.
		files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool lets a /slow exchange block on the latch while other requests are still
		// answered.
		files.setExecutor(Executors.newCachedThreadPool());
		files.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			String path = exchange.getRequestURI().getPath();
			// Keeps only the digits of the header, e.g. "bytes=1000-" gives 1000; no header, or
			// the /whole path, serves from 0.
			int from = (range == null || path.equals("/whole")) ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// The declared length is what remains from the offset; /missing still sends the body
			// after its 404, and a nonzero offset answers 206.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : (from == 0) ? 200 : 206, body.length - from);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body, from, 1000);
				// Flushing makes the first 1000 bytes reach the client before /slow blocks, so the
				// test can see a partial file.
				out.flush();
				if (path.equals("/slow"))
					release.await(10, TimeUnit.SECONDS);
				out.write(body, from + 1000, body.length - from - 1000);
			}
			catch (Exception e)
			{
				// a stopped download drops the connection
			}
		});
		files.start();
		// The status notification name goes to AppRun; later assertions read game.seen to check
		// that the game was told.
		activity = game.launch(bfgDownload.BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED).get();
		file = new File(activity.getFilesDir(), "level.pak");
	}

	@After
	public void end() throws Exception
	{
		release.countDown();
		game.stop();
		files.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + files.getAddress().getPort() + path;
	}

	private void onWiFi(boolean wifi)
	{
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Hands the start request the manager made to the service, as Android would. */
	private void runStartedService()
	{
		// Takes the pending start request off the activity's queue, so each call consumes exactly
		// one startDownload.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(bfgDownloadService.class.getName(), started.getComponent().getClassName());
		if (service == null)
			service = Robolectric.buildService(bfgDownloadService.class, started).create();
		service.withIntent(started).startCommand(0, ++startId);
	}

	private static bfgDownloadDb db()
	{
		return AppRun.manager().getDownloadDb();
	}

	/** Waits, without running the main looper, until the service recorded the end of url. */
	private int ended(String url) throws InterruptedException
	{
		// Polls up to 200 times every 50 ms, about 10 s; the tests expect 1 after a full download,
		// 2 after a refused one and 3 after a stop.
		for (int i = 0; i < 200 && db().getDownloadStatus(url) <= 0; i++)
			Thread.sleep(50);
		return db().getDownloadStatus(url);
	}

	private long recordedSize(String url)
	{
		// Reads the size column straight from bfgdownloads.db rather than through bfgDownloadDb.
		try (SQLiteDatabase downloads = activity.openOrCreateDatabase("bfgdownloads.db", 0, null))
		{
			return DatabaseUtils.longForQuery(downloads, "SELECT size FROM downloads WHERE url = ?", new String[] { url });
		}
	}

	@Test
	public void fileIsDownloadedInTheBackgroundAndTheGameIsTold() throws Exception
	{
		String url = url("/file");
		// Downloads start on Wi-Fi only.
		onWiFi(false);
		// On mobile data startDownload returns false and leaves no service start behind.
		assertFalse(bfgDownload.startDownload(url, file.getPath(), false));
		assertNull(shadowOf(activity).getNextStartedService());
		onWiFi(true);
		assertTrue(bfgDownload.startDownload(url, file.getPath(), false));
		runStartedService();

		assertEquals(1, ended(url));
		assertEquals(body.length, recordedSize(url));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		// The entry leaves the download list only after the end is recorded, so this waits instead
		// of asserting at once.
		AppRun.await(() -> !db().getDownloads().contains(url));
		assertFalse(game.seen.isEmpty());
		// The first request of a fresh download carries no Range header.
		assertEquals("null", ranges.get(0));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void stoppedDownloadResumesWhereItStopped() throws Exception
	{
		String url = url("/slow");
		onWiFi(true);
		assertTrue(bfgDownload.startDownload(url, file.getPath(), false));
		runStartedService();
		// Waits up to 10 s until the first 1000 bytes are on disk while the server is held on the
		// latch.
		for (int i = 0; i < 200 && file.length() < 1000; i++)
			Thread.sleep(50);
		bfgDownload.stopDownload(url);
		// Released after the stop so the blocked server thread can finish or find the connection
		// dropped.
		release.countDown();
		assertEquals(3, ended(url));
		// Handling the stop clears the stop request, and the recorded size matches the bytes kept
		// on disk.
		assertEquals(0, db().getDownloadStopRequest(url));
		long have = file.length();
		assertTrue(have < body.length);
		assertEquals(have, recordedSize(url));
		AppRun.await(() -> !db().getDownloads().contains(url));
		int told = game.seen.size();
		assertTrue(told > 0);

		// A refused resume leaves the bytes on disk as they are.
		assertTrue(bfgDownload.startDownload(url("/missing?resumed"), file.getPath(), true));
		runStartedService();
		assertEquals(2, ended(url("/missing?resumed")));
		assertEquals(have, file.length());
		AppRun.await(() -> game.seen.size() > told && !db().getDownloads().contains(url("/missing?resumed")));
		int refused = game.seen.size();

		assertTrue(bfgDownload.startDownload(url, file.getPath(), true));
		runStartedService();
		assertEquals(1, ended(url));
		// Index 2 is this resume, after /slow and /missing?resumed; it asks for the bytes from the
		// length already on disk.
		assertEquals("bytes=" + have + "-", ranges.get(2));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		AppRun.await(() -> game.seen.size() > refused && !db().getDownloads().contains(url));

		// A server that ignores the range sends the whole file, which replaces the bytes on disk.
		assertTrue(bfgDownload.startDownload(url("/whole"), file.getPath(), true));
		runStartedService();
		assertEquals(1, ended(url("/whole")));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		AppRun.await(() -> !db().getDownloads().contains(url("/whole")));

		// A download the server refuses ends as failed.
		assertTrue(bfgDownload.startDownload(url("/missing"), file.getPath(), false));
		runStartedService();
		assertEquals(2, ended(url("/missing")));
	}
}
