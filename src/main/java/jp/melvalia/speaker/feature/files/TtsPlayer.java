/*
 * Speaks text through Android's TextToSpeech engine. initialize replaces any existing engine and
 * registers an utterance listener; the engine later calls onInit, which picks a usable locale and
 * reports readiness through the StateListener. prepareText substitutes katakana readings for
 * certain Latin words when the default language is Japanese and stores the result, and speak
 * flushes the queue and speaks that text at the current volume. Utterance completion, utterance
 * errors and a speak call returning ERROR all end in the stored DoneListener; when no usable
 * language is found or setLanguage throws, the engine is shut down and cleared.
 */
package jp.melvalia.speaker.feature.files;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;
import java.util.Set;

import jp.melvalia.speaker.event.BufferSize;
import jp.melvalia.speaker.util.AppLog;

public class TtsPlayer
        implements TextToSpeech.OnInitListener, TtsEngine {
    private static final String TAG = AppLog.getTag(TtsPlayer.class);

    private Context context;

    private TextToSpeech tts;
    /**
     * Captured once from the default locale at construction; prepareText compares it against
     * Japanese, so a later locale change is not seen by this instance.
     */
    private String language;
    /**
     * Passed to the engine as the volume parameter on each speak call, where 1.0 is full volume;
     * the value is not range-checked here.
     */
    private float volume = 1.0f;

    private StateListener stateListener;

    private DoneListener doneListener;

    /**
     * Stored by prepareText and read by speak, so prepareText must run first for anything to be
     * spoken.
     */
    private String text;

    public TtsPlayer(Context context) {
        this.context = context;
        this.language = Locale.getDefault().getLanguage();
    }

    private void notifyState(boolean initialized) {
        if (stateListener != null) {
            stateListener.onStateChanged(this, initialized);
        }
    }

    private void notifyDone() {
        if (doneListener != null) {
            doneListener.onDone();
        }
    }

    @Override
    public final void applySystemPitch() {
        try {
            // Only on API 25 and below is the secure setting read; on newer releases this does
            // nothing. The setting is divided by 100, so a stored 150 becomes a pitch of 1.5.
            if (tts != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                float pitch =
                        Settings.Secure.getFloat(context.getContentResolver(),
                                                 Settings.Secure.TTS_DEFAULT_PITCH);
                tts.setPitch((float) (pitch / 100.0));
            }
        } catch (NullPointerException e) {
            //ignored
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            //ignored
        }
    }

    @Override
    public final void setVolume(float newVolume) {
        volume = newVolume;
    }

    @Override
    public final void prepareText(String input, TextReadyListener listener) {
        // Readings are substituted only when the language captured at construction is Japanese;
        // each (?i) pattern ignores case, while DAP matches upper case only.
        if (TextUtils.equals(language, Locale.JAPANESE.getLanguage())) {
            // Replace Latin words with Japanese readings
            text = input
                    .replaceAll("(?i)Acme", "アクメ")
                    .replaceAll("(?i)APlay", "エープレイ")

                    .replaceAll("(?i)Notification", "ノーティフィケーション")
                    .replaceAll("(?i)Globex", "グローベックス")
                    .replaceAll("(?i)Initech", "イニテック")
                    .replaceAll("DAP", "ディーエーピー")

                    .replaceAll("(?i)HF Player", "HFプレイヤー");
        } else {
            text = input;
        }

        // The listener runs synchronously on the calling thread, after text is already stored, so
        // it may call speak directly.
        if (listener != null) {
            listener.onTextReady(this);
        }
    }

    /**
     * TextToSpeech helper method to fire TTS
     */
    @Override
    public final void speak(DoneListener listener) {
        // exec TTS
        doneListener = listener;
        // With empty text or no engine nothing is queued, and the listener stored above is not
        // called from here.
        if (!TextUtils.isEmpty(text) && tts != null) {
            Bundle options = new Bundle();
            options.putFloat("volume", volume);
            // QUEUE_FLUSH drops anything still queued or playing before this utterance starts.
            int result =
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, options, text /*text as utterance id*/);
            // ERROR means nothing was queued and no progress callback will follow, so done is
            // reported here to keep the caller from waiting.
            if (result == TextToSpeech.ERROR) {
                AppLog.logError(TAG, "Executes TTS: Error");
                notifyDone();
            }
        }
    }

    @Override
    public final void initialize(StateListener listener) {
        stateListener = listener;

        // An earlier engine is shut down before being replaced, so this object never holds two
        // engines at once.
        if (tts != null) {
            tts.shutdown();
        }

        // Construction returns before the engine is ready; onInit runs later, and only then is
        // stateListener told the outcome.
        tts = new TextToSpeech(context, this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // The utterance id is ignored; done goes to whichever DoneListener the latest
                // speak call stored.
                notifyDone();
            }

            @Override
            public void onError(String utteranceId) {
                AppLog.logError(TAG, "onError speak");
                notifyDone();

                // Besides reporting done, an error posts a BufferSize event on the default
                // EventBus for its subscribers.
                EventBus.getDefault().post(new BufferSize());
            }
        });
    }

    @Override
    public final void stop() {
        // Does nothing before initialize or after onInit has cleared the engine.
        if (tts != null) {
            tts.stop();
        }
    }

    @Override
    public void onInit(int status) {
        // see if the Text to Speech object was created without error
        if (status == TextToSpeech.SUCCESS && tts != null) {

            Locale defaultLocale = Locale.getDefault();
            Locale validLocale = defaultLocale;

            // A negative availability code means the default locale lacks data or is unsupported,
            // so the first language the engine offers is used instead; the set's iteration order
            // decides which one.
            if (tts.isLanguageAvailable(defaultLocale) < 0) {
                try {
                    //ja-JPは使用不可の端末は存在する
                    Set<Locale> locales = tts.getAvailableLanguages();
                    validLocale = (locales != null && !locales.isEmpty())
                            ? locales.iterator().next() : null;
                } catch (NullPointerException e) {
                    validLocale = null;
                }
            }

            if (validLocale == null) {
                AppLog.println(TAG, Log.WARN, null, new Object[] {"TTS: not available language"});
                // With tts shut down and cleared, speak, stop and applySystemPitch do nothing until
                // initialize is called again.
                tts.shutdown();
                tts = null;
                notifyState(false);

            } else {
                // set the desired language; if it fails, we cannot use Text to Speech
                try {
                    // The return code of setLanguage is not checked; only an
                    // IllegalArgumentException counts as failure here.
                    tts.setLanguage(validLocale);
                } catch (IllegalArgumentException e) {
                    tts.shutdown();
                    tts = null;
                    notifyState(false);
                    return;
                }

                // once we reach this place, we're fully initialized successfully
                notifyState(true);
            }

        } else {
            // something went wrong :(
            AppLog.logError(TAG, "TTS: failed to initialize");
            // In this branch the engine object is kept rather than shut down, and the listener is
            // told it is not initialized.
            notifyState(false);
        }
    }
}
