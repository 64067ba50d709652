/*
 * Backs three switches with the default SharedPreferences. Notification playback is stored
 * inverted as a "disable" flag, and turning it off also sends a stop intent to
 * NotificationPlaybackService. The time signal switch schedules or cancels through
 * TimeSignalAssistant. The schedule switch needs READ_CALENDAR and may first ask for it under
 * request code 1. A button opens TimeSignalDialog, and the interval label is refreshed when the
 * view is created and whenever a Priority event arrives from EventBus, which the fragment is
 * registered for between onCreate and onDestroy.
 */
package jp.melvalia.speaker.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.event.Priority;
import jp.melvalia.speaker.feature.assistant.ScheduleAssistant;
import jp.melvalia.speaker.feature.assistant.TimeSignalAssistant;
import jp.melvalia.speaker.service.NotificationPlaybackService;
import jp.melvalia.speaker.ui.dialog.TimeSignalDialog;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public final class AssistServiceSettingsFragment extends android.support.v4.app.Fragment {
    /**
     * Assigned in onViewCreated; updateTimeSignalText writes to it, so events must not arrive
     * before the view exists.
     */
    private TextView timeSignalText;

    public static android.support.v4.app.Fragment newInstance() {
        return new AssistServiceSettingsFragment();
    }

    /**
     * Does nothing while detached (no context). An unset interval reads as 15; for example, a
     * stored 30 is formatted into the label as 30.
     */
    private void updateTimeSignalText() {
        Context context = this.getContext();
        if(context != null) {
            int interval = PreferenceManager.getDefaultSharedPreferences(context).getInt(this.getString(R.string.pref_key_time_signal_interval), 15);
            this.timeSignalText.setText(this.getString(R.string.time_signal_settings_text2, new Object[]{interval}));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assist_service_setting, container, false);
    }

    @Override
    public final void onDestroy() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1 is the code passed to requestPermissions by the schedule switch. The permission is
        // checked again here rather than read from grantResults.
        if(requestCode == 1) {
            View view = this.getView();
            if(view != null) {
                Context context = view.getContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean granted = ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
                // Granted: save the schedule preference and schedule the next event. Denied:
                // unchecking the switch fires its listener, which stores false.
                if(granted) {
                    preferences.edit().putBoolean(context.getString(R.string.pref_key_schedule), true).apply();
                    ScheduleAssistant.scheduleNext(context);
                    return;
                }
                ((Switch)this.getView().findViewById(R.id.scheduleSwitch)).setChecked(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onTimeSignalSettingChangedEvent(Priority event) {
        this.updateTimeSignalText();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Captured by the listeners below; each change is written with apply.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        Switch notificationSwitch = (Switch)view.findViewById(R.id.appNotificationSwitch);
        // The stored flag means "disabled", so the switch shows its negation; when unset it reads
        // false and the switch starts on.
        boolean playbackDisabled = preferences.getBoolean(this.getString(R.string.pref_key_disable_notification_playback), false);
        notificationSwitch.setChecked(!playbackDisabled);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Stores the inverse of the switch. Only turning it off sends the stop intent.
                preferences.edit().putBoolean(AssistServiceSettingsFragment.this.getString(R.string.pref_key_disable_notification_playback), !isChecked).apply();
                if(isChecked) {
                    return;
                }
                Context context = button.getContext();
                context.startService(NotificationPlaybackService.createStopIntent(context));
            }
        });
        Switch timeSignalSwitch = (Switch)view.findViewById(R.id.timeSignalSwitch);
        // Unset means on. Turning it on schedules the next signal; turning it off cancels it.
        timeSignalSwitch.setChecked(preferences.getBoolean(this.getString(R.string.pref_key_time_signal), true));
        timeSignalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                preferences.edit().putBoolean(AssistServiceSettingsFragment.this.getString(R.string.pref_key_time_signal), isChecked).apply();
                Context context = button.getContext();
                if(isChecked) {
                    TimeSignalAssistant.scheduleNextSignal(context);
                    return;
                }
                TimeSignalAssistant.cancelSignal(context);
            }
        });
        view.findViewById(R.id.timeSignalSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                // Only shows the dialog; the label here changes when a Priority event arrives, not
                // on this click.
                TimeSignalDialog.newInstance().show(AssistServiceSettingsFragment.this.getFragmentManager(), null);
            }
        });
        this.timeSignalText = (TextView)view.findViewById(R.id.timeSignalText);
        this.updateTimeSignalText();
        Switch scheduleSwitch = (Switch)view.findViewById(R.id.scheduleSwitch);
        // On only while the schedule preference is on and calendar access is granted. Turning it
        // on without access asks for it; the answer arrives in onRequestPermissionsResult.
        scheduleSwitch.setChecked(preferences.getBoolean(this.getString(R.string.pref_key_schedule), false)
                && ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED);
        // Turning the switch off only clears the preference. With access already granted, the
        // preference is saved and the next event is scheduled at once. Without access, the
        // preference is left unchanged until onRequestPermissionsResult.
        scheduleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                Context context = button.getContext();
                if(!isChecked) {
                    preferences.edit().putBoolean(AssistServiceSettingsFragment.this.getString(R.string.pref_key_schedule), false).apply();
                } else if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    preferences.edit().putBoolean(AssistServiceSettingsFragment.this.getString(R.string.pref_key_schedule), true).apply();
                    ScheduleAssistant.scheduleNext(context);
                } else {
                    AssistServiceSettingsFragment.this.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 1);
                }
            }
        });
    }
}
