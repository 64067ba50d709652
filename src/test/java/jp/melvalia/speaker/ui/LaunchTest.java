/*
 * Checks what happens at application start and where the launcher's DispatchActivity sends the
 * user. The route depends on stored consent, the tutorial state, a saved and bonded speaker, and
 * notification access. launch builds the dispatcher, advances the clock past its delay and returns
 * the started activity. setUpDone and grantNotificationAccess prepare the conditions each route
 * depends on.
 */
package jp.melvalia.speaker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.onkyo.pioneer.notificationapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.util.AppContext;

/** App start and the launcher's routes. */
public class LaunchTest extends AppTestCase {

    @Test
    public void appStartSetsUpChannelsVersionAndTimeSignal() {
        // Application start registers the app as the shared context, creates three notification
        // channels, stores the version string and schedules an alarm.
        assertSame(app, AppContext.getApplicationContext());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(str(R.string.channel_id_test)));
        assertNotNull(nm.getNotificationChannel(str(R.string.channel_id_assistant)));
        assertNotNull(nm.getNotificationChannel(str(R.string.channel_id_version_up)));
        assertEquals("1.0.8 190617A", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(str(R.string.pref_key_version), null));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    private Intent launch() {
        Robolectric.buildActivity(DispatchActivity.class).setup();
        // 2100 ms clears the dispatcher's wait, which the first-start test places between 1900 and
        // 2100 ms.
        idleFor(2100);
        return nextActivity();
    }

    /**
     * Stores consent and the tutorial flag, and leaves a speaker both saved and connected.
     */
    private void setUpDone(boolean tutorial) {
        pref(R.string.pref_key_agreed_terms_of_service, true);
        pref(R.string.pref_key_tutorial_completed, tutorial);
        saveSpeaker(0);
        connectSpeaker("SE-MS7BT", "F4:0E:11:00:00:01");
    }

    private void grantNotificationAccess() {
        // Grants notification access by naming this app's NotificationListener in
        // enabled_notification_listeners.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/jp.melvalia.speaker.service.NotificationListener");
    }

    @Test
    public void firstStartGoesToSetupAfterTwoSecondsWithTtsFilesReady() {
        Robolectric.buildActivity(DispatchActivity.class).setup();
        // Nothing has started at 1900 ms; 200 ms later the setup screen opens.
        idleFor(1900);
        assertNull(nextActivity());
        idleFor(200);
        assertEquals(BeginInitialSetupActivity.class.getName(), nextActivity().getComponent().getClassName());
        // By then the speech data file and the user dictionary file exist in app storage.
        assertTrue(app.getFileStreamPath("tts_single_db_risa.vtdb").exists());
        assertTrue(app.getFileStreamPath("user_dict.csv").exists());
    }

    @Test
    public void speakerNoLongerBondedForgetsItAndGoesToSetup() {
        setUpDone(true);
        // An empty bonded set means the saved speaker is no longer paired, so launch forgets it
        // and returns to setup.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>());
        assertEquals(BeginInitialSetupActivity.class.getName(), launch().getComponent().getClassName());
        assertFalse(AplayDeviceHelper.hasSavedDevice());
    }

    @Test
    public void withoutNotificationAccessAsksForIt() {
        setUpDone(true);
        assertEquals(NotificationAccessSettingActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void tutorialNotDoneOpensTutorial() {
        setUpDone(false);
        grantNotificationAccess();
        assertEquals(TutorialActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void everythingDoneOpensMainScreen() {
        setUpDone(true);
        grantNotificationAccess();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
