/*
 * Robolectric tests of the expansion data flow. A launch with expansion size meta-data either
 * finds an OBB of exactly that size and starts the native game on it, or puts a sideloader view on
 * top with a popup offering the download. setUp sets the meta-data and the free space, and launch
 * writes the OBB first when asked. The helpers press popup buttons, tap the sideloader, feed it
 * progress through its client, and draw it to read back its text and bar pixels. The screen is
 * fixed at 1024 by 768 at density 1, so drawn pixels line up with the reference layout.
 */
package com.pelronix.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.telvator.bfglib.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The expansion file check and the sideloader, from BaseActivity with "expansion" meta-data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeHelpers.class, qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SideloaderTest
{
	/** One byte over 1 MiB: shown as 2 MB. */
	private static final int SIZE = 1048577;
	/**
	 * The free 4,096,000 bytes are shown rounded down as 3 MB, while the download size is rounded
	 * up.
	 */
	private static final String START = "The game needs to download 2 MB of additional data. You have 3 MB of free space. Download now?";
	/**
	 * The exact colour a lit bar pixel must have. Any other colour counts as unlit.
	 */
	private static final int BAR_ON = 0xff30c030;

	private final AppRun run = new AppRun();
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<BaseActivity> controller;
	private BaseActivity activity;
	private Bitmap bitmap;

	@Before
	public void setUp() throws Exception
	{
		Bundle meta = new Bundle();
		meta.putInt("expansion", SIZE);
		// Writes straight into the installed package's application info, where the activity reads
		// its meta-data.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = meta;
		// 1000 blocks of 4096 bytes: 3 MB free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	@After
	public void tearDown() throws Exception
	{
		run.stop();
	}

	private File obb()
	{
		// The main expansion file for version 1 of this package, under the external storage obb
		// directory.
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.pelronix.engine/main.1.com.pelronix.engine.obb");
	}

	/** Launches with an OBB file of obbBytes bytes, or none when negative. */
	private void launch(long obbBytes) throws Exception
	{
		// Negative sizes skip the file, so launch(-1) starts with no OBB at all.
		if (obbBytes >= 0)
		{
			obb().getParentFile().mkdirs();
			try (RandomAccessFile file = new RandomAccessFile(obb(), "rw"))
			{
				// setLength creates or resizes the file to the exact byte count without writing
				// any data.
				file.setLength(obbBytes);
			}
		}
		controller = run.launch();
		activity = controller.get();
	}

	private SideloaderView sideloader()
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Only the topmost child is checked, so null means the sideloader was removed or never
		// added.
		View top = content.getChildAt(content.getChildCount() - 1);
		return top instanceof SideloaderView ? (SideloaderView) top : null;
	}

	private SideloaderClient client()
	{
		// The client sits in a private field and is read by reflection, so this name must match
		// the view's field.
		return ReflectionHelpers.getField(sideloader(), "m_sideloaderClient");
	}

	private AlertDialog popup()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message()
	{
		// Fails early when the latest popup was dismissed and nothing replaced it.
		assertTrue(popup().isShowing());
		return shadowOf(popup()).getMessage().toString();
	}

	private void press(int button)
	{
		popup().getButton(button).performClick();
		// Runs the posted work, so the click's effects, such as the next popup, are in place.
		AppRun.idle();
	}

	/** A tap on the sideloader's button. */
	private void tap()
	{
		View view = sideloader();
		long now = SystemClock.uptimeMillis();
		// The button's position on the 1024 by 768 reference layout, scaled to the view's size.
		float x = view.getWidth() * 515 / 1024f, y = view.getHeight() * 711 / 768f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Draws the sideloader and returns its text; the picture stays in bitmap. */
	private String screen()
	{
		View view = sideloader();
		final StringBuilder text = new StringBuilder();
		// Kept in a field for lit(), which reads pixels of the last drawing.
		bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap)
		{
			@Override
			public void drawText(CharSequence s, int start, int end, float x, float y, Paint paint)
			{
				// Each drawn piece of text is followed by a space, which is why checks look for a
				// trailing "Pause " or "Resume ".
				text.append(s.subSequence(start, end)).append(' ');
			}
		});
		return text.toString();
	}

	/** Whether the bar is lit at x on the 1024-wide reference layout. */
	private boolean lit(int x)
	{
		// Samples row 557 of 768, scaled, where the bar is drawn.
		return bitmap.getPixel(bitmap.getWidth() * x / 1024, bitmap.getHeight() * 557 / 768) == BAR_ON;
	}

	/** Reports progress to the client as the downloader service does. */
	private void progress(long bytes, float speed, long msRemaining)
	{
		DownloadProgressInfo info = new DownloadProgressInfo();
		info.mOverallTotal = SIZE;
		info.mOverallProgress = bytes;
		info.mCurrentSpeed = speed;
		info.mTimeRemaining = msRemaining;
		// Calls the client directly, as the service would, even when no download runs.
		client().onDownloadProgress(info);
	}

	/** OK, the downloader's refusal, OK, then OK again: the download runs once more. */
	private void runDownload()
	{
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		popup().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs just the next main looper task instead of draining the looper as press does, so
		// later posted work stays pending.
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	private int logs(String tag, String text)
	{
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			n += item.msg.contains(text) ? 1 : 0;
		return n;
	}

	@Test
	public void withoutAnObbOfExactlyTheSizeTheSideloaderAsksToDownload() throws Exception
	{
		// One byte short, because the size must match exactly.
		launch(SIZE - 1);

		assertNotNull(sideloader());
		assertEquals("Game Data Download", shadowOf(popup()).getTitle());
		assertEquals(START, message());
		// The native game is not running, so it hears of no lifecycle change.
		controller.pause().stop().restart().resume();
		// No native calls at all, not even onCreate.
		assertTrue(ShadowNativeHelpers.calls.isEmpty());
	}

	@Test
	public void anObbOfExactlyTheSizeLaunchesTheGameAtOnce() throws Exception
	{
		launch(SIZE);

		// No sideloader and no popup, so the OBB check passed.
		assertNull(sideloader());
		assertNull(popup());
		assertEquals(Arrays.asList("onCreate", "startLoop"), ShadowNativeHelpers.calls);
		// The OBB replaces the APK as the path handed to native.
		assertEquals(obb().getAbsolutePath(), ShadowNativeHelpers.apkPath);
	}

	@Test
	public void okDownloadsThroughTheDownloaderWhoseRefusalShowsTheNetworkError() throws Exception
	{
		launch(-1);
		press(AlertDialog.BUTTON_POSITIVE);

		// OK starts the Google downloader service.
		assertEquals(GoogleDownloaderService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// The service's refusal is logged once, and the client ends in the interrupted-with-error
		// status, shown as the network error.
		assertEquals(1, logs("DownloaderService", "licence server refused"));
		assertEquals(SideloaderClient.GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR, client().getDownloadStatus());
		assertEquals("No network connection is available. Please connect to the Internet and try again.", message());
		press(AlertDialog.BUTTON_POSITIVE);
		// OK on the error returns to the start popup.
		assertEquals(START, message());
	}

	@Test
	public void tooLittleFreeSpaceShowsTheDataError() throws Exception
	{
		// 200 free blocks are 819,200 bytes, which rounds down to 0 MB, below the 2 MB needed.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 200, 200);
		launch(-1);
		assertTrue(message().contains("You have 0 MB"));
		press(AlertDialog.BUTTON_POSITIVE);

		assertEquals("There is not enough free space to download the game data. Please free some space and try again.", message());
		// No service starts when space is short.
		assertNull(shadowOf(activity).getNextStartedService());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().startsWith("The game needs to download 2 MB"));
	}

	@Test
	public void quitFinishesTheActivity() throws Exception
	{
		launch(-1);
		press(AlertDialog.BUTTON_NEGATIVE);

		assertTrue(activity.isFinishing());
		assertNull(sideloader());
		assertTrue(ShadowNativeHelpers.calls.isEmpty());
	}

	@Test
	public void theButtonPausesAndResumesTheRunningDownloadAndTheTextShowsItsProgress() throws Exception
	{
		launch(-1);
		runDownload();
		// 524,288 of 1,048,577 bytes shows as 0.52 of 1.05 MB, in millions of bytes. 3,725,000 ms
		// is 3725 s, which is 1 h 2 min 5 s.
		progress(524288, 120, 3725000);
		String text = screen();
		assertTrue(text, text.contains("Downloading: 0.52 MB of 1.05 MB (120 KB/s)"));
		assertTrue(text, text.contains("Time remaining: 01:02:05"));
		assertTrue(text, text.endsWith("Pause "));

		// Each tap toggles the running download between paused and resumed.
		tap();
		text = screen();
		assertTrue(text, text.startsWith("Download paused") && text.endsWith("Resume "));
		tap();
		assertTrue(screen().endsWith("Pause "));
		AppRun.idle();
		// The downloader heard the pause, then a further attempt (the third after the first and the retry).
		assertEquals(1, logs("ERSEngine::SideloaderClient", "Paused By Request"));
		assertEquals(3, logs("DownloaderService", "licence server refused"));
	}

	@Test
	public void aCompletedDownloadRemovesTheSideloaderAndLaunchesTheGame() throws Exception
	{
		launch(-1);
		runDownload();
		client().onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);

		assertNull(sideloader());
		assertEquals(Arrays.asList("onCreate", "startLoop"), ShadowNativeHelpers.calls);
		assertEquals(obb().getAbsolutePath(), ShadowNativeHelpers.apkPath);
	}

	@Test
	public void theButtonDoesNothingWhileNoDownloadRuns() throws Exception
	{
		launch(-1);
		tap();
		// Before any OK no download exists, so the button keeps its label.
		assertTrue(screen().endsWith("Pause "));
		press(AlertDialog.BUTTON_POSITIVE);
		// After OK the downloader has already refused, so again no download runs and the tap
		// changes nothing.
		tap();
		assertTrue(screen().endsWith("Pause "));
		assertEquals(0, logs("ERSEngine::SideloaderClient", "pause download"));
	}

	@Test
	public void timeLeftKeepsItsHoursAndTheBarStaysWithinItsImage() throws Exception
	{
		launch(-1);
		// 59,999 ms is truncated to 59 s. Half the size lights the bar up to x 515, midway between
		// its ends at 60 and 971.
		progress(SIZE / 2, 0, 59999);
		assertTrue(screen().contains("Time remaining: 00:00:59"));
		assertTrue(lit(515));
		assertFalse(lit(516));

		// 360,000,000 ms is 100 h, shown in full rather than wrapped. Twice the size still stops
		// the bar at its right end, 971.
		progress(2L * SIZE, 0, 360000000L);
		assertTrue(screen().contains("Time remaining: 100:00:00"));
		// Confirms the drawing is at the reference size, so pixel positions need no scaling.
		assertEquals(1024 + "x" + 768, bitmap.getWidth() + "x" + bitmap.getHeight());
		assertTrue(lit(971));
		assertFalse(lit(972));

		// Negative progress keeps the bar at its left end, lit only up to x 60.
		progress(-SIZE, 0, 0);
		screen();
		assertTrue(lit(60));
		assertFalse(lit(61));
	}

	@Test
	public void cancellingAPopupActsAsItsNegativeButtonOrElseItsPositiveOne() throws Exception
	{
		launch(-1);
		press(AlertDialog.BUTTON_POSITIVE);
		// Cancelling the network error popup acts as its OK and returns to the start popup.
		popup().cancel();
		AppRun.idle();
		assertEquals(START, message());

		// Cancelling the start popup acts as its negative button and finishes the activity.
		popup().cancel();
		AppRun.idle();
		assertTrue(activity.isFinishing());
	}
}
