/*
 * Plays text through the RISA engine, streaming 16-bit mono 44100 Hz PCM into an AudioTrack.
 * initialize looks up a license file through SaltedKeyStore, decrypts it, then loads the engine
 * database and user dictionary, copying them out of assets first when needed; the outcome reaches
 * the StateListener synchronously. prepareText folds accented Latin letters to plain ones and
 * stores the text, and speak then synthesizes it chunk by chunk on a new thread. The lock guards
 * audioTrack, shared by speak, the playback marker callback and releaseTrack; clearing it makes
 * the worker loop stop at its next check and the marker callback skip DoneListener.
 */
package jp.melvalia.speaker.feature.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.util.Log;

import com.onkyo.pioneer.notificationapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import jp.melvalia.speaker.secure.SaltedKeyStore;
import jp.melvalia.speaker.secure.SecureStore;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.Secrets;

import kr.co.voiceware.RISA;

public class VoiceTextEngine implements TtsEngine {
  private static final String TAG = AppLog.getTag(VoiceTextEngine.class);

  /**
   * Scale factors multiplied out in speak: speed by 100, pitch by 110 and volume by 200, so the
   * 1.0 defaults give 100, 110 and 200.
   */
  private float pitch = 1.0f, speed = 1.0f, volume = 1.0f;
  /**
   * Guards audioTrack and the engine calls in speak, so releaseTrack on another thread cannot
   * clear the track between a null check and its use.
   */
  private final Object lock = new Object();

  private AudioTrack audioTrack;
  /**
   * Set by loadDatabase and used both as the AudioTrack buffer size and as the minimum audio
   * written before the end marker is placed; it stays 0 until a load succeeds.
   */
  private int bufferSize;
  /**
   * Written by prepareText and read by the speak thread for each chunk.
   */
  private String text;

  /**
   * Returns true only when LOADTTS returns 0; a failed user dictionary load is logged but does not
   * change the result, and any exception makes it false.
   */
  private boolean loadDatabase(byte[] licenseInfo) {
    boolean ttsLoadSuccess = false;

    // Load TTS DB
    try {
      String engineVersion = RISA.GetVersion();
      (new Object[1])[0] = "engineVersion: " + engineVersion;

      // The database and dictionary are placed in the files directory first, since LOADTTS is
      // pointed at that directory.
      prepareFiles();

      Context context = AppContext.getApplicationContext();
      int retCode =
          RISA.LOADTTS(
              context.getFilesDir().getPath(),
              licenseInfo);

      if (retCode != 0) {
        com.a.a.a_2.a(Log.ERROR, TAG, "LOADTTS() error: " + retCode);
      } else {
        // Load User Dic
        String dicPath =
            new File(context.getFilesDir(), "user_dict.csv").getPath();
        retCode = RISA.LOADUserDict(1, dicPath);
        if (retCode == -2) {
          //過去にロード済み && 何か起きたので解放
          RISA.UNLOADUserDict(1);

          //再ロードをチャレンジ
          retCode = RISA.LOADUserDict(1, dicPath);
        }

        // Here a return of 1 is treated as success; any other code, including a second -2, only
        // logs a warning.
        if (retCode != 1) {
          // Continue executing
          AppLog.println(TAG, Log.WARN, null, new Object[] {"LOADUserDict() error: " + retCode});
        }

        // TextToBuffer min size
        RISA.a("", -1, -1,
                                      -1, -1, -1);
        // The size comes from TextToBufferRTN after the call above and is raised to at least the
        // AudioTrack minimum for the 44100 Hz mono 16-bit format used in speak.
        bufferSize = RISA.TextToBufferRTN();
        int minBufferSize = AudioTrack.getMinBufferSize(
            44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize < minBufferSize) {
          bufferSize = minBufferSize;
        }
        ttsLoadSuccess = true;
      }
    } catch (Exception e) {
      AppLog.logThrowable(TAG, e, new Object[] {"VoiceText Database load error"});
      ttsLoadSuccess = false;
    }

    return ttsLoadSuccess;
  }

  /**
   * Place voicetext DB & dict
   */
  public static void prepareFiles() throws IOException {
    Context context = AppContext.getApplicationContext();
    // Copy voicetext asset db
    File innerDb = new File(context.getFilesDir(), "tts_single_db_risa.vtdb");
    // The database is copied only when absent, so an existing file is reused as it is.
    if (!innerDb.exists()) {
      try (InputStream in = context.getResources().getAssets().open("tts_single_db_risa.vtdb");
           FileOutputStream fos = context.openFileOutput("tts_single_db_risa.vtdb", Context.MODE_PRIVATE)) {
        int length;
        byte[] buf = new byte[4096];
        while ((length = in.read(buf)) != -1) {
          fos.write(buf, 0, length);
        }
      } catch (IOException e) {
        // A partial copy is removed, so the next call copies the database again.
        innerDb.delete();
        throw e;
      }
    }

    // Copy voicetext user dic if missing or outdated
    Context dictContext = AppContext.getApplicationContext();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(dictContext);
    // The dictionary is rebuilt when the file is missing or the stored dictionary version is below
    // 2, the value UserDictExporter saves after a successful rename; a missing preference reads as
    // 0.
    if (!new File(dictContext.getFilesDir(), "user_dict.csv").exists()) {
      UserDictExporter.export();
    } else if (preferences.getInt(dictContext.getString(R.string.pref_key_vt_dict_version), 0) < 2) {
      UserDictExporter.export();
    }
  }

  @Override
  public final void applySystemPitch() {
    // Only speed is reset, to 1.0 (100 in speak); pitch is left unchanged.
    speed = 1.0f;
  }

  @Override
  public final void setVolume(float volume_) {
    volume = volume_;
  }

  @Override
  public final void prepareText(String input, TextReadyListener listener) {
    // A null input stores null; the listener is still called, and it must not be null since it is
    // invoked unconditionally.
    if (input == null) {
      text = null;
    } else {
      // Replace accented Latin chars with plain ones
      final char[]
          NORMAL_CHAR =
          {(char) 0xc0, (char) 0xe0, (char) 0xc8, (char) 0xe8, (char) 0xcc, (char) 0xec, (char) 0xd2,
           (char) 0xf2, (char) 0xd9, (char) 0xf9, (char) 0xc1, (char) 0xe1, (char) 0xc9, (char) 0xe9,
           (char) 0xcd, (char) 0xed, (char) 0xd3, (char) 0xf3, (char) 0xda, (char) 0xfa, (char) 0xdd,
           (char) 0xfd, (char) 0xc2, (char) 0xe2, (char) 0xca, (char) 0xea, (char) 0xce, (char) 0xee,
           (char) 0xd4, (char) 0xf4, (char) 0xdb, (char) 0xfb, (char) 0x176, (char) 0x177,
           (char) 0xc3, (char) 0xe3, (char) 0xd5, (char) 0xf5, (char) 0xd1, (char) 0xf1,

           (char) 0xc4, (char) 0xe4, (char) 0xcb, (char) 0xeb, (char) 0xcf, (char) 0xef, (char) 0xd6,
           (char) 0xf6, (char) 0xdc, (char) 0xfc, (char) 0x178, (char) 0xff, (char) 0xc5, (char) 0xe5,
           (char) 0xc7, (char) 0xe7,
           (char) 0x150, (char) 0x151, (char) 0x170, (char) 0x171};

      final char[]
          REPLACE_CHAR =
          {'A', 'a', 'E', 'e', 'I', 'i', 'O', 'o', 'U', 'u', 'A', 'a', 'E', 'e', 'I', 'i', 'O', 'o',
           'U', 'u', 'Y', 'y', 'A', 'a', 'E', 'e', 'I', 'i', 'O', 'o', 'U', 'u', 'Y', 'y', 'A', 'a',
           'O', 'o', 'N', 'n', 'A', 'a', 'E', 'e', 'I', 'i', 'O', 'o', 'U', 'u', 'Y', 'y',

           'A', 'a', 'C', 'c', 'O', 'o', 'U', 'u'};

      // Each char in NORMAL_CHAR maps to the char at the same index in REPLACE_CHAR; both arrays
      // have equal length, so any position indexOf finds is a valid REPLACE_CHAR index.
      final String normalChars = new String(NORMAL_CHAR);

      StringBuilder sb = new StringBuilder();

      // Convert to UTF-32code per Unicode so it can process Surrogate Pair
      final int strLen = input.length();
      int codePoint, charCount;
      for (int i = 0; i < strLen; i += charCount) {
        codePoint = input.codePointAt(i);
        charCount = Character.charCount(codePoint);

        // Only single-char code points are looked up; a surrogate pair is appended unchanged, so
        // indexOf never sees half a pair.
        if (charCount == 1) {
          int pos = normalChars.indexOf(codePoint);
          if (pos >= 0) {
            sb.append(REPLACE_CHAR[pos]);
          } else {
            sb.append(Character.toChars(codePoint));
          }
        } else {
          sb.append(Character.toChars(codePoint));
        }
      }

      text = sb.toString();
    }
    listener.onTextReady(this);
  }

  @Override
  public final void speak(DoneListener listener) {
    final DoneListener _listener = listener;

    // Each call starts its own thread and creates a fresh AudioTrack in the shared field, so a new
    // call replaces the track an earlier thread is using.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        byte[] buffer;

        synchronized (lock) {
          int streamType = AudioManager.STREAM_MUSIC;
          int streamMode = AudioTrack.MODE_STREAM;
          audioTrack =
              new AudioTrack(streamType, 44100, AudioFormat.CHANNEL_OUT_MONO,
                             AudioFormat.ENCODING_PCM_16BIT, bufferSize, streamMode);
          // The marker is set only after the last chunk is written; reaching it releases the track
          // and reports done, unless releaseTrack already cleared audioTrack, in which case
          // DoneListener is not called.
          audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
              (new Object[1])[0] = "onMarkerReached";
              if (audioTrack != null) {
                releaseTrack();

                if (_listener != null) {
                  _listener.onDone();
                }
              }
            }

            //do nothing
            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
          });

          // On these two failure paths the track is released and _listener is called directly, so
          // it must not be null.
          if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            com.a.a.a_2.a(Log.ERROR, TAG, "AudioTrack is not initialized");
            releaseTrack();
            _listener.onDone();

            return;
          }

          try {
            audioTrack.play();
          } catch (IllegalStateException e) {
            com.a.a.a_2.a(e);
            releaseTrack();
            _listener.onDone();

            return;
          }
        }

        // With the default factors these come out as speed 100, pitch 110 and volume 200.
        int speed = Math.round(VoiceTextEngine.this.speed * 100);
        int pitch = Math.round(VoiceTextEngine.this.pitch * 110);
        int volume = (int) (VoiceTextEngine.this.volume * 200);

        // Speed above 200 is capped at 200, and pitch is kept within 50 to 400, so the default 110
        // passes unchanged.
        speed = (speed < RISA.au) ? 50 : (speed > 200) ? 200 : speed;
        pitch = (pitch < 50) ? 50 :
            (pitch > 400) ? 400 : pitch;

        int dataPos = 0;
        // Passed as 0 on the first call and set to 1 after each chunk that does not end the loop.
        int create_stream = 0;

        int seqId = 0;
        while (true) {
          synchronized (lock) {
            if (audioTrack == null) {
              break;
            }
            buffer =
                RISA.a(text, create_stream, speed, pitch, volume,
                                         1);
            // A nonzero value ends the loop once this chunk is written; zero asks for another
            // chunk.
            seqId = RISA.TextToBufferRTN();
            // reset the engine and retry on this error
            if (seqId == -7) {
              RISA.a("", 2, -1, -1, -1,
                                           0);
              buffer =
                  RISA.a(text, create_stream, speed, pitch, volume,
                                           1);
              seqId = RISA.TextToBufferRTN();
            }
          }

          // A null buffer ends playback early: the track is released and done reported, so
          // _listener must not be null here either.
          if (buffer == null) {
            AppLog.logError(TAG, "Buffer Error: NULL : " + seqId);
            releaseTrack();
            _listener.onDone();

            break;
          }

          AudioTrack track;
          synchronized (lock) {
            if (audioTrack == null) {
              break;
            }
            // The track is copied out so the blocking streaming write runs without holding the
            // lock, letting stop release the track meanwhile.
            track = audioTrack;
          }
          track.write(buffer, 0, buffer.length);
          dataPos += buffer.length;

          if (seqId != 0) {
            // Short utterances are padded with silence up to bufferSize, e.g. 3000 bytes of speech
            // against a 4096-byte buffer get 1096 zero bytes, so the marker lies at least one full
            // buffer in.
            if (dataPos < bufferSize) {
              AudioTrack paddingTrack;
              synchronized (lock) {
                paddingTrack = audioTrack;
              }
              if (paddingTrack != null) {
                int padding = bufferSize - dataPos;
                paddingTrack.write(new byte[padding], 0, padding);
                dataPos += padding;
              }
            }

            synchronized (lock) {
              if (audioTrack != null) {
                // Marker positions count frames of two bytes each for mono 16-bit, so 8820 bytes
                // put the marker at frame 4410, 0.1 s at 44100 Hz.
                audioTrack.setNotificationMarkerPosition(dataPos / 2 /*bytes per sample*/);
              }
            }
            break;
          }

          create_stream = 1;
        }
      }
    });

    thread.start();
  }

  @Override
  public final void initialize(StateListener listener) {
    // open loads the engine with the license and reports the result; close reports failure and
    // clears the saved device. Both call the listener on the thread running initialize.
    SecureStore store = new SecureStore() {
      @Override
      public String getName() {
        return "voice_text";
      }

      @Override
      public void open() {
        String readBytes = Secrets.getSecret(81);
        byte[] partial = null;
        if (readBytes == null) {
          AppLog.logError(TAG, "Can't read license");
        } else {
          byte[] fromBytes = readBytes.getBytes();
          // The license text is copied into a zero-filled 2048-byte array, which is what
          // loadDatabase receives; a missing secret passes null instead.
          partial = new byte[2048];
          System.arraycopy(fromBytes, 0, partial, 0, fromBytes.length);
        }
        boolean isInitialized = loadDatabase(partial);

        if (listener != null) {
          listener.onStateChanged(VoiceTextEngine.this, isInitialized);
        }
      }

      @Override
      public void close() {
        AppLog.println(TAG, Log.WARN, null, new Object[] {"Not licensed"});

        if (listener != null) {
          listener.onStateChanged(VoiceTextEngine.this, false);
        }

        AplayDeviceHelper.clearSavedDevice();
      }
    };

    SaltedKeyStore keyStore =
        new SaltedKeyStore();

    Context context = AppContext.getApplicationContext();
    File file = null;
    try {
      // Either error while locating the key file is reported as unlicensed through close.
      file = keyStore.getFile(context, store.getName());
    } catch (IOException e) {
      store.close();
      return;
    } catch (NoSuchAlgorithmException e) {
      store.close();
      return;
    }

    // A missing license file is likewise reported as unlicensed.
    if (!file.exists()) {
      store.close();
      return;
    }

    // open runs only after decryptFile returns, and the database load, including any asset copy,
    // also runs on this calling thread.
    keyStore.keyStore.decryptFile(store.getName(), file);
    store.open();
  }

  @Override
  public final void stop() {
    releaseTrack();
  }

  /**
   * A second call finds audioTrack null and does nothing; clearing the field is what stops the
   * speak loop and the marker callback.
   */
  public final void releaseTrack() {
    synchronized (lock) {
      if (audioTrack != null) {
        audioTrack.release();
        audioTrack = null;
      }
    }
  }
}
