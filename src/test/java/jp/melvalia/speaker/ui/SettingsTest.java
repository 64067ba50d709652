/*
 * Covers the settings screen, whose items depend on the saved speaker's integration level: level 3
 * shows the voice items, level 1 hides them. It also covers the assistant settings screen. There
 * each switch writes a preference, and may stop the playback service, schedule or drop the time
 * signal alarm, or ask for calendar permission. The interval button opens a list dialog whose
 * choice is saved and shown in the screen text. The click helper routes taps through the
 * preference screen's list, so click listeners run as they would for a user.
 */
package jp.melvalia.speaker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.melvalia.speaker.AppTestCase;

/** Settings screen and assistant settings (with the time signal dialog). */
public class SettingsTest extends AppTestCase {

    /**
     * saveSpeaker stores a speaker at the given level before the screen is built, since the
     * fragment picks its items when created.
     */
    private PreferenceFragment settings(int level) {
        saveSpeaker(level);
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("tts_preference");
    }

    /**
     * Returns null for a preference the screen removed.
     */
    private Preference find(PreferenceFragment fragment, int key) {
        return fragment.findPreference(str(key));
    }

    /**
     * Finds the preference by identity in the flattened root adapter and taps its position through
     * onItemClick. It fails when the preference is not shown, for example when it was removed.
     */
    private void click(PreferenceFragment fragment, Preference preference) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        fail("not shown: " + preference.getKey());
    }

    @Test
    public void levelThreeShowsVoiceItemsAndTheDictionaryOpens() {
        PreferenceFragment fragment = settings(3);
        assertNotNull(find(fragment, R.string.pref_key_voice_text));
        assertNotNull(find(fragment, R.string.pref_key_system_usage_access_settings));
        // Volume defaults to a full "100%" summary.
        assertEquals("100%", find(fragment, R.string.pref_key_volume).getSummary().toString());
        Preference dictionary = find(fragment, R.string.pref_key_user_dictionary);
        // The user dictionary stays disabled until voice text is turned on; the click enables it,
        // and a second click opens the dictionary screen.
        assertFalse(dictionary.isEnabled());

        click(fragment, find(fragment, R.string.pref_key_voice_text));
        assertTrue(dictionary.isEnabled());
        click(fragment, dictionary);
        assertEquals(UserDictionaryActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void levelOneHidesVoiceItems() {
        PreferenceFragment fragment = settings(1);
        assertNull(find(fragment, R.string.pref_key_voice_text));
        assertNull(find(fragment, R.string.pref_key_user_dictionary));
        assertNull(find(fragment, R.string.pref_key_system_usage_access_settings));
        assertNotNull(find(fragment, R.string.pref_key_startup_assist));
    }

    @Test
    public void startupAssistSwitchSetsBothStartupPrefsAndTestNotificationIsPosted() {
        PreferenceFragment fragment = settings(1);
        // The startup assist switch sets the history playback and startup time signal preferences
        // together; a second click clears both.
        click(fragment, find(fragment, R.string.pref_key_startup_assist));
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(((SwitchPreference) find(fragment, R.string.pref_key_startup_assist)).isChecked());
        assertTrue(prefs.getBoolean(str(R.string.pref_key_notification_history_playback), false));
        assertTrue(prefs.getBoolean(str(R.string.pref_key_time_signal_startup), false));
        click(fragment, find(fragment, R.string.pref_key_startup_assist));
        assertFalse(prefs.getBoolean(str(R.string.pref_key_notification_history_playback), true));
        assertFalse(prefs.getBoolean(str(R.string.pref_key_time_signal_startup), true));

        // The test-notification card is posted under id 2, apart from the control notification's
        // id 1.
        click(fragment, find(fragment, R.string.card_notification_test_title));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(str(R.string.test_notification_text),
                shadowOf(nm).getNotification(2).extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    private AppCompatActivity assistants() {
        AppCompatActivity activity = Robolectric.buildActivity(AssistServiceSettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void assistantSwitchesAndTimeSignalInterval() {
        AppCompatActivity activity = assistants();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Switch playback = activity.findViewById(R.id.appNotificationSwitch);
        // The playback switch starts on. Turning it off stores the inverted "disable" preference
        // as true and sends the service a STOP action.
        assertTrue(playback.isChecked());
        playback.performClick();
        assertTrue(prefs.getBoolean(str(R.string.pref_key_disable_notification_playback), false));
        assertTrue(nextService().getAction().endsWith("STOP"));

        Switch timeSignal = activity.findViewById(R.id.timeSignalSwitch);
        // The time signal starts on. Switching it off stores false and cancels the alarm, and
        // switching it back on schedules one again.
        timeSignal.performClick();
        assertFalse(prefs.getBoolean(str(R.string.pref_key_time_signal), true));
        android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(am).getNextScheduledAlarm());
        timeSignal.performClick();
        assertNotNull(shadowOf(am).getNextScheduledAlarm());

        // The default interval is 15; list item 1 chooses 30, which is then saved and shown in the
        // same text.
        assertEquals(str(R.string.time_signal_settings_text2, 15),
                ((TextView) activity.findViewById(R.id.timeSignalText)).getText().toString());
        activity.findViewById(R.id.timeSignalSettingButton).performClick();
        idle();
        ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        idle();
        assertEquals(30, prefs.getInt(str(R.string.pref_key_time_signal_interval), 0));
        assertEquals(str(R.string.time_signal_settings_text2, 30),
                ((TextView) activity.findViewById(R.id.timeSignalText)).getText().toString());
    }

    @Test
    public void scheduleSwitchAsksForTheCalendar() {
        AppCompatActivity activity = assistants();
        Switch schedule = activity.findViewById(R.id.scheduleSwitch);
        // The schedule switch starts off. Turning it on first asks for READ_CALENDAR, and the
        // preference becomes true only after a granted result.
        assertFalse(schedule.isChecked());
        schedule.performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(str(R.string.pref_key_schedule), false));

        schedule.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(str(R.string.pref_key_schedule), true));
        // A fresh screen reads the stored false, so the switch state is not just the widget's own.
        activity = assistants();
        assertFalse(((Switch) activity.findViewById(R.id.scheduleSwitch)).isChecked());
    }
}
