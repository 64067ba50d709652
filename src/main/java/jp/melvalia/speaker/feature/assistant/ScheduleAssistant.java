/*
 * Speaks calendar events read through the calendar provider, both as summaries on request and as
 * timed reminders. scheduleNext arms an exact alarm reminderWindow before the first event found.
 * onReceive runs when that alarm fires: it speaks a reminder, stores the reminded event's start
 * time in preferences and arms the alarm for a later event, so each firing continues the chain.
 * buildSpeechText serves SpeechSource with either today's whole schedule or the next event. Every
 * entry point first passes isScheduleEnabled.
 */
package jp.melvalia.speaker.feature.assistant;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;

import com.onkyo.pioneer.notificationapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.melvalia.speaker.data.AppInfo;
import jp.melvalia.speaker.data.ScheduleLoader;
import jp.melvalia.speaker.service.NotificationPlaybackService;
import jp.melvalia.speaker.util.AlarmUtil;
import jp.melvalia.speaker.util.AppLog;

public class ScheduleAssistant extends BroadcastReceiver implements SpeechSource {
    private static final String tag = AppLog.getTag(ScheduleAssistant.class);
    /**
     * Ten minutes. The alarm is set this long before an event, and a reminder is spoken only while
     * the event is closer than this.
     */
    private static final long reminderWindow = TimeUnit.MINUTES.toMillis(10);

    /**
     * Returns true only when the schedule preference (default false) is on and READ_CALENDAR is
     * granted. Without the permission the preference is switched off, so later calls return false
     * at once until it is turned back on.
     */
    private static boolean isScheduleEnabled(final Context context) {
        final SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean isEnabled = sharedPreferences.getBoolean(context.getString(R.string.pref_key_schedule), false);
        boolean isAvailable = false;
        if (isEnabled) {
            isAvailable = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED;
            if (!isAvailable) {
                sharedPreferences.edit().putBoolean(context.getString(R.string.pref_key_schedule), false).apply();
            }
        }
        return isAvailable;
    }

    private static void scheduleAlarm(final Context context, final long fromTime) {
        if (!isScheduleEnabled(context)) {
            return;
        }
        final AlarmManager alarmManager = AlarmUtil.getAlarmManager(context);
        if (alarmManager == null) {
            return;
        }
        final ScheduleLoader scheduleLoader = ScheduleLoader.getInstance();
        // Unregistering before registering keeps the shared observer registered once on the events
        // URI, however often alarms are rearmed.
        context.getContentResolver().unregisterContentObserver(scheduleLoader.changeObserver);
        context.getContentResolver().registerContentObserver(
                CalendarContract.Events.CONTENT_URI, true,
                scheduleLoader.changeObserver);
        final List<ScheduleLoader.EventRecord> records = ScheduleLoader.loadEventsAfter(context, fromTime);
        if (!records.isEmpty()) {
            // The same receiver intent and request code 0 yield the same PendingIntent each time,
            // and FLAG_UPDATE_CURRENT refreshes it. For an event at 09:30 the alarm time is 09:20.
            final Intent intent = new Intent(context, ScheduleAssistant.class);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmUtil.setExactAlarm(alarmManager,
                    records.get(0).begin - reminderWindow,
                    pendingIntent);
        }
    }

    public static void scheduleNext(final Context context) {
        // The search starts ten minutes ahead, so the alarm time is not already past. At 09:00, an
        // event at 09:05 is skipped, and one at 09:30 gives an alarm at 09:20.
        scheduleAlarm(context, System.currentTimeMillis() + reminderWindow);
    }

    private static String formatScheduleTime(final Context context, final ScheduleLoader.EventRecord record) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(record.begin);
        String format;
        // An event on the hour, such as 14:00, uses the "just" pattern, and 14:30 uses the plain
        // one. Locale.US fixes how the pattern letters render, while the time zone is the default.
        if (calendar.get(Calendar.MINUTE) == 0) {
            format = context.getString(R.string.schedule_assistant_time_just);
        } else {
            format = context.getString(R.string.schedule_assistant_time);
        }
        return new SimpleDateFormat(format, Locale.US).format(new Date(record.begin));
    }

    private static void appendScheduleTitles(final Context context, final StringBuilder builder,
                                             final List<ScheduleLoader.EventRecord> records) {
        // Puts the localized connector between titles. An empty list appends nothing.
        boolean isFirst = true;
        for (ScheduleLoader.EventRecord record : records) {
            if (!isFirst) {
                builder.append(context.getString(R.string.schedule_assistant_schedule_and));
            }
            builder.append(record.title);
            isFirst = false;
        }
    }

    @Override
    public final String buildSpeechText(final Context context, final int triggerFlags) {
        String message = null;
        // Null means there is nothing to speak. It is returned when the feature is disabled or no
        // next event is found.
        if (!isScheduleEnabled(context)) {
            return message;
        }
        // A trigger value of 1 asks for the whole day's schedule, and any other value asks for the
        // next event only.
        if (triggerFlags == 1) {
            // All-day events of today, then the timed events still ahead today
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            final long startOfDay = calendar.getTimeInMillis();
            final long endOfDay = ScheduleLoader.getNextDayStartMillis();
            final String[] allDayArgs = {Long.toString(startOfDay), Long.toString(endOfDay)};
            final List<ScheduleLoader.EventRecord> records = ScheduleLoader.queryEvents(context,
                    CalendarContract.Events.CONTENT_URI, ScheduleLoader.EVENT_PROJECTION,
                    "? <= dtstart AND dtstart < ? AND allDay = 1 AND deleted = 0", allDayArgs,
                    "allDay DESC, dtstart", null);
            // Timed events must start strictly after now, so events already under way are left
            // out. All-day events count from midnight.
            final long currentTime = System.currentTimeMillis();
            final long endOfDayForTimed = ScheduleLoader.getNextDayStartMillis();
            final String[] timedArgs = {Long.toString(currentTime), Long.toString(endOfDayForTimed)};
            records.addAll(ScheduleLoader.queryEvents(context,
                    CalendarContract.Events.CONTENT_URI, ScheduleLoader.EVENT_PROJECTION,
                    "? < dtstart AND dtstart < ? AND allDay = 0 AND deleted = 0", timedArgs,
                    "allDay DESC, dtstart", null));
            if (records.isEmpty()) {
                message = context.getString(R.string.schedule_assistant_none);
            } else {
                final StringBuilder builder = new StringBuilder();
                // The count covers both kinds together: two all-day and three timed events give
                // five.
                builder.append(context.getString(R.string.schedule_assistant_today_schedule, records.size()));
                for (ScheduleLoader.EventRecord record : records) {
                    if (record.allDay) {
                        builder.append(context.getString(R.string.schedule_assistant_schedule_all_day, record.title));
                    } else {
                        builder.append(context.getString(R.string.schedule_assistant_schedule, formatScheduleTime(context, record), record.title));
                    }
                }
                message = builder.toString();
            }
        } else {
            // The next timed events of today that start at the same time
            final long currentTime = System.currentTimeMillis();
            final long endOfDay = ScheduleLoader.getNextDayStartMillis();
            final String[] args = {Long.toString(currentTime), Long.toString(endOfDay)};
            // Only the earliest timed event before the next midnight is fetched here. Its start
            // time selects the records to speak.
            final ScheduleLoader.EventRecord nextRecord = ScheduleLoader.queryFirstEvent(context,
                    CalendarContract.Events.CONTENT_URI, ScheduleLoader.EVENT_PROJECTION,
                    "? < dtstart AND dtstart < ? AND allDay = 0 AND deleted = 0", args,
                    "dtstart");
            final List<ScheduleLoader.EventRecord> records;
            if (nextRecord != null) {
                records = ScheduleLoader.loadEventsOnDay(context, nextRecord.begin);
            } else {
                records = Collections.emptyList();
            }
            // The spoken time comes from the first record, followed by all titles and the closing
            // phrase.
            if (!records.isEmpty()) {
                final StringBuilder builder = new StringBuilder();
                builder.append(context.getString(R.string.schedule_assistant_next_schedule_head,
                        formatScheduleTime(context, records.get(0))));
                appendScheduleTitles(context, builder, records);
                message = builder.append(context.getString(R.string.schedule_assistant_next_schedule_tail)).toString();
            } else {
                message = null;
            }
        }
        return message;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!isScheduleEnabled(context)) {
            return;
        }
        final String message;
        // With no upcoming events nothing is rescheduled here. An event starting within a minute
        // is too near to be reminded of, and one already reminded of is not spoken again, so the
        // search begins a minute from now and after the last event reminded of.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String remindedKey = context.getString(R.string.pref_key_schedule_reminded);
        // At 10:00, with 10:30 stored as the last reminded start, the search begins just after
        // 10:30, not at 10:01.
        final long fromTime = Math.max(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1),
                preferences.getLong(remindedKey, 0) + 1);
        final List<ScheduleLoader.EventRecord> records = ScheduleLoader.loadEventsAfter(context, fromTime);
        if (records.isEmpty()) {
            message = null;
        } else {
            final long triggerTime = records.get(0).begin;
            final long currentTime = System.currentTimeMillis();
            final long timeUntil = triggerTime - currentTime;
            final long minuteUntil = TimeUnit.MINUTES.toMillis(1);
            // Spoken only when the event is more than one and less than ten minutes away. An event
            // at 10:28 checked at 10:20 qualifies.
            if (minuteUntil < timeUntil && timeUntil < reminderWindow) {
                // Rounds up to whole minutes. 7 min 30 s gives 7 + 1 = 8, and exactly 8 min gives
                // 8 because 1 ms is taken off first.
                final long minuteTimeUntil = TimeUnit.MILLISECONDS.toMinutes(timeUntil - 1) + 1;
                final StringBuilder titles = new StringBuilder();
                appendScheduleTitles(context, titles, records);
                message = context.getString(R.string.schedule_assistant_reminder, titles.toString(), minuteTimeUntil);
                // The stored start time makes the next firing search after this event, so it is
                // not reminded of twice.
                preferences.edit().putLong(remindedKey, triggerTime).apply();
                // The next search begins just after this event, at 10:28 plus 1 ms, which moves
                // the alarm to a later event.
                scheduleAlarm(context, Math.max(currentTime, triggerTime + 1));
            } else {
                // The alarm fired outside the window, so the next alarm is recomputed from the same
                // point.
                scheduleAlarm(context, fromTime);
                message = null;
            }
        }
        // The reminder reaches the playback service as an AppInfo entry.
        if (message != null) {
            context.startService(NotificationPlaybackService.createAddIntent(context, new AppInfo(context, message)));
        }
    }
}
