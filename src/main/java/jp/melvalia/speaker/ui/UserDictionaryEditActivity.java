/*
 * Adds or edits one user dictionary entry, a word and its katakana reading, and can speak the
 * reading. An edit intent carries the record id and which field to focus; with no id, or an id
 * that finds no row, saving inserts a new row. On Done the word loses quotes, commas and newlines,
 * the reading becomes katakana, and the word must survive a Shift_JIS round trip. The row is then
 * written, the dictionary exported again, and RESULT_OK returned to the list screen. A
 * VoiceTextEngine lives from onResume to onPause.
 */
package jp.melvalia.speaker.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.onkyo.pioneer.notificationapp.R;

import java.io.IOException;
import java.nio.charset.Charset;

import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.dao.UserDictDao;
import jp.melvalia.speaker.data.db.helper.KeyedValue;
import jp.melvalia.speaker.feature.files.TtsEngine;
import jp.melvalia.speaker.feature.files.UserDictExporter;
import jp.melvalia.speaker.feature.files.VoiceTextEngine;
import jp.melvalia.speaker.service.NotificationPlaybackService;
import jp.melvalia.speaker.util.AppLog;

public class UserDictionaryEditActivity extends AppCompatActivity {

    private final static String logTag = AppLog.getTag(UserDictionaryEditActivity.class);
    private EditText wordField;
    EditText readingField;
    /**
     * Set only once an existing entry has been loaded; 0 means Done inserts rather than updates.
     */
    private long entryId;
    VoiceTextEngine speechController;
    /**
     * Set once the engine's text is ready and cleared when speaking is done; while true, play taps
     * do nothing.
     */
    boolean playing;

    public static Intent createIntent(Context context) {
        return new Intent(context, UserDictionaryEditActivity.class);
    }

    /**
     * targetField 1 focuses the word field and 2 the reading field; any other value focuses
     * neither.
     */
    public static Intent createEditIntent(Context context, long entryId, int targetField) {
        Intent intent = new Intent(context, UserDictionaryEditActivity.class);
        intent.putExtra("jp.melvalia.speaker.USER_DICT_RECORD_ID", entryId);
        intent.putExtra("jp.melvalia.speaker.FOCUS_TARGET", targetField);
        return intent;
    }

    // Converts hiragana to katakana, keeping katakana, the long vowel mark and one non-leading caret
    private static String toKatakana(String hiragana) {
        final int katakanaOffset = 0x60; // 'ァ'(0x30a1) - 'ぁ'(0x3041)

        StringBuilder katakanaBuilder = new StringBuilder();
        boolean foundCaret = false;

        for (int i = 0; i < hiragana.length(); ++ i) {
            char ch = hiragana.charAt(i);

            if ('ぁ' <= ch && ch <= 'ん') {
                // For example 'か' (0x304B) plus 0x60 gives 'カ' (0x30AB).
                ch += katakanaOffset;
                katakanaBuilder.append(ch);
            } else if ('ァ' <= ch && ch <= 'ヴ' || ch == 'ー') {
                katakanaBuilder.append(ch);
            } else if (ch == '^' && katakanaBuilder.length() > 0 && !foundCaret) {
                katakanaBuilder.append(ch);
                foundCaret = true;
            }
        }

        return katakanaBuilder.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_dictionary_edit);
        wordField = (EditText) findViewById(R.id.word);
        readingField = (EditText) findViewById(R.id.reading);

        // A missing id defaults to 0, which the check below treats as add mode.
        long recordId = getIntent().getLongExtra("jp.melvalia.speaker.USER_DICT_RECORD_ID", 0);
        long targetField = (long) getIntent().getIntExtra("jp.melvalia.speaker.FOCUS_TARGET", 1);

        if (recordId > 0) {
            UserDictDao dao = new UserDictDao();
            KeyedValue entry = dao.getById(recordId);

            // If no row has this id, entryId stays 0 and the screen behaves as an add.
            if (entry != null) {
                entryId = recordId;
                wordField.setText(entry.key);
                readingField.setText(entry.value);

                EditText targetEditText = null;
                if (targetField == 1) {
                    targetEditText = wordField;
                } else if (targetField == 2) {
                    targetEditText = readingField;
                }

                if (targetEditText != null) {
                    targetEditText.requestFocus();
                    // Puts the cursor at the end of the loaded text.
                    targetEditText.setSelection(targetEditText.getText().length());
                }
            }
        }

        // Get action bar and enable up navigation
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The title depends on whether a record was actually loaded, not merely on whether an
            // id was passed.
            if (entryId > 0) {
                actionBar.setTitle(R.string.title_user_dictionary_edit);
            } else {
                actionBar.setTitle(R.string.title_user_dictionary_add);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.user_dict_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so the Done action consumes the click even when validation stops it.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.done:
                String word = wordField.getText().toString();
                String reading = readingField.getText().toString();

                // Removes double quotes, commas and newlines from the word.
                word = word.replaceAll("[\",\\n]", "");
                reading = toKatakana(reading);

                // The cleaned values are written back so the user sees what would be saved, even
                // if a check below stops the save.
                wordField.setText(word);
                readingField.setText(reading);

                Charset jis = Charset.forName("Shift_JIS");

                // Encoding to Shift_JIS and back changes any character that charset can't
                // represent, so a mismatch means the word holds such a character; a toast is shown
                // and the screen stays open.
                if (!(new String(word.getBytes(jis), jis)).equals(word)) {
                    Toast.makeText(this, R.string.user_dict_word_input_error, Toast.LENGTH_SHORT).show();
                    break;
                }

                // An empty word, or a reading with no kana left after conversion, keeps the screen
                // open without a message.
                if (word.isEmpty() || reading.isEmpty()) {
                    result = true;
                    break;
                }

                KeyedValue entry;
                UserDictDao dao = new UserDictDao();
                // entry.time carries the record id here and becomes the _id in the update's where
                // clause.
                if (entryId > 0) {
                    entry = new KeyedValue(entryId, word, reading);
                    SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("word", entry.key);
                    values.put("reading", entry.value);
                    db.update(dao.tableName, values, "_id = ?", new String[]{Long.toString(entry.time)});
                } else {
                    entry = new KeyedValue(word, reading);
                    SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("word", entry.key);
                    values.put("reading", entry.value);
                    db.insert(dao.tableName, null, values);
                }

                // The export runs after the write; an I/O failure is only logged and the screen
                // still closes with RESULT_OK.
                try
                {
                    UserDictExporter exporter = new UserDictExporter();
                    exporter.export();
                }
                catch (IOException e)
                {
                    AppLog.logThrowable(logTag, e);
                }

                // RESULT_OK makes the list screen reload its entries.
                setResult(RESULT_OK);
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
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

        // The listener is set again on every resume so it uses the engine created just above.
        findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playing) {
                    Intent pauseIntent = NotificationPlaybackService.createStopIntent(v.getContext());
                    startService(pauseIntent);

                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The reading field is converted to katakana at play time and passed
                            // as the ph attribute of a phoneme tag, so the engine speaks the
                            // reading as entered rather than the word.
                            String reading = "<vtml_phoneme alphabet=\"x-pentax\" ph=\"" +
                                    toKatakana(readingField.getText().toString()) + "\" />";
                            speechController.prepareText(reading, new TtsEngine.TextReadyListener() {
                                @Override
                                public void onTextReady(TtsEngine ttsEngine) {
                                    // The flag is raised only once the text is ready and dropped
                                    // when speaking ends.
                                    playing = true;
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
