package jp.melvalia.speaker.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.onkyo.pioneer.notificationapp.R;

import java.util.ArrayList;
import java.util.List;

import jp.melvalia.speaker.data.MediaItem;
import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.dao.DictionaryTable;
import jp.melvalia.speaker.data.db.dao.ExclusionWordDao;
import jp.melvalia.speaker.data.db.dao.NotificationSettingDao;
import jp.melvalia.speaker.data.db.helper.Record;
import jp.melvalia.speaker.settings.PackageSettings;
import jp.melvalia.speaker.ui.adapter.FormAdapter;
import jp.melvalia.speaker.ui.adapter.model.ClickableTextItem;
import jp.melvalia.speaker.ui.adapter.model.SwitchItem;
import jp.melvalia.speaker.ui.decoration.DividerDecoration;

/**
 * Per-app notification settings for the MediaItem passed in the intent extra. onCreate builds a
 * RecyclerView form of three rows. The first row is a play-notifications switch stored in
 * PackageSettings. The second is an exclusion-list row that opens ExclusionWordListActivity. The
 * third is an auto-remove switch stored in a row of the notification-setting table. The
 * MediaItem's title field serves as the package name throughout, and its sortKey as the action bar
 * title. onResume recounts the exclusion words for that package, so the count is current when the
 * user returns from the list.
 */
public class AppNotificationSettingsActivity  extends AppCompatActivity {

    PackageSettings settingsStore;
    MediaItem appInfo;
    private RecyclerView.Adapter adapter;
    /**
     * Kept as a field so onResume can update its count after onCreate has built it.
     */
    private ClickableTextItem exclusionItem;

    public static Intent createIntent(Context context, MediaItem app) {
        Intent intent = new Intent(context, AppNotificationSettingsActivity.class);
        intent.putExtra("jp.melvalia.speaker.APP_INFO", app);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_notification_settings);

        Intent intent = getIntent();
        // The extra is set by createIntent. If it is missing, appInfo is null and the sortKey read
        // below throws.
        appInfo = intent.getParcelableExtra("jp.melvalia.speaker.APP_INFO");

        settingsStore = PackageSettings.getInstance(getApplicationContext());

        String title = appInfo.sortKey;
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }

        RecyclerView root = (RecyclerView) findViewById(R.id.root);
        root.setHasFixedSize(true);
        root.setLayoutManager(new LinearLayoutManager(this));

        List<FormAdapter.FormItem> items = new ArrayList<>();
        final String packageName = appInfo.title;
        {
            SwitchItem item = new SwitchItem(getString(R.string.pref_title_play_notifications),
                settingsStore.isEnabled(packageName));
            item.listener = new SwitchItem.OnToggleListener() {
                @Override public void onToggled(boolean isOn) {
                    // Each toggle writes straight to PackageSettings with no save step.
                    settingsStore.setEnabled(packageName, isOn);
                }
            };
            item.summary = getString(R.string.pref_summary_play_notifications);
            items.add(item);
        }

        {
            exclusionItem = new ClickableTextItem(getString(R.string.title_exclusion_list), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = ExclusionWordListActivity.createIntent(getApplicationContext(), appInfo);
                    startActivity(intent);
                }
            });
            exclusionItem.summary = getString(R.string.pref_summary_exclusion_list);
            items.add(exclusionItem);
        }

        {
            NotificationSettingDao dao = new NotificationSettingDao();
            // The record returned by getOrCreate gives the auto-remove switch its initial state.
            final Record record = dao.getOrCreate(packageName);
            SwitchItem item = new SwitchItem(getString(R.string.pref_title_notification_auto_remove),
                record.autoRemove);
            item.listener = new SwitchItem.OnToggleListener() {
                @Override public void onToggled(boolean isOn) {
                    NotificationSettingDao dao = new NotificationSettingDao();
                    // Re-reads the record on each toggle instead of reusing the one loaded at
                    // creation, then updates that row by its _id with the package name and the new
                    // auto-remove value.
                    Record newRec = dao.getOrCreate(packageName);
                    newRec.autoRemove = isOn;

                    SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put("package_name", newRec.packageName);
                    values.put("auto_remove", newRec.autoRemove);

                    String selection = "_id = ?";
                    String[] selectionArgs = { Long.toString(newRec.id) };

                    db.update(dao.tableName, values, selection, selectionArgs);
                }
            };
            item.summary = getString(R.string.pref_summary_notification_auto_remove);
            items.add(item);
        }

        adapter = new FormAdapter(items);
        root.setAdapter(adapter);
        root.addItemDecoration(new DividerDecoration(getApplicationContext()));
    }

    @Override protected void onResume() {
        super.onResume();

        DictionaryTable dao = new ExclusionWordDao();
        String packageName = appInfo.title;

        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        String selection = "package_name = ?";
        String[] selectionArgs = {packageName};

        // Counts the exclusion words whose package_name matches, giving 0 when there are none, and
        // runs on each resume.
        final long count = DatabaseUtils.queryNumEntries(db, dao.tableName, selection, selectionArgs);

        exclusionItem.count = count;
        // Notifies the whole adapter, since only the exclusion row's count changed and no single
        // position is tracked.
        adapter.notifyDataSetChanged();
    }
}
