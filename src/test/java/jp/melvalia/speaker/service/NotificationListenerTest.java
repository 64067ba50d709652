/*
 * Drives NotificationListener directly. Tests either post StatusBarNotification objects built by
 * sbn, or fill the shadow's active list and hand the listener its own start intents, then inspect
 * the service intents it queued. setUp leaves a state in which a post from the enabled Chat app is
 * read: one history row, hands-free mode on, a saved speaker and an empty start queue. playback
 * finds the first intent meant for the playback service, and texts lists the lines of a replay.
 * sbn and reply are shared with the playback tests.
 */
package jp.melvalia.speaker.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.onkyo.pioneer.notificationapp.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.data.AppInfo;
import jp.melvalia.speaker.data.NotificationInfo;
import jp.melvalia.speaker.data.NotificationItem;
import jp.melvalia.speaker.data.db.dao.ExclusionWordDao;
import jp.melvalia.speaker.data.db.dao.NotificationHistoryDao;
import jp.melvalia.speaker.data.db.dao.NotificationSettingDao;
import jp.melvalia.speaker.settings.PackageSettings;
import jp.melvalia.speaker.util.AudioDevices;

/** Notifications from other apps, read aloud through the playback service. */
public class NotificationListenerTest extends AppTestCase {
    static final String CHAT = "com.example.chat";
    private NotificationListener listener;
    /**
     * One timestamp per test, so posts that share a title and text at now count as duplicates of
     * each other.
     */
    private long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        installApp(CHAT, "Chat");
        PackageSettings.getInstance(app).setEnabled(CHAT, true);
        // An empty history table stops all reading (see noHistoryYetReadsNothing), so each test
        // starts with one blank row.
        new NotificationHistoryDao().insert(new jp.melvalia.speaker.data.db.helper.NotificationInfo());
        // Hands-free mode must be on for a post to reach playback; the filter test turns it off to
        // show this.
        pref(R.string.pref_key_hands_free_mode, true);
        listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onListenerConnected();
        saveSpeaker(0);
        // Discards the starts made during setup, so playback() and nextService() see only what the
        // test itself causes.
        while (nextService() != null) { }
    }

    /**
     * Builds a notification on channel "c" with an optional title and text. when serves as both
     * the notification's when and the post time, and the uid is this process's.
     */
    static StatusBarNotification sbn(String pkg, int id, String title, String text, long when, Notification.Action... actions) {
        Notification.Builder builder = new Notification.Builder(org.robolectric.RuntimeEnvironment.getApplication(), "c")
                .setSmallIcon(R.drawable.ic_notification_small).setWhen(when);
        if (title != null) builder.setContentTitle(title);
        if (text != null) builder.setContentText(text);
        for (Notification.Action action : actions) builder.addAction(action);
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, builder.build(),
                Process.myUserHandle(), null, when);
    }

    /**
     * Builds a reply action whose extras carry the tag the app looks for. Its remote input key is
     * "text", which the playback tests read back from the reply broadcast. FLAG_MUTABLE lets the
     * platform fill the typed answer into the intent.
     */
    static Notification.Action reply() {
        PendingIntent intent = PendingIntent.getBroadcast(org.robolectric.RuntimeEnvironment.getApplication(), 0,
                new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        android.os.Bundle extras = new android.os.Bundle();
        extras.putString("jp.melvalia.aplay.ACTIONS", "reply");
        return new Notification.Action.Builder(null, "Reply", intent).addExtras(extras)
                .addRemoteInput(new RemoteInput.Builder("text").build()).build();
    }

    /** What the listener sent to the playback service, or null. */
    private Intent playback() {
        // Stops at the first playback intent, dropping the starts before it and leaving later ones
        // queued for the next call. Null means nothing reached playback.
        for (Intent i; (i = nextService()) != null; ) {
            if (NotificationPlaybackService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private static List<String> texts(Intent intent) {
        List<String> out = new ArrayList<>();
        for (NotificationInfo item : intent.<NotificationInfo>getParcelableArrayListExtra(
                "jp.melvalia.speaker.EXTRA_PLAYBACK_ITEMS")) {
            // Intro and closing lines are AppInfo items and give their text; notification items
            // give their title, which is the sender here.
            out.add(item instanceof AppInfo ? item.getText() : item.getTitle());
        }
        return out;
    }

    @Test
    public void postedNotificationIsSavedAndSentToPlayback() {
        listener.onNotificationPosted(sbn(CHAT, 1, "Alice", "See you at noon", now));
        Intent add = playback();
        NotificationItem item = add.getParcelableExtra(NotificationPlaybackService.extraItem);
        assertEquals("See you at noon", item.getText());
        assertEquals(str(R.string.notification_from, "Chat"), item.getSender());
        // Looks up the history row by package, title, text and post time, which shows the post was
        // saved as well as sent.
        assertNotNull(new NotificationHistoryDao().findDuplicate(CHAT, "Alice", "See you at noon", now));
    }

    @Test
    public void eachFilterKeepsANotificationFromPlayback() {
        // Sets up four posts that must all be filtered out: one from a disabled app, a progress
        // notification, one with neither title nor text, and one whose title holds Chat's
        // exclusion word.
        new ExclusionWordDao().addWord(CHAT, "Promo");
        Notification progress = sbn(CHAT, 2, "Upload", "50%", now).getNotification();
        // Setting a progress maximum is enough to mark the notification as a progress one.
        progress.extras.putInt(Notification.EXTRA_PROGRESS_MAX, 100);
        installApp("com.example.off", "Off");
        PackageSettings.getInstance(app).setEnabled("com.example.off", false);

        listener.onNotificationPosted(sbn("com.example.off", 1, "Hi", "disabled app", now));
        listener.onNotificationPosted(new StatusBarNotification(CHAT, CHAT, 2, null, 0, 0, progress,
                Process.myUserHandle(), null, now));
        listener.onNotificationPosted(sbn(CHAT, 3, null, null, now));
        listener.onNotificationPosted(sbn(CHAT, 4, "Promo", "excluded title", now));
        // One call drains the starts of all four posts, so this proves none of them reached
        // playback.
        assertNull(playback());

        listener.onNotificationPosted(sbn(CHAT, 5, "Bob", "Hello", now));
        assertNotNull(playback());
        // The same title and text 1 s later is dropped, while 56 s later it passes, so the repeat
        // window ends between the two.
        listener.onNotificationPosted(sbn(CHAT, 6, "Bob", "Hello", now + 1000));
        assertNull("a repeat within 55 s", playback());
        listener.onNotificationPosted(sbn(CHAT, 7, "Bob", "Hello", now + 56000));
        assertNotNull("the same text later", playback());

        // Carol and Dave carry new text, so only the paused-playback preference stops the first
        // and hands-free being off stops the second.
        pref(R.string.pref_key_disable_notification_playback, true);
        listener.onNotificationPosted(sbn(CHAT, 8, "Carol", "paused", now));
        assertNull(playback());
        pref(R.string.pref_key_disable_notification_playback, false);
        pref(R.string.pref_key_hands_free_mode, false);
        listener.onNotificationPosted(sbn(CHAT, 9, "Dave", "no speaker", now));
        assertNull(playback());
    }

    @Test
    public void noHistoryYetReadsNothing() {
        // Empties the history table that setUp filled.
        jp.melvalia.speaker.data.db.DatabaseHelper.getInstance().getWritableDatabase()
                .delete("notification_history", null, null);
        listener.onNotificationPosted(sbn(CHAT, 1, "Alice", "Hi", now));
        assertNull(playback());
    }

    @Test
    public void readAloudRepeatOverwritesTheQueuedOne() {
        listener.onNotificationPosted(sbn(CHAT, 1, "Alice", "Hi", now));
        assertFalse(((NotificationItem) playback().getParcelableExtra(NotificationPlaybackService.extraItem)).isReadAloud());
        // A repeat inside the window is not dropped when it brings a reply action. It is sent as
        // an overwrite whose item is read aloud, while the first post, which had no actions, was
        // not.
        listener.onNotificationPosted(sbn(CHAT, 2, "Alice", "Hi", now + 100, reply()));
        Intent overwrite = playback();
        assertEquals(NotificationPlaybackService.actionOverwrite, overwrite.getAction());
        assertTrue(((NotificationItem) overwrite.getParcelableExtra(NotificationPlaybackService.extraItem)).isReadAloud());
    }

    @Test
    public void replayOfActiveNotificationsIsIntroducedAndClosed() {
        installApp("com.example.mail", "Mail");
        PackageSettings.getInstance(app).setEnabled("com.example.mail", true);
        // Post times of -3 s, -1 s and -2 s across two apps come back newest first (Bob, Carol,
        // Alice), between an intro giving the count 3 and a closing line.
        shadowOf(listener).addActiveNotification(sbn(CHAT, 1, "Alice", "Hi", now - 3000));
        shadowOf(listener).addActiveNotification(sbn(CHAT, 2, "Bob", "Yo", now - 1000));
        shadowOf(listener).addActiveNotification(sbn("com.example.mail", 3, "Carol", "Re", now - 2000));
        // onStartCommand is called by hand, since nothing starts the listener through the
        // framework here.
        listener.onStartCommand(NotificationListener.createPlayActiveIntent(app), 0, 1);
        Intent list = playback();
        assertEquals(java.util.Arrays.asList(str(R.string.play_active_notifications, 3), "Bob", "Carol", "Alice",
                str(R.string.thats_all)), texts(list));
    }

    @Test
    public void recentMessagesButtonReplaysReadAloudOnesOrSaysThereAreNone() {
        // The recent-messages button does not reach playback directly. It starts the listener
        // itself, and the test hands that intent to onStartCommand.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_RECENT_MESSAGES"));
        idle();
        Intent replay = nextService();
        assertEquals(NotificationListener.class.getName(), replay.getComponent().getClassName());
        listener.onStartCommand(replay, 0, 1);
        // With no active notifications, the reply is a single AppInfo saying there are no
        // messages.
        Intent none = playback();
        assertEquals(str(R.string.no_messages), ((AppInfo) none.getParcelableExtra(NotificationPlaybackService.extraItem)).getText());

        // Only notifications with a reply action are replayed, newest first, so News is left out;
        // the same start intent is reused.
        shadowOf(listener).addActiveNotification(sbn(CHAT, 1, "Leo", "Hi", now - 4000, reply()));
        shadowOf(listener).addActiveNotification(sbn(CHAT, 2, "News", "Plain", now - 3000));
        shadowOf(listener).addActiveNotification(sbn(CHAT, 3, "Ann", "Yo", now - 2000, reply()));
        shadowOf(listener).addActiveNotification(sbn(CHAT, 4, "Zoe", "Hey", now - 1000, reply()));
        listener.onStartCommand(replay, 0, 1);
        assertEquals(java.util.Arrays.asList("Zoe", "Ann", "Leo"), texts(playback()));
    }

    @Test
    public void autoRemoveCancelsTheNotificationOnceRead() {
        StatusBarNotification posted = sbn(CHAT, 1, "Alice", "Hi", now);
        shadowOf(listener).addActiveNotification(posted);
        // Turns on auto-remove in Chat's setting row, which getOrCreate makes if needed. The
        // notification is also in the active list, so there is something to cancel.
        jp.melvalia.speaker.data.db.DatabaseHelper.getInstance().getWritableDatabase().execSQL(
                "UPDATE app_notification_setting SET auto_remove = 1 WHERE _id = ?",
                new Object[]{new NotificationSettingDao().getOrCreate(CHAT).id});
        listener.onNotificationPosted(posted);
        NotificationItem item = playback().getParcelableExtra(NotificationPlaybackService.extraItem);
        // Starting playback of the item is what asks the listener to remove it. Handling that
        // intent cancels the notification and marks its history row read.
        item.onPlaybackStart(app);
        Intent remove = nextService();
        assertEquals(NotificationListener.class.getName(), remove.getComponent().getClassName());
        listener.onStartCommand(remove, 0, 1);
        assertEquals(0, listener.getActiveNotifications().length);
        assertTrue("marked read", new NotificationHistoryDao().findDuplicate(CHAT, "Alice", "Hi", now).alreadyRead);
    }

    @Test
    public void speakerButtonsReachThePlaybackService() {
        // Speaker buttons arrive as local broadcasts, and the listener forwards each one as a
        // playback service action.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_LAUNCH_APPS"));
        idle();
        assertEquals(NotificationPlaybackService.actionLaunchApp, playback().getAction());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_ESCAPE"));
        idle();
        assertEquals(NotificationPlaybackService.actionEscapeOrAssistant, playback().getAction());
    }

    @Test
    public void headsetPlugEndsHandsFreeAndNoisyOutputIsFlagged() {
        // A plug with state 1 turns hands-free mode off. becameNoisy is set by the noisy broadcast
        // and cleared again by the unplug with state 0.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(str(R.string.pref_key_hands_free_mode), true));
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(AudioDevices.becameNoisy);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(AudioDevices.becameNoisy);
    }

    @Test
    public void timeLabelsSayHowLongAgo() {
        // Each elapsed time falls in its own band. 30 s and 5 min give counts, 3 h gives the
        // post's clock time, 30 h gives yesterday, and 3 days plus 1 h gives 3 days, dropping the
        // extra hour.
        long second = 1000, minute = 60 * second, hour = 60 * minute, day = 24 * hour;
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(now - 3 * hour);
        String[] expected = {
                app.getResources().getQuantityString(R.plurals.seconds_ago, 30, 30),
                app.getResources().getQuantityString(R.plurals.minutes_ago, 5, 5),
                str(R.string.time_of_day, at.get(java.util.Calendar.HOUR_OF_DAY), at.get(java.util.Calendar.MINUTE)),
                str(R.string.yesterday),
                str(R.string.days_ago, 3)};
        long[] ago = {30 * second, 5 * minute, 3 * hour, 30 * hour, 3 * day + hour};
        for (int i = 0; i < ago.length; i++) {
            NotificationItem item = new NotificationItem(app, sbn(CHAT, 1, "Alice", "Hi", now - ago[i]), true);
            assertEquals(str(R.string.notification_from_with_relative_time, "Chat", expected[i]), item.getTimeLabel(app));
        }
        // A post time in the future gets the plain sender line with no relative time.
        NotificationItem future = new NotificationItem(app, sbn(CHAT, 1, "Alice", "Hi", now + hour), true);
        assertEquals(str(R.string.notification_from, "Chat"), future.getTimeLabel(app));
    }
}
