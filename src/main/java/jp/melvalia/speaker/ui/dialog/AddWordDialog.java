/*
 * Shows a dialog with one text field for entering a word to exclude. When OK is pressed, the typed
 * text is wrapped in an ExclusionWord event and posted to the default EventBus. The dialog stores
 * nothing itself. Cancel closes it without posting.
 */
package jp.melvalia.speaker.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;

import jp.melvalia.speaker.event.ExclusionWord;

/**
 * 除外ワード追加のためのダイアログ
 */
public final class AddWordDialog extends DialogFragment {

    public static AddWordDialog newInstance() {
        return new AddWordDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment's current theme and only sets the normal style, so the AlertDialog
        // built below keeps its title.
        setStyle(STYLE_NORMAL, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // EditText付きのダイアログを作成
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);

        // Declared final so that the anonymous OK listener can read the field when it is clicked.
        final EditText editText = (EditText) layoutView.findViewById(R.id.editText);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_word);
        // カスタムビューを設定
        builder.setView(layoutView);

        return builder
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when OK is clicked, not when the dialog is built, so it
                        // holds whatever was typed, including an empty string.
                        String word = editText.getText().toString();
                        EventBus.getDefault().post(new ExclusionWord(word));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
