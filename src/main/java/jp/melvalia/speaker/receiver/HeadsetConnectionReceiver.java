/*
 * Tracks wired-headset plug changes and the audio-becoming-noisy broadcast. A plug-in clears the
 * hands-free preference and posts a connected BluetoothConnectionEvent. An unplug posts a
 * disconnected event and clears the shared AudioDevices.becameNoisy flag. A noisy broadcast sets
 * that flag so other code can read it.
 */
package jp.melvalia.speaker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.event.BluetoothConnectionEvent;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.AudioDevices;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives headset plug and audio-becoming-noisy broadcasts
 */
public class HeadsetConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = AppLog.getTag(HeadsetConnectionReceiver.class);

    public HeadsetConnectionReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case Intent.ACTION_HEADSET_PLUG:
                    // The "state" extra of this broadcast is 0 for unplugged and greater than 0
                    // for plugged; a missing extra yields -1, which matches neither branch, so
                    // nothing is posted or changed.
                    int state = intent.getIntExtra("state", -1);
                    if (state > 0) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putBoolean(context.getString(R.string.pref_key_hands_free_mode), false)
                                .apply();// reset flag
                        EventBus.getDefault().post(new BluetoothConnectionEvent(true, null));
                    } else if (state == 0) {
                        EventBus.getDefault().post(new BluetoothConnectionEvent(false, null));
                        // Cleared only here, so a flag set by a noisy broadcast stays true until
                        // the next unplug broadcast arrives.
                        AudioDevices.becameNoisy = false;
                    }
                    break;
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    // No event is posted for this broadcast; only the shared flag changes.
                    AudioDevices.becameNoisy = true;
                    break;
                default:
                    break;
            }
        }
    }
}
