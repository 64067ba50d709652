/*
 * Routing state that turns any incoming intent into an intent-handling state.
 */
package jp.melvalia.speaker.handler;

import android.content.Intent;

public final class IntentRouteHandler extends Handler2 {

    @Override
    public final Handler2 resolveNext(Intent intent) {
        return new IntentHandler(intent);
    }
}
