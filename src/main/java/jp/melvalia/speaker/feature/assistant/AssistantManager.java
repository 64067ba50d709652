/*
 * Decides which spoken assistants are active and whether speech can reach a headphone.
 * createAssistants reads the default preferences on each call and returns a new list.
 */
package jp.melvalia.speaker.feature.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.onkyo.pioneer.notificationapp.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.util.AudioDevices;

public final class AssistantManager {
    public static final Set<String> activeAssistantNames = new HashSet<>();

    public static List<SpeechSource> createAssistants(final Context context) {
        final SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);
        final List<SpeechSource> assistants = new ArrayList<>();
        // The time signal counts as on unless the user turned it off, because the default is true.
        // With it off, the returned list is empty.
        if (sharedPreferences.getBoolean(context.getString(R.string.pref_key_time_signal), true)) {
            assistants.add(new TimeSignalAssistant());
        }
        return assistants;
    }

    public static boolean isHeadphoneValid(final Context context) {
        // Both a connected supported speaker and an active A2DP audio link are required.
        final boolean valid = AplayDeviceHelper.isSupportedAvailable() && AudioDevices.isBluetoothA2dpConnected(context);
        return valid;
    }
}
