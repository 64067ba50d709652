/*
 * Drives the voice input services through Robolectric's shadow SpeechRecognizer and AudioRecord,
 * and collects the ScanKey events they post in results. The @Before step registers this instance
 * on EventBus, installs a fake recognition service and grants RECORD_AUDIO, so every test starts
 * with a recogniser available. Outcomes are read from ScanKey text and mode: the assertions tie
 * mode 1 to nothing heard and mode 2 to a busy recogniser. The recording test expects mode 3, then
 * mode 0 carrying the voice message link.
 */
package jp.melvalia.speaker.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.event.ScanKey;
import jp.melvalia.speaker.feature.bluetooth2.BluetoothController;
import voiceupload.VoiceUploadServer;

/** Voice input and voice messages. */
public class VoiceTest extends AppTestCase {
    /**
     * ScanKey events in posting order; within one test each new outcome is read at the next index.
     */
    private final List<ScanKey> results = new ArrayList<>();

    @Subscribe
    public void on(ScanKey key) {
        results.add(key);
    }

    @Before
    public void recogniser() {
        EventBus.getDefault().register(this);
        // Declares a component serving the RecognitionService interface, so a speech recogniser
        // can be found for it.
        ComponentName recogniser = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recogniser);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recogniser, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Builds a recognition result bundle; the services report the first candidate, as the "Yes",
     * "Yeah" case shows.
     */
    private static Bundle heard(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    /**
     * The recogniser created most recently, which is the one the last started service made.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void replyRecogniserReportsResultNoResultOrRestart() {
        Gv6VoiceInputService service = Robolectric.buildService(Gv6VoiceInputService.class).create().get();
        service.onStartCommand(Gv6VoiceInputService.createIntent(app), 0, 1);
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnPartialResults(heard("See you"));
        // A partial result alone is reported as the text once 3600 ms pass, and the service then
        // stops itself.
        idleFor(3600);
        assertEquals("See you", results.get(0).text);
        assertTrue(shadowOf(service).isStoppedBySelf());

        service = Robolectric.buildService(Gv6VoiceInputService.class).create().get();
        service.onStartCommand(Gv6VoiceInputService.createIntent(app), 0, 1);
        recognizer().triggerOnReadyForSpeech(new Bundle());
        // A busy error on this recogniser produces a mode 2 event.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        assertEquals(2, results.get(1).mode);

        service = Robolectric.buildService(Gv6VoiceInputService.class).create().get();
        service.onStartCommand(Gv6VoiceInputService.createIntent(app), 0, 1);
        recognizer().triggerOnReadyForSpeech(new Bundle());
        // No result for 5.1 s produces a mode 1 event.
        idleFor(5100);
        assertEquals("nothing heard in 5 s", 1, results.get(2).mode);

        // over Bluetooth, a result before the SCO link is up still ends the link
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // With A2DP on, the start turns SCO on; a final result turns it off again.
        audio.setBluetoothA2dpOn(true);
        service = Robolectric.buildService(Gv6VoiceInputService.class).create().get();
        service.onStartCommand(Gv6VoiceInputService.createIntent(app), 0, 1);
        assertTrue(audio.isBluetoothScoOn());
        recognizer().triggerOnResults(heard("Yes"));
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void voiceInputListensAtOnceOrOnceTheHeadsetAudioIsUp() {
        VoiceInputService service = Robolectric.buildService(VoiceInputService.class).create().get();
        service.onStartCommand(new Intent(app, VoiceInputService.class), 0, 1);
        recognizer().triggerOnResults(heard("Yes", "Yeah"));
        assertEquals("Yes", results.get(0).text);
        // An empty result list gives mode 1.
        recognizer().triggerOnResults(heard());
        assertEquals(1, results.get(1).mode);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        assertEquals("busy: it listens again and reports nothing yet", 2, results.size());

        // The connected speaker is copied into headsetDevices so it also counts as a headset; the
        // service then starts no recognition until the headset audio-state broadcast arrives.
        connectSpeaker("SE-MS7BT", "F4:0E:11:00:00:01");
        BluetoothController.getInstance().headsetDevices.add(BluetoothController.getInstance().a2dpDevices.get(0));
        service = Robolectric.buildService(VoiceInputService.class).create().get();
        service.onStartCommand(new Intent(app, VoiceInputService.class), 0, 1);
        assertNull(recognizer().getLastRecognizerIntent());
        app.sendBroadcast(new Intent("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")
                .putExtra("android.bluetooth.profile.extra.STATE", 12)
                .putExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 11));
        idle();
        assertNotNull(recognizer().getLastRecognizerIntent());
    }

    @Test
    public void silenceEndsTheRecordingWhichIsUploadedAsAVoiceMessage() throws Exception {
        // AsyncTasks run inline on the calling thread, so the upload finishes before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File stored = new File(app.getCacheDir(), "server");
        // Uploads land under the cache directory; its URL is saved as the upload preference before
        // the service starts.
        VoiceUploadServer server = new VoiceUploadServer(stored);
        try {
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(str(R.string.pref_key_voice_upload_url), server.uploadUrl()).commit();
            VoiceRecordService service = Robolectric.buildService(VoiceRecordService.class).create().get();
            service.onStartCommand(VoiceRecordService.createIntent(app), 0, 1);
            // Reflection reaches the service's recorder and the listener it registered, so the
            // test can fire periodic notifications itself.
            Field field = VoiceRecordService.class.getDeclaredField("audioRecord");
            field.setAccessible(true);
            AudioRecord record = (AudioRecord) field.get(service);
            Field listenerField = AudioRecord.class.getDeclaredField("mPositionListener");
            listenerField.setAccessible(true);
            AudioRecord.OnRecordPositionUpdateListener listener =
                    (AudioRecord.OnRecordPositionUpdateListener) listenerField.get(record);
            final int[] level = {400}; // 0x0190: a low byte of 0x80 or more
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Fills every 16-bit sample little-endian, low byte at i and high byte at i+1.
                    for (int i = offset; i < offset + size; i += 2) {
                        data[i] = (byte) level[0];
                        data[i + 1] = (byte) (level[0] >> 8);
                    }
                    return size;
                }
            });
            for (int frame = 0; frame < 20; frame++) { // 5 s of 0.25 s buffers
                listener.onPeriodicNotification(record);
            }
            assertFalse("a steady level of 400 is speech", shadowOf(service).isStoppedBySelf());
            level[0] = 0;
            // At 0.25 s per callback, 2 s of silence is eight callbacks; the bound of 1000 only
            // keeps the loop finite.
            for (int frame = 0; frame < 1000 && !shadowOf(service).isStoppedBySelf(); frame++) {
                listener.onPeriodicNotification(record); // the host's periodic callback
            }
            assertTrue("2 s of silence ends it", shadowOf(service).isStoppedBySelf());
            // Runs the posted work: first a mode 3 event, then the upload of one stored file.
            idle();
            assertEquals(3, results.get(0).mode);
            assertEquals(1, server.storedFiles().length);
            // ISO-8859-1 maps each byte to one char, so the header checks match the stored bytes
            // exactly.
            String wav = new String(java.nio.file.Files.readAllBytes(server.storedFiles()[0].toPath()), "ISO-8859-1");
            assertTrue(wav.startsWith("RIFF") && wav.contains("WAVEfmt "));
            // The final event is mode 0, with text built from voice_message_format and the local
            // server's URL.
            assertEquals(0, results.get(1).mode);
            assertTrue(results.get(1).text.startsWith(str(R.string.voice_message_format, "\uD83C\uDFA7: http://localhost:")));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
