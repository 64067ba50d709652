/*
 * Edits the direct reply message as text and keeps the OK button disabled whenever the field is
 * empty. When the dialog opens, a text watcher is attached to the preference's EditText. Every
 * change to the text re-checks the field and turns the dialog's positive button on or off. A fixed
 * default is used when no value has been persisted.
 */
package jp.melvalia.speaker.ui.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * チェックが行われるテキストを保存する属性
 */
public class EditDirectReplyMessagePreference extends EditTextPreference {

    public EditDirectReplyMessagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The dialog is shown first, so getDialog and its buttons exist when the state is updated.
        super.showDialog(state);

        // テキストが変更されたら呼ばれる
        EditText editText = getEditText();
        // Removing the watcher before adding it keeps exactly one watcher when the dialog is
        // opened more than once.
        editText.removeTextChangedListener(textWatcher);
        editText.addTextChangedListener(textWatcher);
        // Places the cursor after the existing text.
        editText.setSelection(editText.getText().length());

        // Checked once right away, so a dialog that opens with empty text starts with OK disabled.
        updateOkButtonState();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the persisted string is used, with the current text as the fallback.
        // Otherwise the fixed literal is used, and defaultValue is ignored.
        String currentValue = restorePersistedValue ? getPersistedString(getText()) : "👍";
        setText(currentValue);
    }

    private void updateOkButtonState() {
        Editable editable = getEditText().getText();

        Dialog dialog = getDialog();
        // The instanceof test also skips the update when no dialog is showing, because a null
        // dialog fails it.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(editable));
        }
    }

    // テキストの変更を監視する
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateOkButtonState();
        }
    };
}
