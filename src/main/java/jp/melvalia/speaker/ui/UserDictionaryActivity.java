/*
 * Lists user dictionary entries (a word and its reading) between a header row and a footer row.
 * The user can add or edit an entry in UserDictionaryEditActivity, hear a word spoken, and check
 * rows to delete them. Entries are loaded from UserDictDao on create and loaded again whenever the
 * edit screen returns RESULT_OK for request code 1. Checking the first box starts an action mode
 * whose selection lives in selectedItems, keyed by each entry's time value, and ending that mode
 * clears the selection. A delete removes the database rows, updates the adapter in place and then
 * runs UserDictExporter again, and a VoiceTextEngine lives from onResume to onPause.
 */
package jp.melvalia.speaker.ui;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.dao.UserDictDao;
import jp.melvalia.speaker.data.db.helper.KeyedValue;
import jp.melvalia.speaker.feature.files.TtsEngine;
import jp.melvalia.speaker.feature.files.UserDictExporter;
import jp.melvalia.speaker.feature.files.VoiceTextEngine;
import jp.melvalia.speaker.service.NotificationPlaybackService;
import jp.melvalia.speaker.ui.decoration.DividerDecoration;
import jp.melvalia.speaker.util.AppLog;

public class UserDictionaryActivity extends AppCompatActivity {

    private final static String logTag = AppLog.getTag(UserDictionaryActivity.class);

    private DictionaryAdapter dictionaryAdapter;
    private View fab;

    /**
     * Non-null only while the selection action mode is shown; the checkbox listeners and
     * onDestroyActionMode both depend on this to tell user taps from the cleanup of the mode.
     */
    ActionMode actionMode;
    /**
     * A fresh engine is built on every onResume and its track released in onPause, so it is only
     * usable between the two.
     */
    VoiceTextEngine speechController;
    /**
     * True from a play tap until the engine reports done; while it is set, further play taps in
     * the list are ignored.
     */
    boolean playing;

    /**
     * Rows checked in the current action mode. Equality is by entry time only, so the set holds at
     * most one element per entry.
     */
    Set<SelectedEntry> selectedItems = new HashSet<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The add button and both row taps all use request code 1, so any saved add or edit
        // reloads the whole list from the database.
        if (resultCode == RESULT_OK && requestCode == 1) {
            UserDictDao dao = new UserDictDao();
            dictionaryAdapter.entries = dao.getAll();
            dictionaryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_dictionary);
        fab = findViewById(R.id.fab);

        // Get action bar and enable up navigation
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_user_dictionary);
        }

        // Initialize recycler view
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Load entries
        UserDictDao dao = new UserDictDao();
        // Entries are read from the database on the main thread when the screen is created.
        dictionaryAdapter = new DictionaryAdapter(dao.getAll());

        recyclerView.setAdapter(dictionaryAdapter);

        recyclerView.addItemDecoration(new DividerDecoration(getApplicationContext(), (byte) 0));

        // Opens the edit screen with no extras, which that screen treats as adding a new entry.
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = UserDictionaryEditActivity.createIntent(view.getContext());
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onPause() {
        speechController.releaseTrack();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        speechController = new VoiceTextEngine();
        speechController.initialize(null);
        playing = false;
    }

    /**
     * Adapter positions are offset by one from entries: position 0 is the header, the last
     * position is the footer, and each position between maps to entries.get(pos - 1).
     */
    final class DictionaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<KeyedValue> entries;

        DictionaryAdapter(List<KeyedValue> entries) {
            this.entries = entries;
        }

        @Override
        public int getItemCount() {
            // With 3 entries this gives 5 items: the header at 0, records at 1 to 3 and the footer
            // at 4. An empty list still yields 2.
            return 1 /* header */ + entries.size() + 1 /* footer */;
        }

        @Override
        public int getItemViewType(int pos) {
            // The types 1, 2 and 3 returned here are the numbers onCreateViewHolder switches on to
            // pick the header, record or footer layout.
            if (pos == 0) {
                return 1;
            } else if (pos == getItemCount() - 1) {
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
            // Header and footer rows carry no data, so only record rows are bound.
            if (vh instanceof RecordViewHolder) {
                final RecordViewHolder rvh = (RecordViewHolder) vh;
                final KeyedValue entry = entries.get(pos - 1);
                rvh.wordView.setText(entry.key);
                rvh.readingView.setText(entry.value);

                rvh.wordView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the word passes focus target 1, which the edit screen maps to
                        // its word field; the reading view below passes 2 for the reading field.
                        // entry.time is sent as the record id.
                        Intent intent = UserDictionaryEditActivity.createEditIntent(v.getContext(), entry.time, 1);
                        startActivityForResult(intent, 1);
                    }
                });

                rvh.readingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = UserDictionaryEditActivity.createEditIntent(v.getContext(), entry.time, 2);
                        startActivityForResult(intent, 1);
                    }
                });

                // A recycled row may still show another entry's check. The box is set from the
                // selection with no listener, and a selected entry keeps this box from now on.
                SelectedEntry boundEntry = new SelectedEntry(entry, rvh.checkBox);
                // Equality ignores the checkbox, so removing and adding again swaps the stored
                // element for one holding this row's box; onDestroyActionMode then unchecks the
                // box that currently shows the entry.
                boolean selected = selectedItems.remove(boundEntry);
                if (selected) {
                    selectedItems.add(boundEntry);
                }
                rvh.checkBox.setOnCheckedChangeListener(null);
                rvh.checkBox.setChecked(selected);

                rvh.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        SelectedEntry selectedEntry = new SelectedEntry(entry, rvh.checkBox);
                        if (isChecked) {
                            selectedItems.add(selectedEntry);

                            // Only the first check starts the action mode; later checks just add
                            // to the set.
                            if (actionMode == null) {
                                actionMode = startSupportActionMode(actionModeCallback);
                            }
                        } else {
                            // Unchecks that happen while no action mode exists, such as those
                            // fired from onDestroyActionMode, leave the set alone. Removing the
                            // last selected entry ends the mode.
                            if (actionMode != null) {
                                selectedItems.remove(selectedEntry);
                                if (selectedItems.isEmpty()) {
                                    actionMode.finish();
                                }
                            }
                        }
                    }
                });

                rvh.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!playing) {
                            // Set at once, so a second tap before the text is ready starts nothing,
                            // and cleared again by onDone.
                            playing = true;
                            // Asks the playback service to stop its own output before the word is
                            // spoken.
                            Intent pauseIntent = NotificationPlaybackService.createStopIntent(v.getContext());
                            startService(pauseIntent);

                            // The Handler binds to the current thread's looper, the main thread
                            // here, so preparing the text runs after this click handler has
                            // returned.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Speaks the entry's word (its key), not its reading.
                                    speechController.prepareText(entry.key, new TtsEngine.TextReadyListener() {
                                        @Override
                                        public void onTextReady(TtsEngine ttsEngine) {
                                            ttsEngine.speak(new TtsEngine.DoneListener() {
                                                @Override
                                                public void onDone() {
                                                    playing = false;
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null only for a view type other than 1 to 3, which getItemViewType never
            // returns.
            RecyclerView.ViewHolder vh = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View itemView;
            switch (viewType) {
                case 1:
                    itemView = inflater.inflate(R.layout.item_user_dict_header, parent, false);
                    vh = new HeaderViewHolder(itemView);
                    break;

                case 2:
                    itemView = inflater.inflate(R.layout.item_user_dict_record, parent, false);
                    vh = new RecordViewHolder(itemView);
                    break;

                case 3:
                    itemView = inflater.inflate(R.layout.item_user_dict_footer, parent, false);
                    vh = new FooterViewHolder(itemView);
                    break;

                default:
                    AppLog.logError(logTag, "Unknown view type");
                    break;
            }

            return vh;
        }
    }

    /**
     * Pairs a selected entry with the checkbox last bound to it, so that box can be unchecked when
     * the action mode ends.
     */
    static final class SelectedEntry {
        KeyedValue entry;
        CheckBox checkBox;

        SelectedEntry(KeyedValue entry, CheckBox checkBox) {
            this.entry = entry;
            this.checkBox = checkBox;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectedEntry that = (SelectedEntry) o;
            // Only entry.time is compared, so an instance built from a freshly bound row matches
            // the stored one for the same entry whatever its checkbox.
            return entry.time == that.entry.time;

        }

        @Override
        public int hashCode() {
            // Folds the 64-bit time into 32 bits the same way Long.hashCode does, which keeps it
            // consistent with equals.
            return (int) (entry.time ^ (entry.time >>> 32));
        }
    }

    /**
     * Holds the views of one record row, found once when the row is inflated and reused on every
     * bind.
     */
    static final class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView wordView;
        TextView readingView;
        CheckBox checkBox;
        View playButton;

        RecordViewHolder(View itemView) {
            super(itemView);

            wordView = (TextView) itemView.findViewById(R.id.word);
            readingView = (TextView) itemView.findViewById(R.id.reading);
            checkBox = (CheckBox) itemView.findViewById(android.support.design.R.id.checkbox);
            playButton = itemView.findViewById(R.id.playButton);
        }
    }

    private static final class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Drives the delete mode: it hides the add button while active, deletes the selection from its
     * menu, and restores the screen when finished.
     */
    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.user_dict_edit_action, menu);
            fab.setVisibility(View.GONE);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false reports that the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean result = false;

            switch (menuItem.getItemId()) {
                case R.id.actionDelete:
                    UserDictDao dao = new UserDictDao();

                    // Each selected entry is deleted from the database on its own, with entry.time
                    // used as the row's _id.
                    for (SelectedEntry selectedItem : selectedItems) {
                        long id = selectedItem.entry.time;
                        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
                        db.delete(dao.tableName, "_id = ?", new String[]{Long.toString(id)});

                        // The list may have been reloaded since the entry was selected, so the
                        // position is found by id. It is looked up again on every pass because
                        // earlier removals shift the indices.
                        int pos = 0;
                        while (dictionaryAdapter.entries.get(pos).time != id) {
                            pos++;
                        }

                        dictionaryAdapter.entries.remove(pos);
                        // One is added for the header row. With entries whose times are 5, 9 and
                        // 12, deleting 9 finds pos 1 and notifies adapter position 2.
                        dictionaryAdapter.notifyItemRemoved(pos + 1 /* header */);
                    }

                    // The export runs once, after all deletions; an I/O failure is only logged and
                    // the rows stay deleted.
                    try
                    {
                        UserDictExporter exporter = new UserDictExporter();
                        exporter.export();
                    }
                    catch (IOException e)
                    {
                        AppLog.logThrowable(logTag, e);
                    }

                    // Finishing the mode calls onDestroyActionMode, which unchecks the boxes and
                    // empties the selection.
                    UserDictionaryActivity.this.actionMode.finish();
                    result = true;
                    break;
            }

            return result;
        }
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            fab.setVisibility(View.VISIBLE);
            // Cleared before the boxes are unchecked, so the listeners fired by setChecked(false)
            // find no action mode and don't remove from selectedItems while this loop iterates
            // over it.
            UserDictionaryActivity.this.actionMode = null;

            for (SelectedEntry item : selectedItems) {
                item.checkBox.setChecked(false);
            }

            selectedItems.clear();
        }
    };
}
