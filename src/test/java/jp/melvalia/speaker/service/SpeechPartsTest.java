/*
 * Tests speech-related components one per test, building each object directly and driving
 * Robolectric shadows by hand. The shadows supply init callbacks, utterance errors, media
 * durations, sound-pool loads and usage stats. Covered parts are the platform voice player, the
 * VoiceText engine's licence handling, the user dictionary export, URL playback, greeting
 * selection and the connect sequence, sound effects and media-app launching. BufferSize events
 * reach events only after a test registers this instance on EventBus, which only the TTS error
 * test does. The greeting test changes the JVM-wide default time zone and restores it in a finally
 * block.
 */
package jp.melvalia.speaker.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.audio.UrlPlayer;
import jp.melvalia.speaker.data.AppInfo;
import jp.melvalia.speaker.data.MediaButtonController;
import jp.melvalia.speaker.data.db.dao.NotificationHistoryDao;
import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.event.BufferSize;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.feature.files.TtsEngine;
import jp.melvalia.speaker.feature.files.TtsPlayer;
import jp.melvalia.speaker.feature.files.UserDictExporter;
import jp.melvalia.speaker.feature.files.VoiceTextEngine;
import jp.melvalia.speaker.greeting.GreetingSelector;

/** The voices, the dictionary export, voice messages, greetings, sounds, media apps. */
public class SpeechPartsTest extends AppTestCase {
    /**
     * BufferSize events in posting order, filled only while this instance is registered.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(BufferSize event) {
        events.add(event);
    }

    @Test
    public void platformVoiceErrorEndsTheUtteranceAndWarnsTheUser() {
        EventBus.getDefault().register(this);
        // Marks the default locale as available so the shadow engine accepts it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        TtsPlayer player = new TtsPlayer(app);
        boolean[] ready = new boolean[1];
        player.initialize((source, ok) -> ready[0] = ok);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never finishes initialising on its own, so the test completes init by
        // hand and expects ready to turn true.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(ready[0]);
        boolean[] done = new boolean[1];
        player.prepareText("hello", source -> source.speak(() -> done[0] = true));
        assertEquals("hello", shadowOf(tts).getLastSpokenText());
        // Raises the error for utterance id "hello". The player must end the utterance (done turns
        // true) and post exactly one BufferSize event.
        shadowOf(tts).getUtteranceProgressListener().onError("hello");
        assertTrue(done[0]);
        assertEquals(1, events.size());
    }

    @Test
    public void voiceTextIsRefusedWithoutALicenceAndForgetsTheDevice() throws Exception {
        // A saved device is set up first so the licence refusal can be seen to remove it.
        saveSpeaker(0);
        VoiceTextEngine.prepareFiles();
        assertTrue(app.getFileStreamPath("tts_single_db_risa.vtdb").exists());
        Boolean[] state = new Boolean[1];
        // state is a Boolean array, so if the listener never ran, assertFalse would unbox null and
        // throw; the assertion proves the listener was called with false.
        new VoiceTextEngine().initialize((source, ok) -> state[0] = ok);
        assertFalse(state[0]);
        assertFalse(AplayDeviceHelper.hasSavedDevice());
        // Must complete without throwing when no listener is given.
        new VoiceTextEngine().initialize(null); // the dictionary screens pass no listener

        String[] prepared = new String[1];
        VoiceTextEngine engine = new VoiceTextEngine();
        // The callback runs before prepareText returns, since the assertion follows with no
        // idling.
        engine.prepareText("Café", source -> prepared[0] = "ready");
        assertEquals("ready", prepared[0]);
    }

    @Test
    public void userDictionaryIsExportedInShiftJis() throws Exception {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("word", "東京");
        values.put("reading", "トウキョウ");
        // The row goes straight into the user_dict table; export() then writes user_dict.csv from
        // it.
        DatabaseHelper.getInstance().getWritableDatabase().insert("user_dict", null, values);
        UserDictExporter.export();
        // The file is decoded as Shift_JIS. It must start with a fixed first entry, and the
        // inserted row must come last, with a third, fixed category column and a trailing newline.
        String csv = new String(Files.readAllBytes(app.getFileStreamPath("user_dict.csv").toPath()),
                Charset.forName("Shift_JIS"));
        assertTrue(csv.startsWith("\"音声\",\"オンセイ\""));
        assertTrue(csv.endsWith("\"東京\",\"トウキョウ\",\"その他の固有名詞\"\n"));
        // Exporting also stores dictionary version 2 in the default preferences.
        assertEquals(2, android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(str(R.string.pref_key_vt_dict_version), 0));
    }

    @Test
    public void voiceMessagePlaysUntilItEndsOrFails() throws Exception {
        String url = "https://voice.audio.example/abc/playlist.m3u8";
        DataSource source = DataSource.toDataSource(app, Uri.parse(url));
        // The URL only keys the shadow media info: a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        UrlPlayer player = new UrlPlayer(url);
        // playSync blocks until playback ends, so it runs on its own thread while the test spins
        // until the player reports playing.
        Thread playing = new Thread(player::playSync);
        playing.start();
        while (!player.player.isPlaying()) {
            Thread.sleep(5);
        }
        // Advancing the clock 1100 ms passes the 1000 ms duration and ends playback; the join is
        // capped at 2 s before checking that the thread has finished.
        idleFor(1100);
        playing.join(2000);
        assertFalse(playing.isAlive());

        UrlPlayer failing = new UrlPlayer(url);
        failing.player.start();
        // An error on a started player must leave it not playing.
        shadowOf(failing.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(failing.player.isPlaying());
    }

    /** Sets the default time zone so that the local time now is the given hour. */
    private static void localHour(int hour) {
        // Milliseconds since midnight UTC, now.
        long utc = System.currentTimeMillis() % TimeUnit.DAYS.toMillis(1);
        // The offset that puts local time at hour:30; the half hour keeps the test away from an
        // hour boundary while it runs.
        long offset = TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(30) - utc;
        // Wraps the offset into [-12 h, 12 h). For example, with hour 7 at 20:00 UTC, 7.5 h - 20 h
        // = -12.5 h; adding 12 h gives -0.5 h, floorMod gives 23.5 h, and subtracting 12 h gives
        // 11.5 h, so local time is 07:30.
        offset = Math.floorMod(offset + TimeUnit.HOURS.toMillis(12), TimeUnit.DAYS.toMillis(1)) - TimeUnit.HOURS.toMillis(12);
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    @Test
    public void greetingDependsOnAbsenceAndTimeOfDay() {
        // The default zone is process-wide, so the original is kept and restored in the finally
        // block.
        TimeZone zone = TimeZone.getDefault();
        try {
            localHour(7);
            assertEquals(str(R.string.greeting_good_morning), GreetingSelector.select().getGreeting(app));
            // A last connection 8 days ago switches the greeting to long time no see, even in the
            // morning.
            app.getSharedPreferences(app.getPackageName() + ".APlay", Context.MODE_PRIVATE).edit()
                    .putLong("LastConnectedTime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).commit();
            assertEquals(str(R.string.greeting_long_time_no_see), GreetingSelector.select().getGreeting(app));
            // Recording a connection now ends the absence, so at 13:00 the greeting is welcome
            // back.
            AplayDeviceHelper.recordConnectedTime();
            localHour(13);
            assertEquals(str(R.string.greeting_welcome_back), GreetingSelector.select().getGreeting(app));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void speakerConnectGreetsTellsTheTimeAndReplaysNotifications() {
        // One history entry gives the connect sequence something to replay; A2DP is switched on
        // before the greeting is scheduled.
        new NotificationHistoryDao().insert(new jp.melvalia.speaker.data.db.helper.NotificationInfo());
        ((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        GreetingService.scheduleStart(app);
        // After 200 ms two service intents are queued: the launch sound first, then the
        // GreetingService start.
        idleFor(200);
        assertTrue(nextService().getAction().endsWith("LAUNCH_SOUND"));
        Intent start = nextService();
        assertEquals(GreetingService.class.getName(), start.getComponent().getClassName());

        // onHandleIntent is called directly with that start intent, so its work runs on the test
        // thread.
        Robolectric.buildService(GreetingService.class).create().get().onHandleIntent(start);
        List<String> said = new ArrayList<>();
        Intent replay = null;
        // Drains the queue until nextService returns null. Intents carrying extraItem are spoken
        // items; any other is kept as replay, the last one winning.
        for (Intent i; (i = nextService()) != null; ) {
            if (i.hasExtra(NotificationPlaybackService.extraItem)) {
                said.add(((AppInfo) i.getParcelableExtra(NotificationPlaybackService.extraItem)).getText());
            } else {
                replay = i;
            }
        }
        // Two items are spoken, and the second is the time of day.
        assertEquals(2, said.size());
        assertTrue(said.get(1).startsWith("It is "));
        assertEquals(NotificationListener.class.getName(), replay.getComponent().getClassName());
    }

    @Test
    public void soundEffectsArePlayedOnceLoaded() throws Exception {
        SoundEffectService service = Robolectric.buildService(SoundEffectService.class).create().get();
        // The player field is private, so reflection is used to reach its SoundPool for the shadow
        // checks.
        java.lang.reflect.Field field = SoundEffectService.class.getDeclaredField("player");
        field.setAccessible(true);
        SoundPool pool = ((jp.melvalia.speaker.util.SoundPlayer) field.get(service)).soundPool;
        // Each request queues a start intent, which is fed back into onStartCommand through
        // nextService.
        SoundEffectService.requestSkipSound(app);
        service.onStartCommand(nextService(), 0, 1);
        SoundEffectService.requestLaunchSound(app);     // asked before the first has loaded
        service.onStartCommand(nextService(), 0, 1);
        // Nothing plays until its resource reports loaded.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.starforce_positive));
        shadowOf(pool).notifyResourceLoaded(R.raw.starforce_positive, true);
        // Loading starforce_positive plays the pending skip sound, but the launch sound still
        // waits for its own load.
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.starforce_positive));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.starforce_launch));
        SoundEffectService.requestReplySound(app);
        service.onStartCommand(nextService(), 0, 1);
        // The reply sound uses the same resource, which is already loaded, so it plays at once and
        // the count reaches two.
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.starforce_positive).size());
        shadowOf(pool).notifyResourceLoaded(R.raw.starforce_launch, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.starforce_launch));
    }

    @Test
    public void launchButtonStartsTheMostRecentMediaAppAndCyclesOn() {
        long now = System.currentTimeMillis();
        // Two apps, each with a media button receiver and usage stats: radio was last used 1
        // minute ago, music 2 minutes ago.
        for (String pkg : new String[]{"com.example.music", "com.example.radio"}) {
            installApp(pkg, pkg.endsWith("music") ? "Music" : "Radio");
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".MediaButtonReceiver";
            info.activityInfo.exported = true;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), info);
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                    UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                            .setFirstTimeStamp(now - 3600_000).setLastTimeStamp(now - 60_000)
                            .setLastTimeUsed(pkg.endsWith("radio") ? now - 60_000 : now - 120_000).build());
        }
        MediaButtonController controller = new MediaButtonController(app);
        // next() starts with the most recently used app.
        assertEquals("com.example.radio", controller.next().packageName);
        controller.sendCurrent(app);
        // sendCurrent sends an explicit broadcast to the current app carrying a KEYCODE_MEDIA_PLAY
        // key event.
        Intent press = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.example.radio", press.getComponent().getPackageName());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, ((KeyEvent) press.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        // Further calls move to the next most recent app, then return null once both have been
        // offered; reset() starts over from the most recent.
        assertEquals("com.example.music", controller.next().packageName);
        assertNull(controller.next());
        controller.reset();
        assertEquals("com.example.radio", controller.next().packageName);
    }
}
