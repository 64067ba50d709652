/*
 * Lets the user pick how often the time signal sounds. The label that is tapped is mapped, by its
 * position, to a number from a parallel integer array. That number is saved to the default shared
 * preferences, the next signal is rescheduled, and a Priority event carrying the same number is
 * posted.
 */
package jp.melvalia.speaker.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;

import jp.melvalia.speaker.event.Priority;
import jp.melvalia.speaker.feature.assistant.TimeSignalAssistant;

/**
 * 時報を設定するためのダイアログ
 */
public final class TimeSignalDialog extends DialogFragment {

    public static TimeSignalDialog newInstance() {
        return new TimeSignalDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setItems(R.array.time_signal_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Context context = getContext();
                        // R.array.time_signal_option_values must have the same order and length as
                        // R.array.time_signal_options. For example, tapping the third label (which
                        // == 2) stores options[2].
                        int[] options = context.getResources().getIntArray(R.array.time_signal_option_values);
                        int value = options[which];

                        // 時報の間隔を保存
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        // apply updates the in-memory preferences at once, so the scheduling call
                        // below already reads the new interval even though writing to disk is
                        // deferred.
                        prefs.edit()
                                .putInt(getString(R.string.pref_key_time_signal_interval), value)
                                .apply();

                        // Rescheduled right after saving, so the next signal follows the new
                        // interval.
                        TimeSignalAssistant.scheduleNextSignal(context);

                        // 設定が変更されたことを通知
                        Priority priority = new Priority(value);
                        // Subscribers receive the same number that was stored in the preferences.
                        EventBus.getDefault().post(priority);
                    }
                })
                .create();
    }
}
