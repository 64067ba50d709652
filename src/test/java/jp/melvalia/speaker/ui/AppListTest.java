/*
 * Drives the app list, one app's notification settings and the exclusion word list through
 * Robolectric, and checks both what the screens show and the stored settings behind them. The
 * @Before step installs two launcher apps so the list has known content. It also makes paused
 * AsyncTasks run inline, so list loading finishes on the test thread. Each test builds an activity
 * and clicks rows, menu items or dialog buttons. It then reads back PackageSettings, the DAOs and
 * the next started activity to confirm the action took effect.
 */
package jp.melvalia.speaker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.data.MediaItem;
import jp.melvalia.speaker.data.db.dao.ExclusionWordDao;
import jp.melvalia.speaker.data.db.dao.NotificationHistoryDao;
import jp.melvalia.speaker.data.db.dao.NotificationSettingDao;
import jp.melvalia.speaker.data.db.helper.NotificationInfo;
import jp.melvalia.speaker.event.Spacer;
import jp.melvalia.speaker.settings.PackageSettings;

/** App list, one app's settings and store, exclusion words with the add word dialog. */
public class AppListTest extends AppTestCase {

    @Before
    public void launcherApps() {
        // AsyncTask work now runs on the calling thread, so the app list loads synchronously;
        // otherwise the adapter could still be empty when the tests count rows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The labels are inserted as Zoo then Chat, yet Chat is expected at position 0 and Zoo at
        // 1, so the list order is not insertion order.
        for (String label : new String[]{"Zoo", "Chat"}) {
            // The package name comes from the label, e.g. Zoo gives com.example.zoo, and later
            // assertions look it up by that exact string.
            String pkg = "com.example." + label.toLowerCase();
            installApp(pkg, label);
            // Registering a main activity and giving it a MAIN/LAUNCHER intent filter makes the
            // package resolvable as a launcher app.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Lays the list out first so view holders exist for visible positions;
     * findViewHolderForAdapterPosition returns null for a position with no bound holder, and that
     * would fail here with a NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void appListShowsLauncherAppsWithTheirSwitches() {
        // A history row for Chat is stored before the screen opens, so the later purge check has
        // something to remove.
        NotificationInfo history = new NotificationInfo();
        history.packageName = "com.example.chat";
        new NotificationHistoryDao().insert(history);
        AppCompatActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        RecyclerView list = laidOut(activity.findViewById(R.id.recyclerView));
        // Exactly the two installed launcher apps are listed.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Chat", ((TextView) row(list, 0).findViewById(R.id.appName)).getText().toString());
        Switch chat = row(list, 0).findViewById(R.id.notificationSwitch);
        // An app with nothing stored for it starts switched on.
        assertTrue(chat.isChecked());

        // Turning the switch off both stores Chat as disabled and deletes its stored history; idle
        // lets the posted work finish before the checks.
        chat.performClick();
        idle();
        assertFalse(PackageSettings.getInstance(app).isEnabled("com.example.chat"));
        assertFalse("history of a switched-off app is purged", new NotificationHistoryDao().hasHistory());

        // allOn and allOff act on every row: after allOn the Chat switch shows checked again, and
        // after allOff Zoo is stored as disabled.
        shadowOf(activity).clickMenuItem(R.id.allOn);
        assertTrue(((Switch) row(list, 0).findViewById(R.id.notificationSwitch)).isChecked());
        shadowOf(activity).clickMenuItem(R.id.allOff);
        assertFalse(PackageSettings.getInstance(app).isEnabled("com.example.zoo"));
        // The Spacer event is posted before row 1's switch is read, and the switch is then
        // expected to show the stored off state.
        EventBus.getDefault().post(new Spacer());
        assertFalse(((Switch) row(list, 1).findViewById(R.id.notificationSwitch)).isChecked());

        // Clicking a row opens AppNotificationSettingsActivity with a MediaItem extra whose title
        // is the package name, here com.example.zoo for position 1.
        row(list, 1).performClick();
        idle();
        Intent settings = nextActivity();
        assertEquals(AppNotificationSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("com.example.zoo", ((MediaItem) settings.getParcelableExtra("jp.melvalia.speaker.APP_INFO")).title);
    }

    /**
     * Builds the settings screen for Chat through createIntent, with the package name as title and
     * the label as sortKey. It returns the controller so tests can pause and resume the screen.
     */
    private ActivityController<AppNotificationSettingsActivity> appSettings() {
        MediaItem item = new MediaItem();
        item.title = "com.example.chat";
        item.sortKey = "Chat";
        return Robolectric.buildActivity(AppNotificationSettingsActivity.class,
                AppNotificationSettingsActivity.createIntent(app, item)).setup();
    }

    @Test
    public void oneAppsSettingsSwitchPlaybackCountWordsAndAutoRemove() {
        // One word is stored before opening, so row 1's count starts at 1.
        new ExclusionWordDao().addWord("com.example.chat", "Promo");
        ActivityController<AppNotificationSettingsActivity> controller = appSettings();
        RecyclerView form = controller.get().findViewById(R.id.root);
        // The form rows are used by position: 0 the notification switch, 1 the exclusion word
        // count, 2 auto-remove.
        assertEquals("1", ((TextView) row(form, 1).findViewById(R.id.count)).getText().toString());

        row(form, 0).performClick();
        assertFalse(PackageSettings.getInstance(app).isEnabled("com.example.chat"));
        row(form, 2).performClick();
        assertTrue(new NotificationSettingDao().getOrCreate("com.example.chat").autoRemove);

        // Opening the word list and then adding a word behind the screen's back only shows 2 after
        // a pause and resume, so the screen re-reads the count when it resumes.
        row(form, 1).performClick();
        Intent words = nextActivity();
        assertEquals(ExclusionWordListActivity.class.getName(), words.getComponent().getClassName());
        new ExclusionWordDao().addWord("com.example.chat", "Ads");
        controller.pause().resume();
        assertEquals("2", ((TextView) row(form, 1).findViewById(R.id.count)).getText().toString());
    }

    /**
     * Adds a word as a user would: the fab opens an AlertDialog, the word goes into its editText
     * and the positive button confirms. Idling after each step lets the dialog appear and the save
     * finish.
     */
    private void addWord(AppCompatActivity activity, String word) {
        activity.findViewById(R.id.fab).performClick();
        idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(word);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String snackbar(AppCompatActivity activity) {
        // Reading before this wait could return the previous step's message instead of the new
        // one.
        idleFor(500); // an earlier message gives way
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void exclusionWordsAreAddedOnceAndDeleted() throws Exception {
        MediaItem item = new MediaItem();
        item.title = "com.example.chat";
        AppCompatActivity activity = Robolectric.buildActivity(ExclusionWordListActivity.class,
                ExclusionWordListActivity.createIntent(app, item)).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // Adding Promo twice stores it once: the second attempt reports word_already_added, and
        // after Ads the list holds 2 rows, not 3.
        addWord(activity, "Promo");
        assertEquals(str(R.string.word_added), snackbar(activity));
        addWord(activity, "Promo");
        assertEquals(str(R.string.word_already_added), snackbar(activity));
        addWord(activity, "Ads");
        assertEquals(2, list.getAdapter().getItemCount());

        // A row click starts selection mode, which hides the fab while the action mode is open.
        row(list, 0).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        // actionMode is private, so reflection reaches its menu to trigger delete as a tap on the
        // toolbar item would.
        java.lang.reflect.Field field = ExclusionWordListActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ((android.support.v7.view.ActionMode) field.get(activity)).getMenu().performIdentifierAction(R.id.actionDelete, 0);
        // Only the selected first row, Promo, is removed, leaving Ads.
        assertEquals(java.util.Arrays.asList("Ads"), new ExclusionWordDao().getWordsByPackage("com.example.chat").items);
        // Ending the action mode after the delete brings the fab back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(str(R.string.word_deleted), snackbar(activity));

        // actionDeleteAll empties both the stored words and the adapter.
        shadowOf(activity).clickMenuItem(R.id.actionDeleteAll);
        assertTrue(new ExclusionWordDao().getWordsByPackage("com.example.chat").items.isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(str(R.string.all_word_deleted), snackbar(activity));
    }

    @Test
    public void upFromTheWordsReturnsToTheSameAppsSettings() throws Exception {
        // The settings screen is kept running, as it would be after the user navigated from it to
        // the word list.
        ActivityController<AppNotificationSettingsActivity> settings = appSettings();
        MediaItem item = new MediaItem();
        item.title = "com.example.chat";
        AppCompatActivity words = Robolectric.buildActivity(ExclusionWordListActivity.class,
                ExclusionWordListActivity.createIntent(app, item)).setup().get();
        // The word list's up intent points to AppNotificationSettingsActivity, which is declared
        // singleTop, so going up can reuse the running instance.
        Intent up = words.getSupportParentActivityIntent();
        assertEquals(AppNotificationSettingsActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager()
                .getActivityInfo(up.getComponent(), 0).launchMode);
        settings.newIntent(up); // the running instance takes the up intent and keeps its app
        // appInfo still holds Chat after the new intent, so going up keeps the app being edited.
        assertEquals("com.example.chat", settings.get().appInfo.title);
    }
}
