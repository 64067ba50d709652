/*
 * State that hands its stored intent to the controller on entry, stops the controller on exit, and
 * always resolves to the finish state next.
 */
package jp.melvalia.speaker.handler;

import android.content.Intent;

import jp.melvalia.speaker.speech.SpeechController;

public final class IntentHandler extends Handler2 {
    private final Intent intent;

    public IntentHandler(Intent intent) {
        this.intent = intent;
    }

    @Override
    public final Handler2 resolveNext(Intent intent) {
        return new FinishHandler();
    }

    @Override
    public final void enter(SpeechController actions) {
        actions.handleIntent(intent);
    }

    @Override
    public final void exit(SpeechController actions) {
        actions.stop();
    }
}
