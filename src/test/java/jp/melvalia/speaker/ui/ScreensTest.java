/*
 * Checks the control notification, posted under id 1, as playback info and speaker state change,
 * and its mute action. It also covers the about screen's preferences by locale and develop mode,
 * and the terms page viewer. The last test checks the developer unlock handler, which accepts only
 * one calling package. ControlNotification keeps its playback info in a static field, so each test
 * sets or clears it before asking for an update.
 */
package jp.melvalia.speaker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Locale;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.data.AppInfo;
import jp.melvalia.speaker.event.Limit;

/** Control notification, about, web page viewer, developer unlock. */
public class ScreensTest extends AppTestCase {

    /**
     * Returns the notification with id 1, or null once it has been cancelled.
     */
    private Notification controlNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void controlNotificationFollowsPlaybackAndSpeakerStates() {
        // With playback info, the title is the app name and the text is the info's text. The
        // notification has four actions, and the third is titled Next.
        ControlNotification.playbackInfo = new AppInfo(app, "Hello");
        ControlNotification.updateNotification();
        Notification playing = controlNotification();
        assertEquals(str(R.string.app_name), playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", playing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(4, playing.actions.length);
        assertEquals("Next", playing.actions[2].title);

        // Without playback info but with a speaker connected, the notification shows battery and
        // connection state instead.
        ControlNotification.playbackInfo = null;
        connectSpeaker("SE-MS7BT", "F4:0E:11:00:00:01");
        // Posting a Limit event alone rebuilds the notification, with no direct update call; 50
        // shows up as the battery level in the title.
        EventBus.getDefault().post(new Limit(50));
        Notification connected = controlNotification();
        assertEquals(str(R.string.aplay_battery_level, 50), connected.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(str(R.string.connected), connected.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(1, connected.actions.length);

        ((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(false);
        // With A2DP off the update removes the notification, so none is left under id 1.
        ControlNotification.updateNotification();
        assertNull(controlNotification());
    }

    @Test
    public void muteButtonTogglesMuteAndStopsPlayback() throws Exception {
        ControlNotification.playbackInfo = new AppInfo(app, "Hello");
        ControlNotification.updateNotification();
        // The first action is mute: firing its PendingIntent stores mute as true and starts the
        // service with a STOP action.
        controlNotification().actions[0].actionIntent.send();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(str(R.string.pref_key_mute), false));
        assertTrue(nextService().getAction().endsWith("STOP"));
    }

    private PreferenceFragment aboutFragment() {
        Activity activity = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        idle();
        // The about screen puts its PreferenceFragment in the activity's content container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aboutShowsVersionAndHidesContactOutsideJapanese() {
        PreferenceFragment about = aboutFragment();
        // The default test locale is not Japanese, so contact-us is removed, and the develop
        // category is absent while develop mode is off.
        assertEquals("1.0.8 190617A", about.findPreference(str(R.string.pref_key_version)).getSummary());
        assertNull(about.findPreference(str(R.string.pref_key_contact_us)));
        assertNull(about.findPreference(str(R.string.pref_category_key_develop)));
    }

    @Test
    @Config(qualifiers = "ja")
    public void aboutInJapaneseWithDevelopModeShowsContactAndDevelopSection() {
        // The qualifier sets resources to Japanese, while setDefault changes the JVM locale the
        // screen checks. It is reset in finally so later tests run with the US default.
        Locale.setDefault(Locale.JAPANESE);
        try {
            pref(R.string.pref_key_develop, true);
            PreferenceFragment about = aboutFragment();
            assertNotNull(about.findPreference(str(R.string.pref_key_contact_us)));
            assertNotNull(about.findPreference(str(R.string.pref_category_key_develop)));
            assertNotNull(about.findPreference(str(R.string.pref_key_voice_message)));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void termsEntryOpensTheWebPageViewer() {
        // Index 1 of the about screen is the terms entry; its intent opens the viewer.
        Preference terms = aboutFragment().getPreferenceScreen().getPreference(1);
        Intent intent = terms.getIntent();
        Activity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = viewer.findViewById(R.id.webView);
        assertEquals(str(R.string.url_terms), shadowOf(webView).getLastLoadedUrl());
        // The viewer loads the terms URL with JavaScript off, takes its title from the terms
        // entry, and Up leads back to the about screen.
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertEquals(str(R.string.pref_title_terms), ((android.support.v7.app.AppCompatActivity) viewer).getSupportActionBar().getTitle());
        assertTrue("Up is handled", shadowOf(viewer).clickMenuItem(android.R.id.home));
        assertEquals(AboutAppActivity.class.getName(), ((android.support.v7.app.AppCompatActivity) viewer)
                .getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void developerUnlockOnlyForTheUnlocker() {
        Intent unlock = new Intent(app, HandlerActivity.class).putExtra("DeveloperMode", true);
        // Without a calling package the handler refuses: result CANCELED and develop mode stays
        // off.
        Activity refused = Robolectric.buildActivity(HandlerActivity.class, unlock).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(str(R.string.pref_key_develop), false));

        org.robolectric.android.controller.ActivityController<HandlerActivity> controller =
                Robolectric.buildActivity(HandlerActivity.class, unlock);
        // The calling package must be set on the activity before create(), because the handler
        // decides in onCreate.
        shadowOf(controller.get()).setCallingPackage("jp.melvalia.tool.unlocker");
        Activity accepted = controller.create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(accepted).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(str(R.string.pref_key_develop), false));
        // Once accepted, develop mode is stored and the app restarts through DispatchActivity.
        assertEquals(DispatchActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
