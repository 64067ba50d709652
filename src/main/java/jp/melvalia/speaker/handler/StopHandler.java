/*
 * State that pauses the controller on entry, stops it on exit, and always resolves to the finish
 * state.
 */
package jp.melvalia.speaker.handler;

import android.content.Intent;

import jp.melvalia.speaker.speech.SpeechController;

public final class StopHandler extends Handler2 {

    @Override
    public final Handler2 resolveNext(Intent intent) {
        return new FinishHandler();
    }

    @Override
    public final void enter(SpeechController actions) {
        actions.pause();
    }

    @Override
    public final void exit(SpeechController actions) {
        actions.stop();
    }
}
