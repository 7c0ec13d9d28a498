/*
 * Tests the ad package downloader against a real loopback HttpServer started in setUp. The handler
 * logs every request URI in requests, so tests can assert the exact order and query of each
 * attempt. Packages are zips built in memory: a rules file plus an optional PNG. The test object
 * registers for the ads-updated notification, and updates counts those notifications. waitForQueue
 * keeps idling the main looper until the package manager's queue is empty, so every test must call
 * it before asserting. The last test reads the bundled default package and the unpack folder
 * without the server.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgads.bfgAdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class bfgPackageManagerTest
{
	/**
	 * Synchronized because the server's handler runs on its own thread while the test thread reads
	 * the list.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Changed only by adsUpdated. The notification center calls that method by the name
	 * "adsUpdated", so it must stay public with that signature.
	 */
	private int updates;
	private HttpServer server;
	private String base;
	private String dir;

	public void adsUpdated(NSNotification notification)
	{
		updates++;
	}

	@Before
	public void setUp() throws Exception
	{
		// The library needs an initialized activity before the ad manager's package path can be
		// read.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		bfgManager.initializeWithActivity(activity, null);
		NSNotificationCenter.defaultCenter().addObserver(this, "adsUpdated", bfgAdManager.BFG_NOTIFICATION_ADS_UPDATED, null);
		// The folder where packages are unzipped; tests check exactly which files it holds.
		dir = bfgAdManager.sharedInstance().getPackagePath();

		// "/ok" serves a package; "/flaky" fails twice first; "/missing" names an image it lacks; anything else fails
		BufferedImage png = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		// One distinctive pixel at (2,1) lets the first test prove that the image it loads is the
		// one that was served.
		png.setRGB(2, 1, 0xff112233);
		ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
		ImageIO.write(png, "png", pngBytes);
		// "ok" names new.png and contains it. "missing" names gone.png but leaves it out.
		final byte[] ok = zip("ads.json", rules("new.png").getBytes("UTF-8"), "new.png", pngBytes.toByteArray());
		final byte[] missing = zip("ads.json", rules("gone.png").getBytes("UTF-8"));
		// Port 0 picks any free port, so base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			requests.add(uri);
			String path = exchange.getRequestURI().getPath();
			// "/ok" always succeeds. "/flaky" succeeds only when the query holds full_package.
			// "/missing" returns the incomplete zip. Every other path gets a null body and a 500.
			byte[] body = path.equals("/ok") || (path.equals("/flaky") && uri.contains("full_package")) ? ok : path.equals("/missing") ? missing : null;
			// A length of -1 means the response has no body.
			exchange.sendResponseHeaders(body != null ? 200 : 500, body != null ? body.length : -1);
			if (body != null)
				exchange.getResponseBody().write(body);
			// Closing ends the exchange for error responses as well as successful ones.
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		// Resets the library between tests, since the managers used here are shared instances.
		bfgManager.destroy();
	}

	private static String rules(String image)
	{
		// One ad, "a", whose English image is the given file name.
		return "{\"ads\":{\"a\":{\"identifier\":\"a\",\"images\":{\"en\":\"" + image + "\"}}}}";
	}

	/**
	 * The arguments alternate entry name and bytes. An odd count throws
	 * ArrayIndexOutOfBoundsException when reading nameAndData[i + 1].
	 */
	private static byte[] zip(Object... nameAndData) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < nameAndData.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) nameAndData[i]));
			zip.write((byte[]) nameAndData[i + 1]);
		}
		// Closing writes the zip's central directory; without it the bytes are not a readable
		// archive.
		zip.close();
		return bytes.toByteArray();
	}

	/** Idles the main looper until the package queue is empty (downloads run on a background thread). */
	private void waitForQueue() throws InterruptedException
	{
		// A 20-second ceiling. If the queue is still not empty by then, the assertion after the
		// loop fails.
		long end = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(20);
			// Downloads finish on a background thread but deliver results to the main looper, so
			// the looper must be idled for the queue to drain.
			shadowOf(Looper.getMainLooper()).idle();
		} while (!bfgPackageManager.sharedInstance().getpackages().isEmpty() && System.currentTimeMillis() < end);
		assertTrue(bfgPackageManager.sharedInstance().getpackages().isEmpty());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addPackageDownloadsUnzipsCleansUpAndUpdatesTheAdManager() throws Exception
	{
		new File(dir).mkdirs();
		// A stale file. The expected listing lacks it, which shows that installing a package
		// clears the folder.
		assertTrue(new File(dir, "old.png").createNewFile());

		bfgPackageManager.sharedInstance().addPackage(base + "/ok?v=1", bfgAdManager.sharedInstance());
		waitForQueue();

		assertEquals(Arrays.asList("/ok?v=1"), requests);
		String[] files = new File(dir).list();
		Arrays.sort(files);
		// Only the package's entries remain: old.png is gone and no downloaded zip is left behind.
		assertEquals(Arrays.asList("ads.json", "new.png"), Arrays.asList(files));
		assertEquals(1, updates);
		Bitmap image = bfgAdManager.sharedInstance().loadImage("new.png");
		assertEquals(0xff112233, image.getPixel(2, 1));
	}

	@Test
	public void downloadsAreTriedThreeTimesTheLastForTheFullPackage() throws Exception
	{
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Binding and then closing leaves a port that nothing listens on, so connecting to it is
		// refused.
		closed.close();
		bfgPackageManager manager = bfgPackageManager.sharedInstance();
		manager.addPackage(base + "/flaky?v=1", bfgAdManager.sharedInstance());
		manager.addPackage(base + "/bad?v=1", bfgAdManager.sharedInstance());
		manager.addPackage("http://127.0.0.1:" + closed.getLocalPort() + "/refused?v=1", bfgAdManager.sharedInstance());
		manager.addPackage(base + "/missing?v=1", bfgAdManager.sharedInstance());
		// The refused URL never reaches the server, so it adds nothing to requests. The other
		// three give nine entries, round by round. "missing" already asks for the full package on
		// its second try; "flaky" does so only on its third, which is the one it passes.
		waitForQueue();

		// a failed package goes back to the end of the queue; a refused connection is retried at once
		assertEquals(Arrays.asList("/flaky?v=1", "/bad?v=1", "/missing?v=1", "/flaky?v=1", "/bad?v=1", "/missing?v=1&full_package=true",
				"/flaky?v=1&full_package=true", "/bad?v=1&full_package=true", "/missing?v=1&full_package=true"), requests);
		// There is one notification per package, four in all, including the packages that never
		// succeeded.
		assertEquals(4, updates);
		assertFalse(new File(dir, "package.zip").exists());
	}

	@Test
	public void aPackageWhoseFileCannotBeWrittenIsDroppedAfterItsAttempts() throws Exception
	{
		// a folder stands where the package's zip is to be written
		assertTrue(new File(dir, "package.zip").mkdirs());
		// The folder blocks writing package.zip, and no request ever reaches the server for it.
		bfgPackageManager.sharedInstance().addPackage(base + "/ok?v=1", bfgAdManager.sharedInstance());
		waitForQueue();
		assertTrue(requests.isEmpty());
		// A dropped package sends no ads-updated notification.
		assertEquals(0, updates);
	}

	@Test
	@Config(qualifiers = "fr-xhdpi")
	public void zipLoaderReadsEntriesAndFindsDeviceAppropriateNames() throws Exception
	{
		// The package bundled with the library, read without the server.
		ZipLoaderVM zip = bfgPackageConsumer.defaultPackage_zipFile;
		assertTrue(zip.fileAsText("ads.json").contains("\"ad_moregames.png\""));
		assertNull(zip.fileAddress("none.png"));
		assertEquals(320, zip.fileAsImage("ad_moregames.gif").getWidth());
		assertNull(zip.fileAsImage("none.png"));
		assertEquals("ad_moregames.png", zip.findDeviceAppropriateName("ad_moregames"));

		File folder = new File(dir);
		folder.mkdirs();
		for (String name : new String[] { "en-b.png", "b@2x.webp", "fr-c.jpg", "c.png", "en-d.png" })
			new File(folder, name).createNewFile();
		assertEquals("b@2x.webp", zip.findDeviceAppropriateName("b", dir));
		assertEquals("c.png", zip.findDeviceAppropriateName("c.png", dir));
		assertEquals("fr-c.jpg", zip.findDeviceAppropriateName("c", dir));
		assertEquals("en-d.png", zip.findDeviceAppropriateName("d.png", dir));
		assertEquals("e.png", zip.findDeviceAppropriateName("e.png", dir));
	}
}
