/*
 * State whose entry starts the controller and which never transitions onward.
 */
package jp.melvalia.speaker.handler;

import jp.melvalia.speaker.speech.SpeechController;

public final class PauseHandler extends Handler2 {

    @Override
    public final void enter(SpeechController actions) {
        actions.start();
    }
}
