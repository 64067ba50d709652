/*
 * Records one clip of 16-bit mono 44.1 kHz microphone audio per service instance, converts it to
 * WAV and uploads it, posting ScanKey events for the user. onCreate opens a temporary raw file and
 * an AudioRecord whose periodic notification is the main loop: each one measures loudness, appends
 * the shared buffer to the file and then either reads the next buffer or stops. Recording stops
 * after about 2 s of continuous quiet or 15 s in total. stopRecording then releases the recorder
 * and wraps the raw bytes in a WAV header. UploadTask posts the file in the background and turns
 * the JSON reply into a formatted message, or into a null ScanKey on any failure.
 */
package jp.melvalia.speaker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.onkyo.pioneer.notificationapp.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.melvalia.speaker.event.ScanKey;
import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.AudioDevices;
import jp.melvalia.speaker.util.Secrets;
import jp.melvalia.speaker.util.SoundPlayer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRecordService extends Service {

    /**
     * Size in bytes and device dependent. Because each mono 16-bit sample takes 2 bytes,
     * bufferSize / 2 is the number of samples per buffer, which the timing math and the
     * notification period rely on.
     */
    private static final int bufferSize = AudioRecord.getMinBufferSize(44100,
                                                                       AudioFormat.CHANNEL_IN_MONO,
                                                                       AudioFormat.ENCODING_PCM_16BIT);
    private static final String TAG = AppLog.getTag(VoiceRecordService.class);
    private AudioRecord audioRecord;
    /**
     * A single buffer is reused: each notification writes its current contents to the file and
     * then refills it with read.
     */
    private byte buffer[] = new byte[bufferSize];
    /**
     * frameCount counts buffers written; silentFrameCount counts consecutive quiet buffers and is
     * reset by any loud one.
     */
    private int frameCount = 0;
    private int silentFrameCount = 0;
    private File pcmFile;
    private DataOutputStream pcmOutput;
    private AudioManager audioManager;
    private SoundPlayer player;

    public static Intent createIntent(Context context) {
        return new Intent(context, VoiceRecordService.class);
    }

    /**
     * Little-endian, as WAV requires: DataOutputStream.write(int) keeps only the low 8 bits, so
     * the shifts emit the lowest byte first. For example, 44100 (0x0000AC44) becomes 44 AC 00 00.
     * DataOutputStream.writeInt would write big-endian instead.
     */
    private static void writeInt(final DataOutputStream output,
                                 final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * Writes only the low byte of each char, which is enough for the four-letter chunk tags.
     */
    private static void writeAscii(final DataOutputStream output,
                                   final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    /**
     * Same little-endian byte order as writeInt, for 16-bit header fields.
     */
    private static void writeShort(final DataOutputStream output,
                                   final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Tears down routing, the recorder and the raw stream, then returns the new WAV file, or null
     * when there is no raw file or an IOException occurs. Because audioRecord and pcmFile are
     * cleared, a second call, such as the one from onDestroy after the listener stopped, does the
     * teardown only and returns null.
     */
    protected final File stopRecording() {
        // Communication mode is what onStartCommand sets when Bluetooth is connected, so this
        // undoes that routing.
        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }

        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }

        if (pcmOutput != null) {
            try {
                pcmOutput.close();
            } catch (IOException e) {
                // 無視
            }
        }

        if ((pcmFile != null) && pcmFile.exists()) {
            File rawFile = pcmFile;
            try {
                final File wavFile = File.createTempFile("voice.wav",
                                                         null,
                                                         getCacheDir());
                // Used only as the initial capacity of the in-memory copy.
                final int rawSize = (int) rawFile.length();
                final byte[] data;
                {
                    DataInputStream input = null;
                    ByteArrayOutputStream output = null;
                    try {
                        byte[] buffer = new byte[8192];
                        input = new DataInputStream(new FileInputStream(rawFile));
                        output = new ByteArrayOutputStream(rawSize);
                        int numBytesRead;
                        while ((numBytesRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, numBytesRead);
                        }
                        data = output.toByteArray();
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                // 処理なし
                            }
                        }
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException e) {
                                // 処理なし
                            }
                        }
                        // The raw file is deleted in the finally block even if reading it failed,
                        // so only the WAV file can remain afterwards.
                        if (!rawFile.delete()) {
                            AppLog.logWarning(TAG, "rawFile.delete() error");
                        }
                    }
                }
                final int dataSize = data.length;

                // The RIFF size counts the whole file except the 8 bytes of "RIFF" and this field,
                // out of the 44-byte header. For example, 1 s of audio gives 88200 data bytes and
                // a RIFF size of 88236.
                final int totalSize = dataSize + 44 - 8;
                final DataOutputStream output = new DataOutputStream(
                    new FileOutputStream(wavFile));
                try {
                    writeAscii(output, "RIFF");
                    writeInt(output, totalSize);
                    writeAscii(output, "WAVE");
                    writeAscii(output, "fmt ");
                    // The fmt chunk fields are: size 16, PCM format 1, one channel, 44100 Hz, byte
                    // rate 44100 * 2 = 88200, block align 2 and 16 bits. They must match the
                    // AudioRecord settings in onCreate.
                    writeInt(output, 16);
                    writeShort(output, (short) 1);
                    writeShort(output, (short) 1);
                    writeInt(output, 44100);
                    writeInt(output, 44100 * 2);
                    writeShort(output, (short) 2);
                    writeShort(output, (short) 16);
                    writeAscii(output, "data");
                    writeInt(output, dataSize);
                    output.write(data);
                } finally {
                    try {
                        output.close();
                    } catch (IOException e) {
                        // 処理なし
                    }
                }

                // The caller owns the returned file; UploadTask deletes it once the upload attempt
                // ends.
                return wavFile;
            } catch (IOException e) {
                AppLog.logThrowable(TAG, e, new Object[0]);
            } finally {
                // Cleared on success and on failure alike, so no later call converts the same
                // recording again.
                pcmFile = null;
            }
        }

        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try {
            // Created once per service instance in the cache directory, so each instance records
            // into one raw file.
            pcmFile = File.createTempFile("voice.pcm", null, getCacheDir());
            pcmOutput = new DataOutputStream(new FileOutputStream(pcmFile));
        } catch (IOException e) {
            AppLog.logThrowable(TAG, e, new Object[0]);
        }

        // These rate, channel and encoding values must stay in step with the WAV header written in
        // stopRecording.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                      44100,
                                      AudioFormat.CHANNEL_IN_MONO,
                                      AudioFormat.ENCODING_PCM_16BIT,
                                      bufferSize);
        audioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
            @Override
            public final void
            onPeriodicNotification(AudioRecord recorder) {

                // Takes the peak of positive samples only: each little-endian byte pair is cast to
                // a signed short, and since max starts at 0, negative values never raise it. For
                // example, bytes 0x2C, 0x01 give 300, which counts as loud.
                int max = 0;
                for (int i = 0; i < buffer.length; i += 2) {
                    int val = (buffer[i + 1] << 8) | (buffer[i] & 0xff);
                    max = Math.max((short) val, max);
                }
                if (max < 300) {
                    silentFrameCount++;
                } else {
                    silentFrameCount = 0;
                }

                try {
                    pcmOutput.write(buffer);
                } catch (IOException e) {
                    AppLog.logThrowable(TAG, e, new Object[0]);
                }
                frameCount++;

                // Example with bufferSize 3584: each buffer holds 1792 samples, about 0.0406 s. It
                // takes 50 quiet buffers in a row to reach 2 s, since 49 give about 1.99 s. The 15
                // s limit is reached when frameCount + 1 hits 370, because this count includes the
                // buffer about to be read.
                final float timeOfCurrBuffer =
                    (frameCount + 1) * bufferSize / 2 / (float) (44100);
                final float timeOfSilentBuffer =
                    silentFrameCount * bufferSize / 2 / (float) (44100);
                // On either limit the listener stops, converts, uploads or posts a null result,
                // and then stops the service; onDestroy's own stopRecording call then finds
                // nothing left to do.
                if ((timeOfSilentBuffer >= 2) || (timeOfCurrBuffer >= 15)) {
                    final File wavFile = stopRecording();
                    if ((wavFile != null) && wavFile.exists()) {
                        // Notify User State
                        EventBus.getDefault().post(new ScanKey());

                        // The task keeps the application context, which it still needs in
                        // onPostExecute after this service has stopped itself.
                        new UploadTask(getApplicationContext()).execute(wavFile);
                    } else {
                        EventBus.getDefault().post(new ScanKey(null));
                    }
                    stopSelf();
                } else {
                    // もう一回読み込みを行う。
                    audioRecord.read(buffer, 0, buffer.length);
                }
            }

            @Override
            public final void onMarkerReached(AudioRecord recorder) {
                // 処理なし
            }
        });
        // bufferSize / 2 frames is exactly one full buffer of mono 16-bit audio, so there is one
        // notification per buffer.
        audioRecord.setPositionNotificationPeriod(bufferSize / 2);
    }

    @Override
    public void onDestroy() {
        // Also covers a service stopped before either limit was reached, in which case the raw
        // file is still converted but the result is ignored.
        stopRecording();
        if (player != null) {
            player.soundPool.release();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // SCO is switched on before the mode check below, so a connected Bluetooth device leads to
        // the player built with 2.
        if (AudioDevices.isBluetoothConnected(this)) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
        if (audioManager.getMode() == AudioManager.MODE_NORMAL) {
            player = new SoundPlayer(this, 1);
        } else {
            player = new SoundPlayer(this, 2);
        }
        player.playSound(R.raw.starforce_openvr);

        // From here on, the periodic notifications drive all reading, writing and stopping.
        audioRecord.startRecording();

        return START_STICKY;
    }

    /**
     * A static nested class, so it keeps no reference to the service, only the context passed in.
     */
    private static final class UploadTask extends AsyncTask<File, Void, String> {

        private final Context appContext;

        UploadTask(Context context) {
            appContext = context;
        }

        private static String uploadFile(File file) {
            // A multipart form with a "pass" field taken from Secrets.getSecret(16) and the WAV
            // file sent as audio/wave.
            final RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("pass", Secrets.getSecret(16))
                .addFormDataPart("file",
                                 file.getName(),
                                 RequestBody.create(
                                     MediaType.parse("audio/wave"),
                                     file))
                .build();
            final OkHttpClient client = new OkHttpClient();
            final Context context = AppContext.getApplicationContext();
            // The upload URL is read from the default shared preferences under the key named by
            // the preference resource, with a fixed fallback when it is unset.
            final Request request = new Request.Builder()
                .url(PreferenceManager.getDefaultSharedPreferences(context).getString(
                    context.getString(R.string.pref_key_voice_upload_url), "https://bot-api.example/voice/upload"))
                .post(body)
                .build();

            try {
                Response response = client.newCall(request).execute();
                // A non-2xx reply is logged and closed and yields null, and so does any exception.
                // The finally block deletes the WAV file on every path, success included.
                if (!response.isSuccessful()) {
                    AppLog.logError(TAG, "post failed: " + response);
                    response.close();
                    return null;
                }
                AppLog.logInfo(TAG, "res: " + response.body());
                // The earlier log prints the body object, not its text, so the body is still
                // unread here and can be consumed this one time.
                return response.body().string();
            } catch (Exception e) {
                AppLog.logThrowable(TAG, e, new Object[0]);
            } finally {
                if (!file.delete()) {
                    AppLog.logWarning(TAG, "uploadFile.delete() error");
                }
            }
            return null;
        }

        @Override
        protected String doInBackground(File... files) {
            // Only the first file is uploaded; the service passes exactly one.
            return uploadFile(files[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.logInfo(TAG, "onPostExecute");
            // A null or empty result means the upload failed, which is reported with a null
            // ScanKey.
            if (TextUtils.isEmpty(result)) {
                EventBus.getDefault().post(new ScanKey(null));
            } else {
                try {
                    final JSONObject root = new JSONObject(result);
                    // getString throws when a key is missing, so both "player" and "transcript"
                    // are required, and a missing one ends in a null ScanKey.
                    final String url = root.getString("player");
                    final String transcript = root.getString("transcript");
                    AppLog.logInfo(TAG, "File upload succeeded url: " + url +
                                     ", transcript: " + transcript);
                    // The message is one formatted resource string whose single argument is a
                    // fixed prefix plus the URL, with the transcript added on a new line only when
                    // it is non-empty.
                    EventBus.getDefault().post(
                        new ScanKey(
                            appContext.getString(
                                R.string.voice_message_format,
                                "\uD83C\uDFA7: " + url +
                                (TextUtils.isEmpty(transcript) ? ""
                                 : "\n" + transcript))));
                } catch (JSONException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new ScanKey(null));
                }
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
