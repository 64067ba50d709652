/*
 * Contract shared by both speech players: initialize reports readiness through StateListener,
 * prepareText stores text and calls TextReadyListener, then speak plays the stored text and
 * reports through DoneListener.
 */
package jp.melvalia.speaker.feature.files;

public interface TtsEngine {
    interface StateListener {
        void onStateChanged(TtsEngine source, boolean isInitialized);
    }

    interface TextReadyListener {
        void onTextReady(TtsEngine source);
    }

    interface DoneListener {
        void onDone();
    }

    void stop();

    void initialize(StateListener listener);

    void speak(DoneListener listener);

    void prepareText(String text, TextReadyListener listener);

    void setVolume(float volume);

    void applySystemPitch();
}
