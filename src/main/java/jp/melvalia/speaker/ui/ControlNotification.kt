/*
 * Builds, posts or removes one ongoing media-style notification under id 1. When playbackInfo is
 * set it shows the sender, the text and Mute, Prev, Next and Stop actions; when it is null but a
 * supported device is available it shows the battery level and a lone Mute action; otherwise it
 * cancels the notification. The battery level comes from EventBus Limit events, and the mute flag
 * lives in default shared preferences, where MuteButtonReceiver flips it. Both handlers call
 * updateNotification, so the shown state follows each change.
 */
package jp.melvalia.speaker.ui

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.support.v4.media.app.NotificationCompat.MediaStyle

import com.onkyo.pioneer.notificationapp.R

import jp.melvalia.speaker.data.NotificationInfo
import jp.melvalia.speaker.event.Limit
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper
import jp.melvalia.speaker.service.NotificationPlaybackService
import jp.melvalia.speaker.util.appContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object ControlNotification {
    /**
     * Stays null until the first Limit event arrives; until then the device notification has no
     * title.
     */
    private var batteryLevel : Int? = null

    @JvmField
    var playbackInfo: NotificationInfo? = null

    init {
        // Runs on the object's first access, so Limit events posted before anything touches
        // ControlNotification are not received.
        EventBus.getDefault().register(this)
    }

    private fun createServicePendingIntent(intent: Intent): PendingIntent {
        // Every service PendingIntent uses request code 0, so the system tells them apart only by
        // their Intent contents, such as the action.
        return PendingIntent.getService(appContext, 0, intent, 0)
    }

    @JvmStatic
    fun updateNotification() {
        playbackInfo?.let { info ->
            val muteIntent = createMuteIntent()
            val stopIntent = createServicePendingIntent(NotificationPlaybackService.createStopIntent(appContext))
            val prevIntent = createServicePendingIntent(NotificationPlaybackService.createBaseIntent(appContext).apply {
                action = NotificationPlaybackService.actionPrev
            })
            val nextIntent = createServicePendingIntent(NotificationPlaybackService.createBaseIntent(appContext).apply {
                action = NotificationPlaybackService.actionNext
            })

            val builder = NotificationCompat
                    .Builder(appContext, channelId)
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setContentTitle(info.sender)
                    .setContentText(info.text)
                    .setSubText(info.title)
                    .setLargeIcon(info.getIcon(appContext))
                    .setDeleteIntent(stopIntent)
                    .setStyle(MediaStyle().setShowActionsInCompactView(1, 2, 3))
                    .addAction(muteIconRes, "Mute", muteIntent)
                    .addAction(R.drawable.ic_skip_previous, "Prev", prevIntent)
                    .addAction(R.drawable.ic_skip_next, "Next", nextIntent)
                    .addAction(R.drawable.ic_stop, "Stop", stopIntent)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setOnlyAlertOnce(true)

            attachMainActivityIntent(builder)

            // Every branch uses id 1, so each call replaces or cancels the same notification
            // rather than adding another one.
            notificationManager.notify(1, builder.build())
        }

        // This runs after the let block, so it acts only when there was no playback info to show.
        if (playbackInfo == null && AplayDeviceHelper.isSupportedAvailable()) {
            val muteIntent = createMuteIntent()
            val builder = NotificationCompat
                    .Builder(appContext, channelId)
                    .setSmallIcon(R.drawable.ic_notification_small)

            // With a level of 42, for example, the title is the aplay_battery_level string
            // formatted with 42; with no level yet, no title is set.
            batteryLevel?.let { builder.setContentTitle(appContext.getString(R.string.aplay_battery_level, it)) }
            builder.setSubText(appContext.getString(R.string.connected))

            builder.setLargeIcon(BitmapFactory.decodeResource(appContext.resources, R.mipmap.ic_launcher))
                    .setStyle(MediaStyle().setShowActionsInCompactView(0))
                    .addAction(muteIconRes, "Mute", muteIntent)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setOnlyAlertOnce(true)

            attachMainActivityIntent(builder)

            notificationManager.notify(1, builder.build())
        } else if (playbackInfo == null) {
            notificationManager.cancel(1)
        }
    }

    private fun attachMainActivityIntent(builder: NotificationCompat.Builder) {
        val intent = MainActivity.createIntent(appContext)
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the extras of this new
        // intent.
        val pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)
    }

    private val notificationManager: NotificationManager by lazy { appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    private val channelId: String by lazy { appContext.getString(R.string.channel_id_assistant) }

    private fun createMuteIntent() : PendingIntent {
        val muteIntent = Intent(appContext, MuteButtonReceiver::class.java)
        return PendingIntent.getBroadcast(appContext, 0, muteIntent, 0)
    }

    /**
     * Flips the stored mute flag, redraws the notification so the icon matches, and then sends the
     * stop intent to the playback service.
     */
    class MuteButtonReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val muteState = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(R.string.pref_key_mute), false)

            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so the redraw below already reads the new value.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(context.getString(R.string.pref_key_mute), !muteState)
                    .apply()

            ControlNotification.updateNotification()

            context.startService(NotificationPlaybackService.createStopIntent(context))
        }
    }

    /**
     * Read again on every access, so each rebuild shows the current preference; a missing key
     * counts as not muted.
     */
    private val muteIconRes: Int
        get() {
            val muteState = PreferenceManager
                    .getDefaultSharedPreferences(appContext)
                    .getBoolean(appContext.getString(R.string.pref_key_mute), false)
            return if (muteState) {
                R.drawable.ic_mute_on
            } else {
                R.drawable.ic_mute_off
            }
        }

    /**
     * MAIN delivers the event on the main thread, where the level is stored and the notification
     * is rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onBatteryLevelChanged(event: Limit) {
        batteryLevel = event.limit
        ControlNotification.updateNotification()
    }
}
