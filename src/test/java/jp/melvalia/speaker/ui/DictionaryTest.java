/*
 * Exercises the user dictionary: the edit screen that checks and normalizes a word and its
 * reading, and the list screen that adds, edits, plays back and deletes words with a selection
 * mode. The edit helper fills both fields and taps done. Each test then reads the outcome from the
 * activity result, the UserDictDao rows and the exported user_dict.csv. List tests feed results
 * back through onActivityResult to make the list reload, and check that checkbox state follows the
 * selected data rather than recycled rows.
 */
package jp.melvalia.speaker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.dao.UserDictDao;
import jp.melvalia.speaker.data.db.helper.KeyedValue;

/** User dictionary list and editing a word. */
public class DictionaryTest extends AppTestCase {

    /**
     * Builds the edit screen for the given intent, types the word and reading, and taps done. The
     * activity is returned so the caller can tell from isFinishing whether the input was accepted.
     */
    private UserDictionaryEditActivity edit(Intent intent, String word, String reading) {
        UserDictionaryEditActivity activity = Robolectric.buildActivity(UserDictionaryEditActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.word)).setText(word);
        ((EditText) activity.findViewById(R.id.reading)).setText(reading);
        shadowOf(activity).clickMenuItem(R.id.done);
        return activity;
    }

    private String exported() throws Exception {
        // The assertions expect the export to be Shift_JIS; decoding it in another charset would
        // garble the Japanese text they search for.
        return new String(Files.readAllBytes(app.getFileStreamPath("user_dict.csv").toPath()), Charset.forName("Shift_JIS"));
    }

    @Test
    public void wordIsCleanedReadingBecomesKatakanaAndTheDictionaryIsExported() throws Exception {
        // The word carries quotes and a comma that saving removes, and the hiragana reading with a
        // trailing 1a is stored as katakana, so "東,京" with とうきょう1a becomes 東京 and トウキョウ.
        Activity activity = edit(UserDictionaryEditActivity.createIntent(app), "\"東,京\"", "とうきょう1a");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        List<KeyedValue> all = new UserDictDao().getAll();
        assertEquals("東京", all.get(0).key);
        assertEquals("トウキョウ", all.get(0).value);
        // Each exported line quotes both fields with a comma between them.
        assertTrue(exported().contains("\"東京\",\"トウキョウ\""));

        // createEditIntent takes the row's time as its id and 2 as the field to focus; the edit
        // updates that row in place, so one entry remains.
        edit(UserDictionaryEditActivity.createEditIntent(app, all.get(0).time, 2), "東京都", "トウキョウト");
        assertEquals("トウキョウト", new UserDictDao().getById(all.get(0).time).value);
        assertEquals(1, new UserDictDao().getAll().size());
    }

    @Test
    public void wordsOutsideShiftJisAreRefused() {
        // An emoji has no Shift_JIS code, so the save is refused with a toast, the screen stays
        // open and nothing is stored.
        Activity activity = edit(UserDictionaryEditActivity.createIntent(app), "😀", "えがお");
        assertEquals(str(R.string.user_dict_word_input_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(new UserDictDao().getAll().isEmpty());
    }

    private RecyclerView list(Activity activity) {
        return laidOut(activity.findViewById(R.id.list));
    }

    @Test
    public void listAddsEditsPlaysAndDeletesWords() throws Exception {
        org.robolectric.android.controller.ActivityController<UserDictionaryActivity> controller =
                Robolectric.buildActivity(UserDictionaryActivity.class).setup();
        UserDictionaryActivity activity = controller.get();
        // An empty dictionary still has two adapter items, a header and a footer, so word rows
        // start at position 1.
        assertEquals(2, list(activity).getAdapter().getItemCount()); // header and footer

        // The fab starts the edit screen for a result. The test runs that screen itself, then
        // hands RESULT_OK back so the list reloads with the new word at position 1.
        activity.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        edit(add, "音楽", "おんがく");
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        RecyclerView list = list(activity);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("音楽", ((TextView) row.findViewById(R.id.word)).getText().toString());

        // Tapping the reading opens the editor with FOCUS_TARGET 2, the same value
        // createEditIntent is given for the reading above.
        row.findViewById(R.id.reading).performClick();
        Intent editing = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(2, editing.getIntExtra("jp.melvalia.speaker.FOCUS_TARGET", 0));

        // Drains earlier service intents so the checks below see only what the play button sends.
        while (nextService() != null) { }
        // Two taps in a row produce exactly one service intent, a STOP, and no second playback.
        row.findViewById(R.id.playButton).performClick();
        row.findViewById(R.id.playButton).performClick();   // before the text is ready
        assertTrue(nextService().getAction().endsWith("STOP"));
        assertNull("one playback", nextService());

        ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);
        // Checking a row enters selection mode and hides the fab.
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        activity.actionMode.getMenu().performIdentifierAction(R.id.actionDelete, 0);
        // Deleting empties the table, rewrites the export without the word and leaves only the
        // header and footer.
        assertTrue(new UserDictDao().getAll().isEmpty());
        assertFalse(exported().contains("音楽"));
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }

    private static boolean checked(RecyclerView list, int position) {
        return ((CheckBox) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void aCheckedWordStaysCheckedAloneWhileTheListScrolls() {
        // 200 rows go straight into the user_dict table, more than one screen shows, so scrolling
        // must recycle row views.
        for (int i = 0; i < 200; i++) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("word", "語" + i);
            values.put("reading", "ゴ");
            DatabaseHelper.getInstance().getWritableDatabase().insert("user_dict", null, values);
        }
        UserDictionaryActivity activity = Robolectric.buildActivity(UserDictionaryActivity.class).setup().get();
        RecyclerView list = list(activity);
        ((CheckBox) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkbox)).setChecked(true);
        list.scrollToPosition(200);
        laidOut(list);
        // After scrolling to the end, every bound row, walking back from 199 until the first
        // unbound position, must be unchecked; a recycled holder keeping its old checkbox state
        // would fail here.
        for (int position = 199; list.findViewHolderForAdapterPosition(position) != null; position--) {
            assertFalse("row " + position, checked(list, position));
        }
        list.scrollToPosition(0);
        laidOut(list);
        // Back at the top the check comes back from the selection, and finishing the action mode
        // clears it.
        assertTrue(checked(list, 1));
        activity.actionMode.finish();
        assertFalse(checked(list, 1));

        ((CheckBox) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkbox)).setChecked(true);
        list.scrollToPosition(200);
        laidOut(list);
        // A result arriving while a row is checked reloads the list.
        activity.onActivityResult(1, Activity.RESULT_OK, null);   // another word edited meanwhile
        activity.actionMode.getMenu().performIdentifierAction(R.id.actionDelete, 0);
        // Deleting after that reload still removes just the one selected word: 199 rows remain,
        // and 201 adapter items are 199 plus header and footer.
        assertEquals(199, new UserDictDao().getAll().size());
        assertEquals(201, list.getAdapter().getItemCount());
    }
}
