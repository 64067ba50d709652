/*
 * Announces speaker connection and disconnection to the rest of the app as broadcasts with fixed
 * action strings. Receivers must filter on these exact actions.
 */
package jp.melvalia.speaker.feature.bluetooth;

import android.content.Context;
import android.content.Intent;

import jp.melvalia.speaker.util.AppLog;

public class ConnectionEvents {
    private static final String tag = AppLog.getTag(ConnectionEvents.class);

    public static void sendConnectedBroadcast(final Context context) {
        context.sendBroadcast(new Intent("jp.melvalia.aplay.ACTION_CONNECTED_EVENT"));
    }

    public static void sendDisconnectedBroadcast(final Context context) {
        context.sendBroadcast(new Intent("jp.melvalia.aplay.ACTION_DISCONNECTED_EVENT"));
    }
}
