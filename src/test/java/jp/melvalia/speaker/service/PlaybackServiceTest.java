/*
 * Drives NotificationPlaybackService by calling onStartCommand directly and steering Robolectric's
 * TextToSpeech shadow by hand. ttsReady takes the progress listener the service set on the engine
 * and puts a silent one in its place. It then reports init success, so each utterance ends only
 * when done() calls the saved listener. Results are read from the last spoken text, the control
 * notification with id 1, the sound-effect service starts and the service's stopped-by-self flag.
 * Tests using a speaker level or reply actions reuse the notification builders from the listener
 * tests.
 */
package jp.melvalia.speaker.service;

import static jp.melvalia.speaker.service.NotificationListenerTest.CHAT;
import static jp.melvalia.speaker.service.NotificationListenerTest.reply;
import static jp.melvalia.speaker.service.NotificationListenerTest.sbn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.data.AppInfo;
import jp.melvalia.speaker.data.NotificationInfo;
import jp.melvalia.speaker.data.NotificationItem;
import jp.melvalia.speaker.data.db.dao.NotificationHistoryDao;
import jp.melvalia.speaker.event.ScanKey;

/** The playback service, with item text, platform TTS and sound requests. */
public class PlaybackServiceTest extends AppTestCase {
    private NotificationPlaybackService service;

    @Before
    public void setUp() {
        // Makes the default locale available, so the engine accepts it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        pref(R.string.pref_key_hands_free_mode, true);
        service = Robolectric.buildService(NotificationPlaybackService.class).create().get();
    }

    private void send(Intent intent) {
        // Called directly rather than through a service start, then idled so any work the command
        // posted has run.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private TextToSpeech tts() {
        // Returns the most recently created engine; after the escape test builds a second service,
        // this is that service's engine.
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private UtteranceProgressListener engine;

    /**
     * The host's engine reports ready. Robolectric's engine ends each utterance at once; here an
     * utterance lasts until done() is called, as a spoken sentence would.
     */
    private void ttsReady() {
        // Saves the service's own listener; done() later calls it to end each utterance.
        engine = shadowOf(tts()).getUtteranceProgressListener();
        // Swapping in a silent listener keeps the shadow's instant completion from reaching the
        // service.
        tts().setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { }
            @Override public void onError(String id) { }
        });
        // Reporting init success lets the service start speaking what is queued.
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    private String spoken() {
        return shadowOf(tts()).getLastSpokenText();
    }

    /** The host's engine finishes the utterance. */
    private void done() {
        // Passes the last spoken text as the utterance id.
        engine.onDone(spoken());
        idle();
    }

    private Notification control() {
        // Returns the control notification, which is posted with id 1, or null once the service
        // has removed it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * Drains the start queue, keeping only sound requests with their action prefix stripped. Tests
     * also call it and ignore the result, just to forget earlier sounds.
     */
    private ArrayList<String> soundsRequested() {
        ArrayList<String> sounds = new ArrayList<>();
        for (Intent i; (i = nextService()) != null; ) {
            if (i.getComponent().getClassName().equals(SoundEffectService.class.getName())) {
                sounds.add(i.getAction().replace("jp.melvalia.speaker.ACTION_", ""));
            }
        }
        return sounds;
    }

    private static ArrayList<NotificationInfo> says(Context context, String... texts) {
        ArrayList<NotificationInfo> items = new ArrayList<>();
        for (String text : texts) {
            items.add(new AppInfo(context, text));
        }
        return items;
    }

    @Test
    public void addedItemsAreSpokenInOrderThenTheServiceStops() {
        // A list is added, then one more item while the first is speaking, and they are spoken one
        // per done() in that order. After the last one the service stops itself and removes the
        // control notification.
        send(NotificationPlaybackService.createAddListIntent(app, says(app, "one", "two")));
        ttsReady();
        assertEquals("one", spoken());
        assertEquals("one", control().extras.getString(Notification.EXTRA_TEXT));
        send(NotificationPlaybackService.createAddIntent(app, new AppInfo(app, "three")));
        done();
        assertEquals("two", spoken());
        done();
        assertEquals("three", spoken());
        done();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(control());
    }

    @Test
    public void notificationIsSpokenWithItsSenderAndMarkedRead() {
        installApp(CHAT, "Chat");
        // The text ends with a URL, which the spoken line leaves out.
        android.service.notification.StatusBarNotification posted = sbn(CHAT, 1, "Alice", "See you https://x.example/a", 5);
        long row = new NotificationHistoryDao().insert(jp.melvalia.speaker.data.db.helper.NotificationInfo.fromStatusBar(posted));
        NotificationItem item = new NotificationItem(app, posted, false);
        item.setRowId(row);
        // Sets volume 40, which reaches the engine as the volume parameter 0.4 (40 / 100).
        pref(R.string.pref_key_volume, 40);
        send(NotificationPlaybackService.createAddIntent(app, item));
        ttsReady();
        // The spoken line is the sender line, then the title and text; the URL is removed but the
        // space before it stays.
        assertEquals(str(R.string.notification_from, "Chat") + ". Alice: See you ", spoken());
        // Speaking the item marks its history row read.
        assertTrue(new NotificationHistoryDao().getById(row).alreadyRead);
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams().getFloat("volume"), 0.001f);
    }

    @Test
    public void appMessagesNeedHandsFreeOrTheSpeakerAndNothingIsSpokenMuted() {
        // No speaker is saved here, so with hands-free off an app message is never spoken and the
        // service stops. With hands-free on, mute alone still keeps it silent.
        pref(R.string.pref_key_hands_free_mode, false);
        send(NotificationPlaybackService.createAddIntent(app, new AppInfo(app, "hello")));
        ttsReady();
        assertNull(spoken());
        assertTrue(shadowOf(service).isStoppedBySelf());

        pref(R.string.pref_key_hands_free_mode, true);
        pref(R.string.pref_key_mute, true);
        send(NotificationPlaybackService.createAddIntent(app, new AppInfo(app, "hello")));
        assertNull(spoken());
    }

    @Test
    public void stopClearsTheQueueAndTheNotification() {
        send(NotificationPlaybackService.createAddListIntent(app, says(app, "one", "two")));
        ttsReady();
        // Forgets the sounds from starting playback, so only the sound of the stop is compared.
        soundsRequested();
        send(NotificationPlaybackService.createStopIntent(app));
        assertTrue(shadowOf(tts()).isStopped());
        assertEquals(Arrays.asList("STOP"), soundsRequested());
        assertNull(control());
        assertTrue(shadowOf(service).isStoppedBySelf());

        send(NotificationPlaybackService.createAddIntent(app, new AppInfo(app, "three")));
        // No second ttsReady is needed: the engine set up before the stop speaks the new item at
        // once.
        assertEquals("an item added after the stop is spoken", "three", spoken());
    }

    @Test
    public void controlButtonsAndSpeakerButtonsMoveThroughTheQueue() throws Exception {
        send(NotificationPlaybackService.createAddListIntent(app, says(app, "one", "two", "three")));
        ttsReady();
        soundsRequested();
        // Action index 2 of the control notification is Next. Its pending intent queues a service
        // start, which send() then delivers.
        control().actions[2].actionIntent.send();   // Next
        idle();
        send(nextService());
        assertEquals("two", spoken());
        // Speaker buttons reach the service as local broadcasts. No done() is needed between them,
        // so a skip cuts off the current utterance; two nexts and one prev produce the sounds
        // checked below.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_NEXT"));
        idle();
        assertEquals("three", spoken());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_PREV"));
        idle();
        assertEquals("two", spoken());
        assertEquals(Arrays.asList("SKIP_SOUND", "SKIP_SOUND", "PREV_SOUND"), soundsRequested());
    }

    @Test
    public void playPausePausesAndResumes() {
        send(NotificationPlaybackService.createAddIntent(app, new AppInfo(app, "long story")));
        ttsReady();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_PLAY_PAUSE"));
        idle();
        // Pausing stops the engine. Clearing the last text lets the resume show that the item is
        // spoken again from its start.
        assertTrue(shadowOf(tts()).isStopped());
        shadowOf(tts()).clearLastSpokenText();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_PLAY_PAUSE"));
        idle();
        assertEquals("long story", spoken());
    }

    @Test
    public void overwriteGivesTheQueuedDuplicateItsReplyActions() {
        NotificationItem plain = new NotificationItem(app, sbn(CHAT, 1, "Alice", "Hi", 5), false);
        send(NotificationPlaybackService.createAddListIntent(app,
                new ArrayList<>(Arrays.asList(new AppInfo(app, "first"), plain))));
        ttsReady();
        // An overwrite carrying the same notification with a reply action replaces the queued
        // plain one. So once "first" is done, the item now playing is read aloud.
        Intent overwrite = NotificationPlaybackService.createBaseIntent(app)
                .setAction(NotificationPlaybackService.actionOverwrite)
                .putExtra(NotificationPlaybackService.extraItem,
                        new NotificationItem(app, sbn(CHAT, 2, "Alice", "Hi", 5, reply()), false));
        send(overwrite);
        done();
        assertTrue(((NotificationItem) jp.melvalia.speaker.ui.ControlNotification.playbackInfo).isReadAloud());
    }

    @Test
    public void escapeCancelsSpeechOrWhenIdleSpeaksTheAssistants() {
        send(NotificationPlaybackService.createAddIntent(app, new AppInfo(app, "hello")));
        ttsReady();
        soundsRequested();
        // While speaking, escape cancels: it requests the cancel sound, then the stop sound, and
        // the service stops itself.
        send(NotificationPlaybackService.createBaseIntent(app).setAction(NotificationPlaybackService.actionEscapeOrAssistant));
        assertEquals(Arrays.asList("CANCEL_SOUND", "STOP"), soundsRequested());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Builds a fresh service with nothing queued; escape there speaks the assistant text
        // instead, heard once its new engine is ready.
        service = Robolectric.buildService(NotificationPlaybackService.class).create().get();
        send(NotificationPlaybackService.createBaseIntent(app).setAction(NotificationPlaybackService.actionEscapeOrAssistant));
        ttsReady();
        assertTrue(spoken().startsWith("It is "));
    }

    @Test
    public void voiceTextWithoutALicenceFallsBackToThePlatformVoice() {
        // The voice-text preference without a licence still creates the platform engine, which
        // then speaks as usual.
        pref(R.string.pref_key_voice_text, true);
        send(NotificationPlaybackService.createAddIntent(app, new AppInfo(app, "hello")));
        assertNotNull("the platform TTS was started instead", tts());
        ttsReady();
        assertEquals("hello", spoken());
    }

    @Test
    public void voiceMessageReplyWaitsForTheUploadAndReportsAFailure() {
        // Uses speaker level 3 with the voice-message preference on. Play/pause during a
        // reply-capable message starts voice recording once the message is done, rather than text
        // input.
        saveSpeaker(3);
        pref(R.string.pref_key_voice_message, true);
        send(NotificationPlaybackService.createAddIntent(app,
                new NotificationItem(app, sbn(CHAT, 1, "Alice", "Lunch?", 5, reply()), false)));
        ttsReady();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_PLAY_PAUSE"));
        idle();
        soundsRequested();
        done();
        assertEquals(VoiceRecordService.class.getName(), nextService().getComponent().getClassName());
        EventBus.getDefault().post(new ScanKey());       // recorded, uploading
        idle();
        // The start guidance comes only after the recording event, not on play/pause as in the
        // text reply below.
        assertEquals(str(R.string.reply_guidance_start), spoken());
        EventBus.getDefault().post(new ScanKey(null));   // the upload failed
        idle();
        assertEquals(str(R.string.reply_guidance_failure), spoken());
        // A failed upload requests only the cancel sound.
        assertEquals(Arrays.asList("CANCEL_SOUND"), soundsRequested());
    }

    @Test
    public void playPauseOnAMessageAnswersItByVoice() throws Exception {
        saveSpeaker(3);
        final Intent[] replied = new Intent[1];
        // Catches the reply action's broadcast; the filter matches the action used by reply().
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replied[0] = intent;
            }
        }, new IntentFilter("reply"));
        NotificationItem message = new NotificationItem(app, sbn(CHAT, 1, "Alice", "Lunch?", 5, reply()), false);
        send(NotificationPlaybackService.createAddIntent(app, message));
        ttsReady();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_PLAY_PAUSE"));
        idle();
        // Without the voice-message preference, play/pause speaks the reply guidance at once, and
        // when it is done voice input is started.
        assertEquals(str(R.string.reply_guidance_start), spoken());
        soundsRequested();
        done();
        Intent input = nextService();
        assertEquals(Gv6VoiceInputService.class.getName(), input.getComponent().getClassName());

        // The recognized text is read back for confirmation. After that utterance ends, the reply
        // is sent with the text under the remote input key, the reply sound is requested and
        // success is spoken.
        EventBus.getDefault().post(new ScanKey("Sure"));
        idle();
        assertEquals(str(R.string.reply_guidance_confirm, "Sure"), spoken());
        done();
        assertEquals("Sure", RemoteInput.getResultsFromIntent(replied[0]).getCharSequence("text").toString());
        assertEquals(Arrays.asList("REPLY_SOUND"), soundsRequested());
        assertEquals(str(R.string.reply_guidance_success), spoken());
    }

    @Test
    public void launchButtonAnnouncesAndStartsAMediaApp() {
        installApp("com.example.radio", "Radio");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.radio";
        info.activityInfo.name = "com.example.radio.Receiver";
        info.activityInfo.exported = true;
        // Makes the radio app's receiver resolve for the call-event action and gives it a usage
        // record, so it is the app that gets picked.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("jp.melvalia.aplay.ACTION_CALL_EVENT"), info);
        new jp.melvalia.speaker.data.db.dao.MediaAppUsageDao().recordUsage(
                new jp.melvalia.speaker.data.db.helper.TimedText("com.example.radio", 1000));
        // Launch speaks the app label, requests the launch sound and sends the call event to that
        // package explicitly.
        send(NotificationPlaybackService.createBaseIntent(app).setAction(NotificationPlaybackService.actionLaunchApp));
        ttsReady();
        assertEquals("Radio", spoken());
        assertEquals(Arrays.asList("LAUNCH_SOUND"), soundsRequested());
        Intent call = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("jp.melvalia.aplay.ACTION_CALL_EVENT", call.getAction());
        assertEquals("com.example.radio", call.getComponent().getPackageName());
    }
}
