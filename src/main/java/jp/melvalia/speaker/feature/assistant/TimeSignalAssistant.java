/*
 * Speaks the current time at each multiple of a set number of minutes. scheduleNextSignal arms one
 * exact alarm at the next boundary. onReceive speaks the time through the playback service and
 * arms the next alarm, so the chain runs until the time-signal preference (default on) is turned
 * off or cancelSignal removes the alarm. Scheduling and cancelling build the same PendingIntent,
 * which is how the cancel matches the armed alarm.
 */
package jp.melvalia.speaker.feature.assistant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.onkyo.pioneer.notificationapp.R;

import java.util.Calendar;

import jp.melvalia.speaker.data.AppInfo;
import jp.melvalia.speaker.service.NotificationPlaybackService;
import jp.melvalia.speaker.util.AlarmUtil;

public class TimeSignalAssistant extends BroadcastReceiver implements SpeechSource {

    public static void scheduleNextSignal(final Context context) {
        final SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPreferences.getBoolean(context.getString(R.string.pref_key_time_signal), true)) {
            return;
        }
        final AlarmManager alarmManager = AlarmUtil.getAlarmManager(context);
        if (alarmManager == null) {
            return;
        }
        final int timeSignalInterval
                = sharedPreferences.getInt(context.getString(R.string.pref_key_time_signal_interval), 15);
        final Calendar calendar = Calendar.getInstance();
        // Gives the minutes to the next boundary. With interval 15 at 10:07 this is 15 - 7 = 8,
        // giving 10:15. At 10:15 it is 15 - 0 = 15, giving 10:30, so the current boundary is never
        // reused. Boundaries count from the top of the hour: with 25 at 10:55 the next signal is
        // 11:15.
        final int nextInterval
                = timeSignalInterval - calendar.get(Calendar.MINUTE) % timeSignalInterval;
        calendar.add(Calendar.MINUTE, nextInterval);
        // Zeroing seconds and milliseconds makes the alarm fire at the start of the boundary
        // minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        final long triggerTime = calendar.getTimeInMillis();
        AlarmUtil.setExactAlarm(alarmManager, triggerTime, createSignalIntent(context));
    }

    public static void cancelSignal(final Context context) {
        final AlarmManager alarmManager = AlarmUtil.getAlarmManager(context);
        if (alarmManager == null) {
            return;
        }
        alarmManager.cancel(createSignalIntent(context));
    }

    private static PendingIntent createSignalIntent(final Context context) {
        final Intent signalIntent = new Intent(context, TimeSignalAssistant.class);
        return PendingIntent.getBroadcast(
                context, 0, signalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static String buildTimeMessage(final Context context) {
        final Calendar calendar = Calendar.getInstance();
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        // A time on the hour, such as 9:00, uses the "just" wording with the hour only. Hours run
        // from 0 to 23.
        if (minute == 0) {
            return context.getString(R.string.time_signal_assistant_time_just, hour);
        } else {
            return context.getString(R.string.time_signal_assistant_time, hour, minute);
        }
    }

    @Override
    public final String buildSpeechText(final Context context, final int triggerFlags) {
        // The trigger flags play no part here; the text is the current time.
        return buildTimeMessage(context);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);
        // Returning here also skips rescheduling, which ends the alarm chain.
        if (!sharedPreferences.getBoolean(context.getString(R.string.pref_key_time_signal), true)) {
            return;
        }
        final String message = buildTimeMessage(context);
        context.startService(NotificationPlaybackService.createAddIntent(context, new AppInfo(context, message)));
        scheduleNextSignal(context);
    }
}
