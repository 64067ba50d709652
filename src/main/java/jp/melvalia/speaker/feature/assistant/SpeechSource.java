/*
 * Contract for assistants that turn a context and trigger flags into text to speak.
 */
package jp.melvalia.speaker.feature.assistant;

import android.content.Context;

public interface SpeechSource {
    String buildSpeechText(final Context context, final int triggerFlags);
}
