/*
 * Tests bfgLocalNotificationManager by scheduling notifications, firing their alarms through
 * Robolectric's AlarmManager shadow and inspecting what the NotificationManager shadow shows.
 * Scheduled entries also persist in the local_notification_set list of the bfglib_settings
 * preferences, which stored counts per id. Firing an alarm and idling the main looper lets the
 * broadcast receiver post the notification before the assertions run. The tests cover generated
 * ids, delivery after the game stops, ids beyond int range, replacement by id and cancelling.
 */
package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelronix.engine.BaseActivity;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class bfgLocalNotificationManagerTest
{
	private final AppRun game = new AppRun();
	private final Context app = RuntimeEnvironment.getApplication();
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager shown;

	@Before
	public void launch() throws Exception
	{
		game.launch();
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		shown = shadowOf(app.getSystemService(NotificationManager.class));
	}

	@After
	public void end() throws Exception
	{
		game.stop();
	}

	private void fire(ShadowAlarmManager.ScheduledAlarm alarm)
	{
		// fireAlarm only sends the broadcast; idling the main looper runs the receiver's posting
		// before the caller asserts.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many entries of this id are stored with the settings, which a new process reads. */
	private int stored(long id)
	{
		int count = 0;
		// Each entry is a map; its id is compared through longValue so any numeric type read back
		// from the preferences matches.
		for (Object entry : (List<?>) bfgUtils.readFromPrefs(app, "bfglib_settings", null).get("local_notification_set"))
			if (((Number) ((Map<?, ?>) entry).get("NOTIFICATION_ATTRIBUTE_ID")).longValue() == id)
				count++;
		return count;
	}

	@Test
	public void scheduledNotificationIsPostedOnceWhenItsAlarmFires() throws Exception
	{
		long when = System.currentTimeMillis() + 60000;
		Intent open = new Intent(app, BaseActivity.class);
		// Calls without an id get generated ones below zero, each one less than the last: the
		// second here is id - 1.
		long id = bfgLocalNotificationManager.sharedInstance().scheduleNotification("Title", "Text", android.R.drawable.star_on, open, when, true);
		long next = bfgLocalNotificationManager.sharedInstance().scheduleNotification("Later", "More", android.R.drawable.star_off, null, when + 1000, false);
		assertTrue(id < 0);
		assertEquals(id - 1, next);
		assertEquals(2, alarms.getScheduledAlarms().size());
		// The earliest alarm is the first notification's; it is plain RTC, set for exactly the
		// requested time.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(when, alarm.getTriggerAtMs());
		assertEquals(1, stored(id));

		// The game process ends before the alarm; its broadcast reaches the receiver alone.
		game.stop();
		fire(alarm);
		assertEquals(1, shown.size());
		// Posted under the id cast to int; the true passed when scheduling sets FLAG_AUTO_CANCEL.
		Notification notification = shown.getNotification((int) id);
		assertEquals("Title", shadowOf(notification).getContentTitle());
		assertEquals("Text", shadowOf(notification).getContentText());
		assertEquals(android.R.drawable.star_on, notification.icon);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(BaseActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Firing removes only that notification's stored entry; the later one is still kept.
		assertEquals(0, stored(id));
		assertEquals(1, stored(next));

		// The player dismissed it; the same broadcast again posts nothing.
		app.getSystemService(NotificationManager.class).cancelAll();
		// Replays the same pending intent; with its entry already gone nothing is posted again.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shown.size());
	}

	@Test
	public void eachNotificationOpensWithItsOwnIntentWhateverItsId() throws Exception
	{
		bfgLocalNotificationManager manager = bfgLocalNotificationManager.sharedInstance();
		long when = System.currentTimeMillis() + 60000;
		// An id beyond int range is shown under its low 32 bits, as cancelNotification takes it.
		manager.scheduleNotification("Big", "Text", android.R.drawable.star_on, 4294967297L, new Intent(app, BaseActivity.class).putExtra("level", 1), when, true);
		manager.scheduleNotification("Two", "Text", android.R.drawable.star_on, 2, new Intent(app, BaseActivity.class).putExtra("level", 2), when, true);
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			fire(alarm);
		assertEquals("Big", shadowOf(shown.getNotification(1)).getContentTitle());
		assertEquals(0, stored(4294967297L));
		// Each notification keeps its own level extra, so the two pending intents are not merged.
		assertEquals(1, shadowOf(shown.getNotification(1).contentIntent).getSavedIntent().getIntExtra("level", 0));
		assertEquals(2, shadowOf(shown.getNotification(2).contentIntent).getSavedIntent().getIntExtra("level", 0));
	}

	@Test
	public void cancelRemovesAlarmEntryAndShownNotification() throws Exception
	{
		bfgLocalNotificationManager manager = bfgLocalNotificationManager.sharedInstance();
		long when = System.currentTimeMillis() + 60000;
		// The same id again replaces the scheduled notification.
		manager.scheduleNotification("Old", "Text", android.R.drawable.star_on, 7, null, when, false);
		manager.scheduleNotification("New", "Text", android.R.drawable.star_on, 7, null, when + 5000, false);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(when + 5000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		fire(alarms.peekNextScheduledAlarm());
		assertEquals("New", shadowOf(shown.getNotification(7)).getContentTitle());
		// Passing false leaves FLAG_AUTO_CANCEL clear.
		assertTrue((shown.getNotification(7).flags & Notification.FLAG_AUTO_CANCEL) == 0);

		manager.scheduleNotification("Again", "Text", android.R.drawable.star_on, 7, null, when, false);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		// Cancelling clears the alarm, the shown notification and the stored entry; a pending
		// intent held from before then posts nothing.
		manager.cancelNotification(7);
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, shown.size());
		assertEquals(0, stored(7));
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shown.size());
	}
}
