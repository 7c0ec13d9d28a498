package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Singleton that keeps every scheduled notification as one Hashtable in a Vector persisted through
 * bfgSettings under "local_notification_set", so entries outlive the process until they fire or
 * are cancelled.
 */
public class bfgLocalNotificationManager {
    static final String ALARM_INTENT_ATTRIBUTE_NOTIFICATION = "ALARM_INTENT_ATTRIBUTE_NOTIFICATION";

    static final String NOTIFICATION_ATTRIBUTE_AUTOCANCEL = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";
    static final String NOTIFICATION_ATTRIBUTE_CONTENT = "NOTIFICATION_ATTRIBUTE_CONTENT";
    static final String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";
    static final String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";
    static final String NOTIFICATION_ATTRIBUTE_ID = "NOTIFICATION_ATTRIBUTE_ID";
    static final String NOTIFICATION_ATTRIBUTE_INTENT_STRING = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";
    static final String NOTIFICATION_ATTRIBUTE_TITLE = "NOTIFICATION_ATTRIBUTE_TITLE";
    protected static final String TAG = "LocalNotifications";
    protected static bfgLocalNotificationManager _shared_instance = null;
    protected String _application_package_name;
    /**
     * Counts down from -1 and is persisted, so auto-assigned ids are -1, -2, -3 and so on, and are
     * not reused across restarts.
     */
    protected long _local_notification_sequence_id = -1;
    protected Vector<Hashtable<String, Object>> _local_notification_set = null;

    protected bfgLocalNotificationManager(Context working_context) {
        //
        // Derive the working context.
        //
        bfgManager.setWorkingContext(working_context);
        // Without a context every field keeps its default: null package name, sequence -1 and a
        // null set.
        if (bfgManager.getWorkingContext() == null) {
            Log.e(TAG, "Internal error: bfgLocalNotificationManager constructor needs a non-null working context.");
        } else {
            _application_package_name = bfgManager.getWorkingContext().getPackageName();

            bfgSettings.initialize();
            _local_notification_sequence_id = bfgSettings.getLong("local_notification_sequence_id", -1);
            _local_notification_set = bfgSettings.getDictionaryArray("local_notification_set", null);

            //
            // bfgSettings returns null if no corresponding key/value pair exists.
            //
            if (_local_notification_set == null) {
                _local_notification_set = new Vector<Hashtable<String, Object>>();
                // Registers the empty set under the key it was read from; later changes add to or
                // remove from this same object and then call bfgSettings.write without calling set
                // again.
                bfgSettings.set("local_notification_set", _local_notification_set);
            }
        }
    }

    /**
     * Persists state and drops the instance; the next initializeWithContext reloads everything
     * from bfgSettings.
     */
    public static void destroy() {
        if (null != _shared_instance) {
            _shared_instance.onDestroy();
            _shared_instance = null;
        }
    }

    /**
     * Returns true also when an instance already exists, in which case the new context is ignored;
     * false only for a null context.
     */
    public static boolean initializeWithContext(Context working_context) {
        boolean result = true;

        if (null != _shared_instance) {
            Log.d(TAG, "Skipping bfgLocalNotificationManager initialization: Already initialized.");
        } else if (null == working_context) {
            Log.d(TAG, "Skipping bfgLocalNotificationManager initialization: Non-null context argument required.");
            result = false;
        } else {
            _shared_instance = new bfgLocalNotificationManager(working_context);
        }

        //
        // If the caller was successful, the shared instance should be available.
        //
        return result;
    }

    public static bfgLocalNotificationManager sharedInstance() {
        return _shared_instance;
    }

    /**
     * Clears every trace of the id in turn: the pending alarm, the persisted entry and any
     * notification already on screen. Each step is a no-op when there is nothing to remove.
     */
    public void cancelNotification(long native_id) {
        // The rebuilt PendingIntent matches the scheduled one because both carry the same data
        // URI, which is what the alarm service compares.
        PendingIntent existing_alarm_PendingIntent = getPendingIntentFromId(native_id);
        AlarmManager alarm_manager = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
        alarm_manager.cancel(existing_alarm_PendingIntent);

        //
        // Remove the notification from our list, if we own it.
        // We don't own notifications that were submitted immediately, not scheduled for future processing, so we only check if we own notifications scheduled for future processing.
        //
        Hashtable<String, Object> existing_notification_ht = findNotification(native_id);
        if (null != existing_notification_ht) {
            _local_notification_set.remove(existing_notification_ht);
            bfgSettings.write();
        }

        //
        // Cancel any posted notification that may be live.
        //
        NotificationManager notification_manager = (NotificationManager) bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is narrowed to int, so ids beyond int range match the low 32 bits, for example
        // 4294967297 becomes 1.
        notification_manager.cancel((int) native_id);
    }

    protected Hashtable<String, Object> findNotification(long native_id) {
        if (null != _local_notification_set) {
            for (Hashtable<String, Object> search_attributes : _local_notification_set) {
                if (null != search_attributes) {
                    // Read through Number so the comparison works whatever numeric type the
                    // persisted id comes back as.
                    long candidate_id = ((java.lang.Number) search_attributes.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
                    // Returns the first match only; scheduleNotification cancels before adding,
                    // which keeps one entry per id.
                    if (native_id == candidate_id) {
                        return search_attributes;
                    }
                }
            }
        } else
            Log.d(TAG, "findNotification skipping notification search: _local_notification_set is null");

        //
        // No match.
        //
        return null;
    }

    protected PendingIntent getPendingIntentFromId(long native_id) {
        // construct a unique PendingIntent for this id
        String id_string = Long.toString(native_id);

        Uri.Builder uri_builder = new Uri.Builder();
        uri_builder.scheme("https");
        uri_builder.authority(_application_package_name);
        uri_builder.appendPath(id_string);

        Intent intent = new Intent(bfgManager.getWorkingContext(), NotificationAlarmBroadcastReceiver.class);
        intent.setData(uri_builder.build());

        return PendingIntent.getBroadcast(bfgManager.getWorkingContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void onDestroy() {
        //
        // Write persisted state.
        //
        bfgSettings.write();
    }

    // this function is called upon receiving an alarm broadcast for a scheduled notification
    protected void processAlarmIntent(Intent intent) {
        // Alarms are matched back to their entries through the URI built in
        // getPendingIntentFromId.
        Uri intent_data_uri = intent.getData();
        String intent_data_authority = intent_data_uri.getAuthority();
        // The authority check is case-insensitive and skips alarms whose URI names another
        // package.
        if (!_application_package_name.equalsIgnoreCase(intent_data_authority)) {
            Log.d(TAG, "Skipping processing of alarm intent: The alarm was not set by this application.");
        } else {
            //
            // Pull the notification id from the intent uri.
            //
            String native_id_str = intent_data_uri.getPath().substring(1);

            //
            // Find the notification.
            //
            Hashtable<String, Object> notification_to_process = findNotification(Long.parseLong(native_id_str));
            // Reached when the entry was cancelled or already processed before the alarm fired.
            if (null == notification_to_process) {
                Log.d(TAG, "processAlarmIntent failed to find matching notification.");
            } else {
                //
                // Pull the notification attributes from the hashtable representation.
                //
                String title = (String) notification_to_process.get(NOTIFICATION_ATTRIBUTE_TITLE);
                String content = (String) notification_to_process.get(NOTIFICATION_ATTRIBUTE_CONTENT);
                int icon_resource_id = ((Integer) notification_to_process.get(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID)).intValue();
                String intent_string = (String) notification_to_process.get(NOTIFICATION_ATTRIBUTE_INTENT_STRING);
                boolean auto_cancel = ((Boolean) notification_to_process.get(NOTIFICATION_ATTRIBUTE_AUTOCANCEL)).booleanValue();

                //
                // Recover a developer-provided intent from the String representation, if present.
                //
                Intent developer_intent = null;
                // An empty string is what scheduleNotification stores when no intent was supplied.
                if (!intent_string.equalsIgnoreCase("")) {
                    try {
                        // On a parse failure developer_intent stays null, and the notification is
                        // posted without a content intent.
                        developer_intent = Intent.parseUri(intent_string, 0);
                    } catch (URISyntaxException uri_exception) {
                        Log.d(TAG, "Error parsing string representation of developer-provided notification intent");
                    }
                }

                //
                // Run the notification through the usual immediate-submit mechanism.
                //
                // Narrowed to int as cancelNotification does, so an id beyond int range is posted
                // under its low 32 bits.
                int native_id = (int) Long.parseLong(native_id_str);
                submitNotificationInternal(title, content, icon_resource_id, native_id, developer_intent, auto_cancel);

                //
                // Remove the notification from our set of scheduled notifications.
                //
                _local_notification_set.remove(notification_to_process);
                // Removing the entry after posting makes each scheduled notification fire once.
                bfgSettings.write();
            }
        }
    }

    //
    // Public API.
    //
    // Schedules a notification for future processing.  If a notification with the native_id argument provided already has been scheduled for future processing, it is removed in favor of the notification specified with this call.
    //
    public long scheduleNotification(String title, String content, int icon_resource_id, long native_id, Intent intent, long epoch_time_in_milliseconds, boolean auto_cancel) {
        //
        // Cancel the existing notification, if present.
        //
        cancelNotification(native_id);

        //
        // A Notification intent could be null, and if it is non-null, developers may not expect it to change.  Store the non-null intent as a String.
        //
        String intent_string = "";
        if (null != intent) {
            intent_string = intent.toUri(0);
        }

        // processAlarmIntent casts these values back as String, Integer and Boolean, so the stored
        // types must stay as they are.
        Hashtable<String, Object> notification_properties_hashtable = new Hashtable<String, Object>();
        notification_properties_hashtable.put(NOTIFICATION_ATTRIBUTE_ID, Long.valueOf(native_id));
        notification_properties_hashtable.put(NOTIFICATION_ATTRIBUTE_TITLE, title);
        notification_properties_hashtable.put(NOTIFICATION_ATTRIBUTE_CONTENT, content);
        notification_properties_hashtable.put(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID, Integer.valueOf(icon_resource_id));
        notification_properties_hashtable.put(NOTIFICATION_ATTRIBUTE_INTENT_STRING, intent_string);
        notification_properties_hashtable.put(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS, Long.valueOf(epoch_time_in_milliseconds));
        notification_properties_hashtable.put(NOTIFICATION_ATTRIBUTE_AUTOCANCEL, Boolean.valueOf(auto_cancel));

        //
        // Add the hashtable to the persisted list.
        //
        _local_notification_set.add(notification_properties_hashtable);
        // Persisted before the alarm is set, so the entry exists when processAlarmIntent looks it
        // up.
        bfgSettings.write();

        //
        // Now, actually do the scheduling.
        //
        setNotificationAlarm(notification_properties_hashtable);

        return native_id;
    }

    //
    // Public API.
    //
    // Schedules a notification for future processing.  Assigns an internal id to the notification that the caller can use via cancelNotification() to remove the notification from further processing.
    //
    public long scheduleNotification(String title, String content, int icon_resource_id, Intent intent, long epoch_time_in_milliseconds, boolean auto_cancel) {
        //
        // Get an unused native id.
        //
        long native_id = _local_notification_sequence_id;
        // The id takes the current value and the stored counter moves one lower, for example -1 is
        // returned and -2 is stored. The write at the persist step in the other overload saves
        // both.
        bfgSettings.set("local_notification_sequence_id", --_local_notification_sequence_id);

        return scheduleNotification(title, content, icon_resource_id, native_id, intent, epoch_time_in_milliseconds, auto_cancel);
    }

    /**
     * Re-arms every persisted entry. An id that already has an alarm gets it replaced rather than
     * duplicated, because the PendingIntent matches.
     */
    protected void setAllNotificationAlarms() {
        if (null != _local_notification_set) {
            for (Hashtable<String, Object> notification_ht : _local_notification_set) {
                if (null != notification_ht)
                    setNotificationAlarm(notification_ht);
            }
        }
    }

    protected void setNotificationAlarm(Hashtable<String, Object> notification_to_schedule) {
        AlarmManager alarmManager;

        if (null == notification_to_schedule) {
            Log.d(TAG, "setNotificationAlarm was called with a null argument");
        } else {
            //
            // Build the alarm's PendingIntent from the notification id.
            //
            long native_id = ((java.lang.Number) notification_to_schedule.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
            long epoch_time_in_milliseconds = ((java.lang.Number) notification_to_schedule.get(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS)).longValue();
            PendingIntent pending_intent = getPendingIntentFromId(native_id);

            //
            // Now, actually do the scheduling.
            //
            alarmManager = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake the device. A time already in the past
            // fires promptly.
            alarmManager.set(AlarmManager.RTC, epoch_time_in_milliseconds, pending_intent);
        }
    }

    /**
     * native_id doubles as the notification id, so posting the same id replaces the visible
     * notification and cancelNotification can remove it.
     */
    protected void submitNotificationInternal(String title, String content, int icon_resource_id, int native_id, Intent intent, boolean autocancel) {
        // This builds a notification
        NotificationCompat.Builder this_notification_builder = new NotificationCompat.Builder(bfgManager.getWorkingContext());
        this_notification_builder.setContentTitle(title);
        this_notification_builder.setContentText(content);
        this_notification_builder.setSmallIcon(icon_resource_id);

        // The notification id is the request code, so notifications whose intents differ only in
        // extras keep a PendingIntent each; FLAG_UPDATE_CURRENT updates only the same id's.
        if (null != intent) {
            // construct a PendingIntent containing the launch intent
            PendingIntent content_intent = PendingIntent.getActivity(bfgManager.getWorkingContext(), native_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            this_notification_builder.setContentIntent(content_intent);
        }

        // setup AutoCancel behavior
        this_notification_builder.setAutoCancel(autocancel);

        //
        // Submit the notification.
        //
        NotificationManager mNotificationManager = (NotificationManager) bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(native_id, this_notification_builder.getNotification());
    }
}
