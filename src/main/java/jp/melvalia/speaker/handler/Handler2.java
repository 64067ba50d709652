/*
 * Base speech-controller state with empty enter and exit hooks and no next state by default;
 * subclasses override only what they need.
 */
package jp.melvalia.speaker.handler;

import android.content.Intent;

import jp.melvalia.speaker.speech.SpeechController;
import lib.fsm.api.State;

public abstract class Handler2 implements State<SpeechController> {
    // No transition by default
    public Handler2 resolveNext(Intent intent) {
        return null;
    }

    @Override
    public void enter(SpeechController actions) {
    }

    @Override
    public void exit(SpeechController actions) {
    }
}
