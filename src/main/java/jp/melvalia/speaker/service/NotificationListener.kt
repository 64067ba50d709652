/*
 * Listens for status-bar notifications, filters them, records them in notification history and
 * hands the ones that survive to NotificationPlaybackService to be read out. onCreate registers a
 * headset and Bluetooth receiver and a local-broadcast command receiver, and onDestroy unregisters
 * both. The command receiver turns each broadcast into a start intent for this service or for the
 * playback service. onStartCommand serves replay requests (recent messages, all active
 * notifications) and removal requests, but only after onListenerConnected has set connected and a
 * saved device exists. processNotification is the shared filter chain for live and replayed
 * notifications; it updates lastItem to suppress back-to-back duplicates, so replay paths clear
 * lastItem before a pass.
 */
package jp.melvalia.speaker.service

import android.app.ActivityManager
import android.app.Notification
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.support.v4.content.LocalBroadcastManager
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import com.onkyo.pioneer.notificationapp.R
import jp.melvalia.speaker.data.AppInfo
import jp.melvalia.speaker.data.MediaButtonController
import jp.melvalia.speaker.data.NotificationItem
import jp.melvalia.speaker.data.NotificationInfo as PlaybackItem
import jp.melvalia.speaker.data.db.dao.ExclusionWordDao
import jp.melvalia.speaker.data.db.dao.NotificationHistoryDao
import jp.melvalia.speaker.data.db.helper.TitledItems as ExclusionWords
import jp.melvalia.speaker.data.db.helper.NotificationInfo
import jp.melvalia.speaker.settings.PackageSettings
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper
import jp.melvalia.speaker.feature.bluetooth2.BluetoothController
import jp.melvalia.speaker.receiver.HeadsetConnectionReceiver
import jp.melvalia.speaker.util.AppContext
import jp.melvalia.speaker.util.AppLog
import jp.melvalia.speaker.util.AudioDevices
import jp.melvalia.speaker.util.TextNormalizer

class NotificationListener : NotificationListenerService() {

    private lateinit var analytics: FirebaseAnalytics
    private lateinit var settings: PackageSettings
    /**
     * Media button receiver package names, loaded once in onCreate and passed to isDuplicateOf
     * whenever a new item is compared with lastItem.
     */
    private lateinit var mediaAppPackages: Set<String>

    /**
     * Set true only in onListenerConnected and never reset in this class; until then
     * onStartCommand shows a toast and does nothing else.
     */
    private var connected: Boolean = false
    /**
     * The most recent item that passed the duplicate check in processNotification; replay paths
     * set it to null first so the pass starts without a previous item.
     */
    private var lastItem: NotificationItem? = null

    companion object Companion {
        /**
         * Actions served by onStartCommand; they reach it through the factories below or through
         * CommandReceiver.
         */
        private const val ACTION_PLAY_RECENT_MESSAGES = "jp.melvalia.speaker.ACTION_PLAY_RECENT_MESSAGES"
        private const val ACTION_PLAY_ACTIVE_NOTIFICATIONS = "jp.melvalia.speaker.ACTION_PLAY_ACTIVE_NOTIFICATIONS"
        private const val ACTION_REMOVE_NOTIFICATION = "jp.melvalia.speaker.ACTION_REMOVE_NOTIFICATION"
        private const val EXTRA_NOTIFICATION_KEY = "jp.melvalia.speaker.NOTIFICATION_KEY"

        /**
         * Local broadcast actions that only CommandReceiver listens for; each is turned into a
         * start intent rather than handled in place.
         */
        private const val ACTION_ESCAPE = "jp.melvalia.speaker.aplay.action.NA_COMMAND_ESCAPE"
        private const val ACTION_LAUNCH_APPS = "jp.melvalia.speaker.aplay.action.NA_COMMAND_LAUNCH_APPS"
        private const val ACTION_RECENT_MESSAGES = "jp.melvalia.speaker.aplay.action.NA_COMMAND_RECENT_MESSAGES"

        private val TAG = AppLog.getTag(NotificationListener::class.java)

        @JvmStatic
        val tag: String
            get() = TAG

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, NotificationListener::class.java)
        }

        /**
         * onStartCommand reads the key extra with !!, so a remove request must carry it, as this
         * factory guarantees.
         */
        @JvmStatic
        fun createRemoveIntent(context: Context, key: String): Intent {
            val intent: Intent = createIntent(context);
            intent.action = ACTION_REMOVE_NOTIFICATION;
            intent.putExtra(EXTRA_NOTIFICATION_KEY, key)
            return intent;
        }

        @JvmStatic
        fun createPlayActiveIntent(context: Context): Intent {
            val intent: Intent = createIntent(context);
            intent.action = ACTION_PLAY_ACTIVE_NOTIFICATIONS;
            return intent;
        }

        /**
         * Passing Integer.MAX_VALUE asks for the whole running-service list, and a match is made
         * on the fully qualified class name alone.
         */
        @JvmStatic
        fun isServiceRunning(context: Context): Boolean {
            val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (serviceInfo in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (NotificationListener::class.java.name == serviceInfo.service.className) {
                    return true
                }
            }
            return false
        }

        /**
         * Puts ownPackage notifications first, and orders the others newest first. Two ownPackage
         * notifications compare as 0, so sortedWith, being stable, keeps their existing order.
         */
        class OwnPackageFirstComparator(
                private val ownPackage: String
        ) : Comparator<StatusBarNotification> {

            /**
             * Example: an own-package notification at time 5 against another package's at time 9
             * gives -1, so own package comes first; two other notifications at times 5 and 9 give
             * 9.compareTo(5) = 1, so the one at time 9 comes first.
             */
            override fun compare(lhs: StatusBarNotification, rhs: StatusBarNotification): Int {
                if (lhs.packageName == rhs.packageName && ownPackage == lhs.packageName) {
                    return 0;
                } else if (ownPackage == lhs.packageName) {
                    return -1;
                } else if (ownPackage == rhs.packageName) {
                    return 1;
                }
                return rhs.postTime.compareTo(lhs.postTime); // 日付が新しい順
            }
        }
    }

    /**
     * Both receivers are created with the service and registered in onCreate; onDestroy must
     * unregister the same instances.
     */
    private val headsetReceiver = HeadsetConnectionReceiver()
    private val commandReceiver = CommandReceiver()

    private fun logNotification(sbn: StatusBarNotification) {
        val id = sbn.id
        val name = sbn.packageName
        val postTime = sbn.postTime
        val isClearable = sbn.isClearable
        val isOngoing = sbn.isOngoing
        val tickerText = sbn.notification.tickerText
        // The messages are built but not written anywhere
        val summary = "id:" + id + " name:" + name + " time:" + postTime
        val details = "isClearable:" + isClearable + " isOngoing:" + isOngoing + " tickerText:" + tickerText
    }

    /**
     * AppContext is set before anything else because the PackageSettings lookup two lines below
     * reads it back through AppContext.getApplicationContext().
     */
    override fun onCreate() {
        super.onCreate()
        AppContext.setApplicationContext(this.applicationContext)
        analytics = FirebaseAnalytics.getInstance(this)
        settings = PackageSettings.getInstance(AppContext.getApplicationContext())
        mediaAppPackages = MediaButtonController.getReceiverPackages(this)

        // Paired with releaseProfiles in onDestroy; onStartCommand also calls bindProfiles on
        // every start request.
        BluetoothController.getInstance().bindProfiles()

        // Register for system intents
        run {
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG)
            intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            registerReceiver(headsetReceiver, intentFilter)
        }

        // Local broadcasts
        run {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ACTION_ESCAPE)
            intentFilter.addAction(ACTION_LAUNCH_APPS)
            intentFilter.addAction(ACTION_RECENT_MESSAGES)
            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(commandReceiver, intentFilter)
        }
    }

    /**
     * Unregisters both receivers and releases the Bluetooth profiles before super.onDestroy, the
     * reverse of the setup in onCreate.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver)
        unregisterReceiver(headsetReceiver)
        BluetoothController.getInstance().releaseProfiles()

        super.onDestroy()
    }

    override fun onListenerConnected() {
        connected = true
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) {
            return
        }
        logNotification(sbn)

        // Nothing posted is processed or stored until the history DAO reports that it holds
        // history.
        val enableRecentMessagesResponse = NotificationHistoryDao().hasHistory()
        if (!enableRecentMessagesResponse ||
                (this.packageName == sbn.packageName && sbn.id == 3)) {
            return
        }

        // fromPlayRecent is false here, so a notification already in history yields null and is
        // not queued a second time.
        val item: NotificationItem? = processNotification(sbn, false)
        if (item != null) {
            val intent = NotificationPlaybackService.intentFactory.createAddIntent(this, item)
            startService(intent)
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn == null) {
            return
        }
        logNotification(sbn)
    }

    /**
     * START_STICKY is returned even when not connected, while START_NOT_STICKY is returned when no
     * device is saved.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!connected) {
            Toast.makeText(this, R.string.error_notification_listener_service, Toast.LENGTH_LONG).show()
            return Service.START_STICKY
        }

        BluetoothController.getInstance().bindProfiles()
        if (!AplayDeviceHelper.hasSavedDevice()) {
            return Service.START_NOT_STICKY
        }

        // The active notifications are only passed to logNotification here; the replay branches
        // read them again.
        val activeNotifications: Array<StatusBarNotification>? = activeNotifications
        if (activeNotifications != null) {
            for (sbn in activeNotifications) {
                logNotification(sbn)
            }
        }

        // A null intent or an unknown action skips every branch and ends at the default return.
        when (intent?.action) {
            ACTION_PLAY_RECENT_MESSAGES -> {
                playRecentMessages()
                return Service.START_STICKY
            }
            ACTION_PLAY_ACTIVE_NOTIFICATIONS -> {
                lastItem = null // Reset duplicate detection against the previous item

                val notifications: Array<StatusBarNotification>? = this.activeNotifications
                if (notifications != null) {
                    val notificationHistoryDao: NotificationHistoryDao = NotificationHistoryDao()
                    val ownPackage: String = packageName

                    // Skips notifications whose saved history row is already read. The rest go
                    // through processNotification, which may still drop them.
                    val items: ArrayList<PlaybackItem> = ArrayList<PlaybackItem>(notifications.asList()
                            .sortedWith(NotificationListener.Companion.OwnPackageFirstComparator(ownPackage))
                            .mapNotNullTo(ArrayList<NotificationItem>(), { notification ->
                                val info: NotificationInfo = NotificationInfo.fromStatusBar(notification)
                                val history: NotificationInfo? = notificationHistoryDao.findDuplicate(
                                        info.packageName, info.title, info.text, info.timestamp)
                                when {
                                    history?.alreadyRead == true -> null
                                    else -> processNotification(notification, true)
                                }
                            }))

                    // Frames the list, e.g. four items become six: a header built from
                    // play_active_notifications with the count 4 at index 0, the items, then
                    // thats_all at the end.
                    if (items.isNotEmpty()) {
                        val plural = getString(R.string.play_active_notifications, items.size)
                        items.add(0, AppInfo(this@NotificationListener, plural))
                        items.add(AppInfo(this@NotificationListener, getString(R.string.thats_all)))

                        val intent = NotificationPlaybackService.intentFactory.createAddListIntent(this, items)
                        startService(intent)
                    }
                }
                return Service.START_STICKY
            }
            ACTION_REMOVE_NOTIFICATION -> {
                // Both !! operators require an intent carrying EXTRA_NOTIFICATION_KEY, as built by
                // createRemoveIntent.
                val key: String = intent!!.getStringExtra(EXTRA_NOTIFICATION_KEY)!!
                cancelNotification(key)
                return Service.START_STICKY
            }
        }

        // Unknown actions are ignored
        return Service.START_STICKY
    }

    /**
     * Runs the filters in order: package enabled, progress, empty content, exclusion words,
     * history, duplicate, paused playback, audio route. Side effects come partway through: a new
     * notification is inserted into history and lastItem is updated before the last two checks. As
     * a result, a null return can still leave a saved row and a changed lastItem.
     */
    private fun processNotification(sbn: StatusBarNotification, fromPlayRecent: Boolean): NotificationItem? {
        val pr = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // Own-package notifications with id 3 or id 2 skip the per-package enabled check below.
        val isHome = (this.packageName == sbn.packageName && sbn.id == 3)
        val isNowNotification = (this.packageName == sbn.packageName && sbn.id == 2)

        // ホーム通知は例外的にとおす
        if (!isHome && !isNowNotification && !settings.isEnabled(sbn.packageName)) {
            // 再生非対象通知のため無視
            return null
        }

        val n: Notification = sbn.notification
        val extras: Bundle? = n.extras
        if (extras != null) {
            // Any notification with a positive EXTRA_PROGRESS_MAX is dropped, whatever its
            // content.
            if (extras.containsKey(Notification.EXTRA_PROGRESS_MAX) && extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                // 進捗情報があるため無視
                return null
            }
        }
        val item: NotificationItem = NotificationItem(applicationContext, sbn, fromPlayRecent)
        if (item.isEmptyContent) {
            // 通知が空のため無視
            return null
        }
        val excludeWords: ExclusionWords = ExclusionWordDao().getWordsByPackage(sbn.packageName)
        val title = item.getRawTitle()
        // The title is normalized before lookup, and only an exact match of the whole normalized
        // title against the package's word list drops it.
        if (title != null && excludeWords.items.contains(TextNormalizer.normalize(title))) {
            // 除外通知のため無視
            return null
        }

        // save
        val info: NotificationInfo = NotificationInfo.fromStatusBar(sbn)
        // A match on package, title, text and post time means the notification is already in history.
        // The item then reuses that row id instead of inserting a second row.
        val saved: NotificationInfo? = NotificationHistoryDao().findDuplicate(
                info.packageName, info.title, info.text, info.timestamp)
        // isNew decides both the early return below and whether a history row is inserted, so it
        // must be set before either.
        val isNew: Boolean
        if (saved != null) {
            item.setRowId(saved.id)
            isNew = false
        } else {
            isNew = true
        }
        // Already saved notifications are only handled when replaying
        if (!fromPlayRecent && !isNew) {
            return null
        }
        if (isNew) {
            val history: NotificationInfo = NotificationInfo.fromStatusBar(sbn)
            val id = NotificationHistoryDao().insert(history)
            item.setRowId(id)
        }

        // For a duplicate of lastItem, an overwrite request with the new item goes to the playback
        // service only when the new item is read aloud and the last one was not; lastItem stays
        // the older item.
        if (item.isDuplicateOf(lastItem, mediaAppPackages)) {
            if (!lastItem!!.isReadAloud && item.isReadAloud) {
                val intent = NotificationPlaybackService.intentFactory.createBaseIntent(this)
                intent.action = NotificationPlaybackService.actionOverwrite
                intent.putExtra(NotificationPlaybackService.extraItem, item)
                startService(intent)
            }
            // 直前と同じためスキップ
            return null // don't update lastItem
        }
        lastItem = item

        // Checked only after the history insert and the lastItem update, so notifications arriving
        // while playback is paused are still recorded and still count for duplicate checks.
        if (pr.getBoolean(getString(R.string.pref_key_disable_notification_playback), false)) {
            // 読み上げ一時OFFのためスキップ
            return null
        }

        // handle audio playback
        run {
            val audioEnabledAlways: Boolean = pr.getBoolean(getString(R.string.pref_key_hands_free_mode), false)
            // The A2DP state is queried only when AplayDeviceHelper reports a supported device as
            // available; otherwise the headset counts as not connected.
            val headsetConnected: Boolean = when (AplayDeviceHelper.isSupportedAvailable()) {
                false -> false
                true -> AudioDevices.isBluetoothA2dpConnected(applicationContext)
            }
            // Hands-free mode on is enough by itself; with it off, a connected supported headset
            // is required.
            if (!audioEnabledAlways && !headsetConnected) {
                // HandsFreeMode OFF (Always) & Valid Headphone OFF
                return null
            }
        }

        return item
    }

    /**
     * Stops the playback service before queueing, then makes two passes over the active
     * notifications: the first picks those whose items are read aloud, the second builds the final
     * items.
     */
    private fun playRecentMessages() {
        com.a.a.a.a_2.c().a(com.a.a.a.k("Play Recent Messages"))
        analytics.logEvent("play_recent_messages", null)
        // playRecentMessages can only be reached through onStartCommand, which has already checked
        // connected and the saved device.
        stopService(NotificationPlaybackService.intentFactory.createBaseIntent(this))
        val notifications: List<StatusBarNotification> = activeNotifications.asList()
        if (notifications.isNotEmpty()) {
            lastItem = null
        }

        val messageNotifications: MutableCollection<StatusBarNotification> = ArrayList<StatusBarNotification>()
        for (n: StatusBarNotification in notifications) {
            // The notification is kept rather than its item, because the second pass runs
            // processNotification again after lastItem is reset.
            val isMessage: Boolean? = processNotification(n, true)?.isReadAloud
            if (isMessage == true) {
                messageNotifications.add(n)
            }
        }

        // When no notification yields a read-aloud item, a single no_messages entry is queued
        // instead of an empty list.
        if (messageNotifications.isEmpty()) {
            AppLog.logInfo(TAG, "messageNotifications is empty")
            val thereIsNoMessage: String = getString(R.string.no_messages)
            val intent: Intent = NotificationPlaybackService.intentFactory.createAddIntent(this,
                    AppInfo(this, thereIsNoMessage))
            startService(intent)
            return
        }

        // Newest first, at most three; the first pass left lastItem at its last notification
        lastItem = null
        // Example: five messages posted at times 1 to 5 are sorted to 5, 4, 3, 2, 1 and cut to 5,
        // 4, 3. They were saved in the first pass but are processed with fromPlayRecent true, so
        // they get past the history check. A duplicate or a later filter can still drop one, so
        // fewer than three may be queued.
        val collection: Collection<NotificationItem> = messageNotifications.sortedWith(PostTimeComparator())
                .take(3)
                .mapNotNullTo(ArrayList<NotificationItem>(), { n -> processNotification(n, true) })

        val intent = NotificationPlaybackService.intentFactory.createAddListIntent(this, ArrayList<PlaybackItem>(collection))
        startService(intent)
    }

    /**
     * An inner class, so onReceive can call the enclosing service's startService directly.
     */
    private inner class CommandReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_RECENT_MESSAGES -> {
                    // Recent messages are routed back through onStartCommand, so the connected and
                    // saved-device checks apply before playRecentMessages runs.
                    val intent = NotificationListener.createIntent(context)
                    intent.action = ACTION_PLAY_RECENT_MESSAGES
                    startService(intent)
                    return
                }
                ACTION_LAUNCH_APPS -> {
                    val intent = NotificationPlaybackService.intentFactory.createBaseIntent(context)
                    intent.action = NotificationPlaybackService.actionLaunchApp
                    startService(intent)
                    return
                }
                ACTION_ESCAPE -> {
                    val intent = NotificationPlaybackService.intentFactory.createBaseIntent(context)
                    intent.action = NotificationPlaybackService.actionEscapeOrAssistant
                    startService(intent)
                    return
                }
            }

            // Reached only when no branch above returned.
            AppLog.logWarning(tag, "Unknown action: " + intent.action)
        }
    }

    /**
     * Sorts newest first by postTime; the elements must be StatusBarNotification, or the casts
     * throw ClassCastException.
     */
    class PostTimeComparator<T> : Comparator<T> {
        override fun compare(lhs: T, rhs: T): Int {
            return (rhs as StatusBarNotification).postTime.compareTo(((lhs as StatusBarNotification)).postTime)
        }
    }
}
