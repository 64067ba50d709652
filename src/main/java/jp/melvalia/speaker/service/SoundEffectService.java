/*
 * Plays short feedback sounds from a started service. Each static request method sends an explicit
 * intent to this service whose action alone names the cue. onStartCommand maps the action to a raw
 * sound resource and plays it through the SoundPlayer built in onCreate. The stop action instead
 * stops every stream id the player lists in activeStreams, and onDestroy releases the player's
 * sound pool.
 */
package jp.melvalia.speaker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.IBinder;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.util.SoundPlayer;

public class SoundEffectService extends Service {

    // IPC
    private static final String ACTION_SKIP_SOUND = "jp.melvalia.speaker.ACTION_SKIP_SOUND";

    private static final String ACTION_CANCEL_SOUND = "jp.melvalia.speaker.ACTION_CANCEL_SOUND";
    private static final String ACTION_REPLY_SOUND = "jp.melvalia.speaker.ACTION_REPLY_SOUND";
    private static final String ACTION_LAUNCH_SOUND = "jp.melvalia.speaker.ACTION_LAUNCH_SOUND";
    private static final String ACTION_PREV_SOUND = "jp.melvalia.speaker.ACTION_PREV_SOUND";
    private static final String ACTION_STOP = "jp.melvalia.speaker.ACTION_STOP";

    /**
     * Built in onCreate, which always runs before the first onStartCommand of an instance, so
     * every request on that instance shares one player.
     */
    private SoundPlayer player;

    public static void requestLaunchSound(
            Context context) {
        final Intent i = buildIntent(context);
        i.setAction(ACTION_LAUNCH_SOUND);
        // If the service is already running, startService delivers one more onStartCommand to that
        // instance instead of creating a second one.
        context.startService(i);
    }

    public static void requestSkipSound(
            Context context) {
        final Intent i = buildIntent(context);
        i.setAction(ACTION_SKIP_SOUND);
        context.startService(i);
    }

    public static void requestPrevSound(
            Context context) {
        final Intent i = buildIntent(context);
        i.setAction(ACTION_PREV_SOUND);
        context.startService(i);
    }

    public static void requestCancelSound(
            Context context) {
        final Intent i = buildIntent(context);
        i.setAction(ACTION_CANCEL_SOUND);
        context.startService(i);
    }

    public static void requestReplySound(
            Context context) {
        final Intent i = buildIntent(context);
        i.setAction(ACTION_REPLY_SOUND);
        context.startService(i);
    }

    public static void requestStop(
            Context context) {
        final Intent i = buildIntent(context);
        i.setAction(ACTION_STOP);
        context.startService(i);
    }

    /**
     * Explicit component intent, so the request reaches only this service class.
     */
    private static Intent buildIntent(Context context) {
        return new Intent(context, SoundEffectService.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        player = new SoundPlayer(context, AudioAttributes.USAGE_MEDIA);
    }

    @Override
    public void onDestroy() {
        player.soundPool.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system can restart the service and deliver a null intent; that
        // case, and any unknown action, plays nothing.
        final String action = (intent != null ? intent.getAction()
                           : null);
        if (action != null) {
            switch (action) {
                case ACTION_SKIP_SOUND:
                    player.playSound(R.raw.starforce_positive);
                    break;
                // Previous and cancel share the negative cue, just as skip and reply share the
                // positive one.
                case ACTION_PREV_SOUND:
                    player.playSound(R.raw.starforce_negative);
                    break;
                case ACTION_CANCEL_SOUND:
                    player.playSound(R.raw.starforce_negative);
                    break;
                case ACTION_REPLY_SOUND:
                    player.playSound(R.raw.starforce_positive);
                    break;
                case ACTION_LAUNCH_SOUND:
                    player.playSound(R.raw.starforce_launch);
                    break;
                case ACTION_STOP:
                    // Stops each listed stream but leaves the ids in activeStreams, and the
                    // service keeps running.
                    for (Integer streamId : player.activeStreams) {
                        player.soundPool.stop(streamId);
                    }
            }
        }
        return START_STICKY;
    }
}
