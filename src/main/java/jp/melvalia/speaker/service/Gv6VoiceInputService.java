/*
 * Runs a speech-recognition session and posts the outcome as a ScanKey event, routing audio over
 * Bluetooth SCO when a Bluetooth device is connected. Without the record-audio permission it posts
 * ScanKey(false) and starts no session. The result, no-result and restart callbacks from the base
 * class all lead to finishSession, which acts only once, restores the audio mode and stops SCO. If
 * SCO is still connected at that point, the result is held until ScoStateReceiver sees SCO leave
 * the connected state, and only then is it posted and the service stopped.
 */
package jp.melvalia.speaker.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.event.ScanKey;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.AudioDevices;
import jp.melvalia.speaker.util.SoundPlayer;

import org.greenrobot.eventbus.EventBus;

public class Gv6VoiceInputService extends SpeechRecognitionService {
    private static final String TAG = AppLog.getTag(Gv6VoiceInputService.class);

    private SoundPlayer soundPlayer;
    private AudioManager audioManager;
    /**
     * Registered only when SCO is usable off call, so it can stay null; onDestroy unregisters it
     * only when it was set.
     */
    private ScoStateReceiver scoReceiver;
    /**
     * Follows the latest SCO broadcast: true only while the reported state is CONNECTED.
     */
    private boolean scoConnected = false;
    /**
     * Text from onResult; it stays null after a no-result or a restart.
     */
    private String pendingResult = null;
    /**
     * Set by the first finishSession call, after which later calls return at once; the receiver
     * reads it to decide whether to post the held result.
     */
    private boolean finished = false;
    /**
     * True only after onRestartRequired; postResult sends it in ScanKey when there is no text.
     */
    private boolean cancelled = false;

    public static Intent createIntent(Context context) {
        return new Intent(context, Gv6VoiceInputService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            EventBus.getDefault().post(new ScanKey(false));
            return START_NOT_STICKY;
        }
        // SCO is started only for a connected Bluetooth device. Otherwise communication mode is
        // never set, which also means onReadyForSpeech skips the cue sound.
        if (AudioDevices.isBluetoothConnected(this)) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
        startListening();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isBluetoothScoAvailableOffCall()) {
            scoReceiver = new ScoStateReceiver();
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            registerReceiver(scoReceiver, filter);
        } else {
            AppLog.logError(TAG, "Bluetooth SCO can not be used for audio when not in call !!");
        }

        final Context context = getApplicationContext();
        soundPlayer = new SoundPlayer(context, AudioManager.STREAM_RING);
    }

    @Override
    public void onDestroy() {
        soundPlayer.soundPool.release();
        if (scoReceiver != null) {
            unregisterReceiver(scoReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        super.onReadyForSpeech(params);
        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            soundPlayer.playSound(R.raw.starforce_openvr);
        } else {
            // audio mode is not IN_COMMUNICATION, so the sound effect is skipped
            AppLog.println(TAG, Log.WARN, null, "Not ready for audio mode to IN_COMMUNICATION");
        }
    }

    @Override
    protected final void onResult(String result) {
        pendingResult = result;
        finishSession();
    }

    @Override
    protected final void onNoResult() {
        finishSession();
    }

    @Override
    protected final void onRestartRequired() {
        // Marks the session as cancelled so postResult reports true instead of text.
        cancelled = true;
        finishSession();
    }

    private void postResult() {
        if (pendingResult != null) {
            EventBus.getDefault().post(new ScanKey(pendingResult));
        } else {
            EventBus.getDefault().post(new ScanKey(cancelled));
        }
    }

    private void finishSession() {
        if (!finished) {
            finished = true;
            if (AudioDevices.isBluetoothConnected(this)) {
                // The mode is reset only while it is still communication; any other mode is left
                // as it is.
                if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }

                // SCO is stopped even while it is still connecting, or it would come up after
                // the service has stopped.
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);

                // wait for the SCO disconnection before posting the result
                if (scoConnected) {
                    return;
                }
            }
            // Reached when Bluetooth is not connected or SCO is not connected: the result is
            // posted at once and the service stops.
            postResult();
            stopSelf();
        }
    }

    private final class ScoStateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

                switch (state) {
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        AppLog.println(TAG, Log.INFO, null, "SCO_AUDIO_STATE_DISCONNECTED");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        AppLog.println(TAG, Log.INFO, null, "SCO_AUDIO_STATE_CONNECTED");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        AppLog.println(TAG, Log.INFO, null, "SCO_AUDIO_STATE_CONNECTING");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_ERROR:
                    default:
                        AppLog.logError(TAG, "SCO_AUDIO_STATE_ERROR");
                        break;
                }
                // Any state other than CONNECTED, including CONNECTING and errors, counts as not
                // connected; once the session has finished, that state releases the held result.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    scoConnected = true;
                } else {
                    scoConnected = false;
                    if (finished) {
                        postResult();
                        stopSelf();
                    }
                }
            }
        }
    }
}
