/*
 * Plays a start-up greeting once a Bluetooth A2DP device connects. scheduleStart polls for the
 * connection and, if notification history exists, plays the launch sound and starts this service.
 * The service then asks the playback service to add a greeting, optionally a spoken current time,
 * and optionally a replay of active notifications, following the user's preferences.
 */
package jp.melvalia.speaker.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.data.AppInfo;
import jp.melvalia.speaker.data.db.dao.NotificationHistoryDao;
import jp.melvalia.speaker.greeting.Greeting;
import jp.melvalia.speaker.greeting.GreetingSelector;
import jp.melvalia.speaker.feature.assistant.TimeSignalAssistant;
import jp.melvalia.speaker.feature.versioning.VersionUpdater;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.AudioDevices;

public class GreetingService extends IntentService {
    private static String TAG = AppLog.getTag(GreetingService.class);

    /**
     * Static and bound to the looper of the thread that first loads the class; every scheduleStart
     * call shares it.
     */
    private static final android.os.Handler handler = new android.os.Handler();

    public GreetingService() {
        super(TAG);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, GreetingService.class);
    }

    /**
     * Schedule to start the service
     */
    public static void scheduleStart(final Context context) {
        // Cancels any earlier polling chain, so repeated calls restart the wait instead of running
        // several checks side by side.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            // Polls every 100 ms and gives up after 100 failed checks, about 10 seconds: the 100th
            // failure takes remaining from 1 to 0 and posts nothing more.
            int remaining = 100;

            @Override
            public void run() {
                if (!AudioDevices.isBluetoothA2dpConnected(context)) {
                    if (--remaining > 0) {
                        handler.postDelayed(this, 100);
                    }
                } else {
                    NotificationHistoryDao dao = new NotificationHistoryDao();
                    // Once A2DP is up the runnable is not reposted, so without history polling
                    // ends with nothing played.
                    if (dao.hasHistory()) {
                        SoundEffectService.requestLaunchSound(context);
                        Intent intent = GreetingService.createIntent(context);
                        context.startService(intent);
                    }
                }
            }
        }, 100);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();

        // add a greeting message
        Greeting greeting = GreetingSelector.select();
        Intent add = NotificationPlaybackService.createAddIntent(context,
                new AppInfo(context, greeting.getGreeting(context)));
        startService(add);

        // add a current time message
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The time is spoken only when both the time-signal preference and its start-up variant
        // are on; each defaults to true when unset.
        boolean hasTimeSignal = pref.getBoolean(getString(R.string.pref_key_time_signal), true)
                && pref.getBoolean(getString(R.string.pref_key_time_signal_startup), true);
        if (hasTimeSignal) {
            TimeSignalAssistant timeSignal = new TimeSignalAssistant();
            String speechText = timeSignal.buildSpeechText(this, 1);
            add = NotificationPlaybackService.createAddIntent(this, new AppInfo(this, speechText));
            startService(add);
        }

        // Add notification history or active notifications
        boolean disableNotificationPlayback = pref.getBoolean(
                getString(R.string.pref_key_disable_notification_playback), false);
        // Active notifications are replayed only when playback is not disabled and history
        // playback is on, which is the default; the upgrade check runs first.
        if (!disableNotificationPlayback &&
                pref.getBoolean(getString(R.string.pref_key_notification_history_playback), true)) {
            // Check if our version is updated
            VersionUpdater versionUpdater = VersionUpdater.create(getApplicationContext());
            versionUpdater.checkForUpgrade();

            // playback active notifications
            Intent playActiveIntent = NotificationListener.createPlayActiveIntent(getApplicationContext());
            startService(playActiveIntent);
        }
    }
}
