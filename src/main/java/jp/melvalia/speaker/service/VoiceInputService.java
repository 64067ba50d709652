/*
 * Runs one speech-recognition pass per start request and posts its outcome on EventBus as a
 * ScanKey, carrying either the top recognized text or null. onStartCommand decides whether a
 * connected headset should carry the audio. Without a headset it starts listening at once. With a
 * headset it first turns on Bluetooth SCO and waits for a Flag event before listening. The
 * RecognitionListener callbacks then post exactly one outcome per pass, except for a busy restart
 * and an early no-match, and tear SCO down once the pass is over.
 */
package jp.melvalia.speaker.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import jp.melvalia.speaker.event.Flag;
import jp.melvalia.speaker.event.ScanKey;
import jp.melvalia.speaker.feature.bluetooth2.BluetoothController;
import jp.melvalia.speaker.util.AppLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceInputService extends Service implements RecognitionListener {

    private static final String TAG = AppLog.getTag(VoiceInputService.class);
    private SpeechRecognizer recognizer;
    /**
     * Cleared by startListening and set by onReadyForSpeech; onError uses it to drop a no-match
     * error that arrives before the current pass was ready.
     */
    private boolean listening = false;
    /**
     * Set only in onCreate; once true, every start request just logs and nothing is listened for.
     */
    private boolean unavailable = false;
    /**
     * Recomputed on each start request; it decides whether listening waits for the Flag event and
     * whether SCO is stopped after the outcome.
     */
    private boolean useBluetoothSco = false;

    private BluetoothDevice bluetoothDevice = null;
    private BluetoothController headsetManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created even when recognition is unavailable, so onDestroy can cancel and destroy it
        // unconditionally.
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            // Posts an immediate null result so a subscriber waiting on this service still gets an
            // answer, although no pass will ever run.
            postEmptyResult();
            unavailable = true;
        } else {
            recognizer.setRecognitionListener(this);
            headsetManager = BluetoothController.getInstance();
            // Registers only when recognition is available, so headsetManager stays null otherwise
            // and Flag events never reach this instance.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        recognizer.cancel();
        recognizer.destroy();
        // Resets the audio mode and SCO on every destroy, whether or not this instance turned SCO
        // on.
        stopBluetoothSco();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A ScanKey with a null value is the no-result outcome shared by unavailability, errors, empty
     * result lists and a missing SCO route.
     */
    private static void postEmptyResult() {
        EventBus.getDefault().post(new ScanKey(null));
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        listening = true;

        if (useBluetoothSco) {
            AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // SCO was requested but AudioManager reports it off once the recognizer is ready, so
            // this pass is abandoned with a null result.
            if (!audioManager.isBluetoothScoOn()) {
                AppLog.logWarning(TAG, "Headsetの音声経路が準備できてない");
                postEmptyResult();
                // Cancelled, so the ended pass reports no result or error of its own.
                recognizer.cancel();
            }
        }
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                AppLog.logError(TAG, "ERROR_AUDIO");
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                AppLog.logError(TAG, "ERROR_CLIENT");
                break;
            case SpeechRecognizer.ERROR_SERVER:
                AppLog.logError(TAG, "ERROR_SERVER");
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                AppLog.logError(TAG, "ERROR_SPEECH_TIMEOUT");
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                // No-match before onReadyForSpeech in the current pass returns quietly: no null
                // result is posted and SCO stays on. After ready it falls through to the shared
                // ending below.
                if (!listening) {
                    return;
                }
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                AppLog.logError(TAG, "ERROR_RECOGNIZER_BUSY");
                // Busy: cancels and restarts the session, which reports its own outcome, so SCO
                // stays up and no result is posted here.
                recognizer.cancel();
                startListening();
                return;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                AppLog.logError(TAG, "ERROR_INSUFFICIENT_PERMISSIONS");
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                AppLog.logError(TAG, "ERROR_NETWORK");
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                AppLog.logError(TAG, "ERROR_NETWORK_TIMEOUT");
                break;
            default:
                AppLog.logError(TAG, "Unknown error code (" + error + ")");
                break;
        }

        // Every error that reaches here, including a no-match after ready, ends SCO if it was used
        // and posts one null result.
        if (useBluetoothSco) {
            stopBluetoothSco();
        }
        postEmptyResult();
    }

    @Override
    public void onResults(Bundle results) {
        // The recognizer orders hypotheses by confidence, so element 0 is the best guess; a
        // missing or empty list counts as no result.
        ArrayList<String> values = results.getStringArrayList
            (SpeechRecognizer.RESULTS_RECOGNITION);
        AppLog.logInfo(TAG, "results: " + values);
        if ((values == null) || values.isEmpty()) {
            postEmptyResult();
        } else {
            String val = values.get(0);
            EventBus.getDefault().post(new ScanKey(val));
        }
        // SCO is released after either outcome; listening is left as is until the next
        // startListening resets it.
        if (useBluetoothSco) {
            stopBluetoothSco();
        }
    }

    @Override
    public void onPartialResults(Bundle results) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // headsetManager is null when recognition is unavailable, which forces useBluetoothSco to
        // false.
        useBluetoothSco = ((headsetManager != null)
                           && headsetManager.hasConnectedHeadset());

        if (unavailable) {
            AppLog.logError(TAG, "isUnavailable");
        } else {
            // With a headset, listening does not start here; it waits for an enabled Flag event.
            // The mode is set to communication before SCO is started, and stopBluetoothSco undoes
            // both.
            if (useBluetoothSco) {
                AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            } else {
                startListening();
            }
        }

        // START_STICKY lets the system restart the service; a restart runs onStartCommand again,
        // which starts a new pass.
        return START_STICKY;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedHeadsetAudioSession(Flag flag) {
        if (flag.enabled && useBluetoothSco) {
            startListening();
        }
    }

    private void startListening() {
        // Reset before each pass, including the busy restart, so errors are judged against this
        // pass's ready state.
        listening = false;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Free-form model with no language extra, so the recognizer's default language applies.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }

    private void stopBluetoothSco() {
        AudioManager audioManager =
            (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Undoes onStartCommand's setup in reverse: normal mode, SCO stopped, then the SCO routing
        // flag cleared.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }
}
