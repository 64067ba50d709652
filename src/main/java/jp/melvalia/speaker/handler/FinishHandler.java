/*
 * Terminal state whose entry shuts the speech controller down.
 */
package jp.melvalia.speaker.handler;

import jp.melvalia.speaker.speech.SpeechController;

public final class FinishHandler extends Handler2 {

    @Override
    public final void enter(SpeechController actions) {
        actions.shutdown();
    }
}
