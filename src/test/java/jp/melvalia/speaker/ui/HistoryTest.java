/*
 * Tests the notification history home screen. It covers the guide cards shown when there is no
 * history, which stored read and unread notifications are listed or purged, new notifications
 * arriving over EventBus, and the exclusion dialog on each card. Rows are written straight into
 * NotificationHistoryDao before MainActivity opens, and open lays out the list after the
 * activity's first load. The service and activity intents the screen starts are then read to check
 * what playback or navigation a tap caused.
 */
package jp.melvalia.speaker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.data.AppInfo;
import jp.melvalia.speaker.data.NotificationItem;
import jp.melvalia.speaker.data.db.dao.ExclusionWordDao;
import jp.melvalia.speaker.data.db.dao.NotificationHistoryDao;
import jp.melvalia.speaker.data.db.helper.NotificationInfo;
import jp.melvalia.speaker.event.NotificationEvent;
import jp.melvalia.speaker.service.NotificationPlaybackService;
import jp.melvalia.speaker.settings.PackageSettings;

/** History screen, with the exclusion options dialog. */
public class HistoryTest extends AppTestCase {
    /**
     * Package of every stored row; settings and exclusion words are checked against it.
     */
    private static final String CHAT = "com.example.chat";

    /**
     * Opens the main screen and idles so the history load finishes before the list is laid out and
     * returned.
     */
    private RecyclerView open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return laidOut(activity.findViewById(R.id.recyclerView));
    }

    /**
     * Stores one history row for CHAT whose text is built from the title, e.g. Alice gives text of
     * Alice. The DAO's returned id is kept on the object so the row can be posted as an event
     * later.
     */
    private static NotificationInfo row(String title, long time, boolean read) {
        NotificationInfo info = new NotificationInfo();
        info.packageName = CHAT;
        info.title = title;
        info.text = "text of " + title;
        info.timestamp = time;
        info.alreadyRead = read;
        info.id = new NotificationHistoryDao().insert(info);
        return info;
    }

    @Test
    public void emptyHistoryGetsGuideCardsAndAWelcomeSpoken() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        RecyclerView list = open();
        idleFor(2500);
        laidOut(list);
        // Three guide cards fill the empty history, the first of view type 3, and afterwards
        // history is no longer empty.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, list.getAdapter().getItemViewType(0));
        assertTrue(new NotificationHistoryDao().hasHistory());
        boolean welcome = false;
        // Walks every started service intent; welcome ends up reflecting the last playback intent
        // whose item text is checked against the welcome title.
        for (Intent i; (i = nextService()) != null; ) {
            if (NotificationPlaybackService.class.getName().equals(i.getComponent().getClassName())) {
                welcome = ((AppInfo) i.getParcelableExtra(NotificationPlaybackService.extraItem)).getText()
                        .startsWith(str(R.string.card_welcome_message_title));
            }
        }
        assertTrue(welcome);

        // The card at position 2 posts a test notification under id 2, and the card at position 1
        // opens the app list.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(str(R.string.test_notification_title),
                shadowOf(nm).getNotification(2).extras.getString(android.app.Notification.EXTRA_TITLE));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(AppListActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void readRowsShowWithTheirDateAndOldOnesArePurged() {
        // Three hours old, recent enough to be kept.
        long time = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3);
        row("Alice", time, true);
        row("Unread", time, false);
        // Eight days old: opening the screen deletes it, so findDuplicate later returns null.
        row("Old", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8), true);
        RecyclerView list = open();
        // Only read, recent rows are shown: Alice is listed, Unread is not and Old is purged,
        // leaving 1.
        assertEquals(1, list.getAdapter().getItemCount());
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Alice", ((TextView) card.findViewById(R.id.title)).getText().toString());
        // The time label formats the date and time with an abbreviated month, the same flags
        // passed here.
        assertEquals(DateUtils.formatDateTime(app, time, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH),
                ((TextView) card.findViewById(R.id.time)).getText().toString());
        // The play button stays hidden while the develop preference is off, unlike in the develop
        // test below.
        assertEquals(View.GONE, card.findViewById(R.id.playButton).getVisibility());
        assertNull(new NotificationHistoryDao().findDuplicate(CHAT, "Old", "text of Old",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));

        // A NotificationEvent for a newly stored read row goes on top, so Bob is at 0 and the
        // count becomes 2.
        EventBus.getDefault().post(new NotificationEvent(row("Bob", System.currentTimeMillis(), true)));
        laidOut(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bob", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.title)).getText().toString());

        // this app's own card hides the exclusion button; bound again to another app's, it shows it
        NotificationInfo own = row("Own", System.currentTimeMillis(), true);
        // The package is changed on the posted object only after insert, so the card shows this
        // app's package while the stored row keeps CHAT.
        own.packageName = app.getPackageName();
        EventBus.getDefault().post(new NotificationEvent(own));
        laidOut(list);
        RecyclerView.ViewHolder card0 = list.findViewHolderForAdapterPosition(0);
        assertEquals(View.GONE, card0.itemView.findViewById(R.id.exclusionButton).getVisibility());
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(card0, 1);
        assertEquals(View.VISIBLE, card0.itemView.findViewById(R.id.exclusionButton).getVisibility());
    }

    /**
     * Opens the exclusion dialog from the top card and clicks the option at the given index: 0
     * turns the app off and 1 excludes the title, as the test below shows.
     */
    private void chooseExclusionOption(RecyclerView list, int option) {
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.exclusionButton).performClick();
        idle();
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        options.performItemClick(options.getChildAt(option), option, option);
        idle();
    }

    private static String snackbar(View root) {
        // Looks the snackbar up from the window's root view, as it is not a child of the list.
        return ((TextView) root.getRootView().findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void exclusionButtonExcludesTheTitleOrTurnsTheAppOff() {
        row("Promo", System.currentTimeMillis(), true);
        RecyclerView list = open();
        // Option 1 stores the card title, Promo, as an exclusion word for CHAT.
        chooseExclusionOption(list, 1);
        assertTrue(new ExclusionWordDao().getWordsByPackage(CHAT).items.contains("Promo"));
        assertEquals(str(R.string.word_added), snackbar(list));

        // The screen is reopened so a fresh card is on top; option 0 then disables CHAT and
        // removes its history.
        row("News", System.currentTimeMillis(), true);
        list = open();
        chooseExclusionOption(list, 0);
        assertFalse(PackageSettings.getInstance(app).isEnabled(CHAT));
        assertFalse(new NotificationHistoryDao().hasHistory());
        assertEquals(str(R.string.notification_settings_changed), snackbar(list));
    }

    @Test
    public void developPlayButtonSpeaksTheStoredNotification() {
        // The develop preference makes the play button visible, and installing CHAT labelled Chat
        // supplies the name used in the time label.
        pref(R.string.pref_key_develop, true);
        installApp(CHAT, "Chat");
        row("Alice", System.currentTimeMillis(), true);
        RecyclerView list = open();
        // Drains earlier service intents so the next one is the play button's.
        while (nextService() != null) { }
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playButton).performClick();
        NotificationItem item = nextService().getParcelableExtra(NotificationPlaybackService.extraItem);
        // The played item names the app by its label and joins title and text with a colon, so
        // Alice and text of Alice read Alice: text of Alice.
        assertEquals(str(R.string.notification_from, "Chat"), item.getTimeLabel(app));
        assertEquals("Alice: text of Alice", item.getDisplayText());
    }
}
