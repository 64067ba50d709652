/*
 * Shows and edits the excluded words stored for one app, using the title of the MediaItem passed
 * in the intent as the package_name key in every query. onCreate loads the stored words into the
 * words list, which backs a FormAdapter. New words come back from AddWordDialog as ExclusionWord
 * events on the EventBus, are written through ExclusionWordDao and are appended to the list.
 * Tapping a row starts an action mode for multi-select, and its delete action removes each
 * selected word from both the database and the list.
 */
package jp.melvalia.speaker.ui;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.onkyo.pioneer.notificationapp.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.melvalia.speaker.data.MediaItem;
import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.dao.DictionaryTable;
import jp.melvalia.speaker.data.db.dao.ExclusionWordDao;
import jp.melvalia.speaker.data.db.helper.TitledItems;
import jp.melvalia.speaker.event.ExclusionWord;
import jp.melvalia.speaker.ui.adapter.FormAdapter;
import jp.melvalia.speaker.ui.adapter.model.TextItem;
import jp.melvalia.speaker.ui.decoration.DividerDecoration;
import jp.melvalia.speaker.ui.dialog.AddWordDialog;
import jp.melvalia.speaker.util.SnackbarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExclusionWordListActivity extends AppCompatActivity {
    private MediaItem appInfo;
    private List<FormAdapter.FormItem> words;
    private RecyclerView.Adapter adapter;
    /**
     * Holds the rows picked in action mode; it is null outside that mode, is created on the first
     * tap in addWordItem and is reset to null in onDestroyActionMode.
     */
    private Set<TextItem> selectedItems;
    private ActionMode actionMode;
    private View rootView;
    private View fab;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.exclusion_word_list_action, menu);
            // Hides the add button while rows are being selected; onDestroyActionMode shows it
            // again.
            fab.setVisibility(View.GONE);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the action menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            switch (item.getItemId()) {
                case R.id.actionDelete:
                    // Each selected word is deleted by the pair of app key and word, then removed
                    // from the list at a freshly looked-up index, so earlier removals do not shift
                    // later ones: with [a, b, c] and a and c selected, a goes from index 0, then c
                    // is found at index 1.
                    for (final TextItem selectedItem : selectedItems) {
                        DictionaryTable table = new ExclusionWordDao();
                        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
                        db.delete(table.tableName, "package_name = ? AND word = ?",
                                new String[]{appInfo.title, selectedItem.text});
                        int index = words.indexOf(selectedItem);
                        words.remove(index);
                        adapter.notifyItemRemoved(index);
                    }
                    showMessage(R.string.word_deleted);
                    // Finishing the mode runs onDestroyActionMode, which deselects views, shows
                    // the add button and clears selectedItems and actionMode.
                    actionMode.finish();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            for (final TextItem selectedItem : selectedItems) {
                // Only rows whose TextItem still holds a view reference are visually deselected.
                if (selectedItem.view != null) {
                    selectedItem.view.setSelected(false);
                }
            }
            fab.setVisibility(View.VISIBLE);
            selectedItems = null;
            actionMode = null;
        }
    };

    /**
     * The extra key must match the one read in onCreate, where the MediaItem becomes appInfo.
     */
    public static Intent createIntent(final Context context, final MediaItem appInfo) {
        Intent intent = new Intent(context, ExclusionWordListActivity.class);
        intent.putExtra("jp.melvalia.speaker.APP_INFO", appInfo);
        return intent;
    }

    /**
     * Only appends to words; callers must notify the adapter themselves, which onAddText does with
     * notifyItemInserted and onCreate covers by creating the adapter afterwards.
     */
    private void addWordItem(final String word) {
        final TextItem item = new TextItem(word);
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // In action mode a tap toggles the row, and deselecting the last selected row ends
                // the mode; outside it a tap starts the mode with this row as the first selection.
                if (actionMode != null) {
                    boolean selected = !v.isSelected();
                    v.setSelected(selected);
                    if (selected) {
                        selectedItems.add(item);
                    } else {
                        selectedItems.remove(item);
                        if (selectedItems.isEmpty()) {
                            actionMode.finish();
                        }
                    }
                } else {
                    actionMode = ExclusionWordListActivity.this.startSupportActionMode(actionModeCallback);
                    v.setSelected(true);
                    selectedItems = new HashSet<>();
                    selectedItems.add(item);
                }
            }
        };

        item.clickListener = clickListener;
        words.add(item);
    }

    private void showMessage(final int res) {
        SnackbarUtil.makeSnackbar(ExclusionWordListActivity.this, rootView, getString(res), false).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddText(final ExclusionWord e) {
        String text = e.word;
        // Ignore null, empty or whitespace-only input
        boolean blank = true;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isWhitespace(text.charAt(i))) {
                    blank = false;
                    break;
                }
            }
        }
        if (!blank) {
            if (new ExclusionWordDao().addWord(appInfo.title, text)) {
                addWordItem(text);
                // addWordItem appended the new item, so it sits at the last index.
                adapter.notifyItemInserted(words.size() - 1);
                showMessage(R.string.word_added);
            } else {
                showMessage(R.string.word_already_added);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_list);

        appInfo = getIntent().getParcelableExtra("jp.melvalia.speaker.APP_INFO");

        rootView = findViewById(R.id.root);

        final ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_exclusion_list);
        }

        final RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(this));

        {
            TitledItems dictionary = new ExclusionWordDao().getWordsByPackage(appInfo.title);
            words = new ArrayList<>(dictionary.items.size());

            for (final String word : dictionary.items) {
                addWordItem(word);
            }

            adapter = new FormAdapter(words);
            list.setAdapter(adapter);
            list.addItemDecoration(new DividerDecoration(getApplicationContext()));
        }

        fab = findViewById(R.id.fab);
        // The word typed in the dialog reaches this activity as an ExclusionWord event handled by
        // onAddText.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AddWordDialog.newInstance().show(getSupportFragmentManager(), "dialog");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.exclusion_word_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionDeleteAll:
                // Clears the whole list at once and removes every row for this app with one delete
                // keyed only by package_name.
                words.clear();
                adapter.notifyDataSetChanged();
                DictionaryTable table = new ExclusionWordDao();
                SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
                db.delete(table.tableName, "package_name = ?", new String[]{appInfo.title});
                showMessage(R.string.all_word_deleted);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so added words are only received while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
