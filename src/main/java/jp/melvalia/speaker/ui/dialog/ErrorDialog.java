/*
 * Shows a plain, untitled message dialog with a single OK button. The factory puts the message
 * into the fragment arguments, and onCreateDialog reads it back from there.
 */
package jp.melvalia.speaker.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * エラーメッセージを表示させるためのダイアログ
 */
public final class ErrorDialog extends DialogFragment {

    /**
     * エラーダイアログインスタンスの作成
     * @param errorMessage エラーメッセージ
     * @return エラーダイアログのインスタンス
     */
    public static ErrorDialog newInstance(String errorMessage) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle arguments = new Bundle();
        // The same key must be used when onCreateDialog reads the message back; the arguments are
        // also what a recreated fragment is rebuilt from.
        arguments.putString("jp.melvalia.speaker.ERROR_MESSAGE", errorMessage);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE makes the dialog show only the message and the OK button.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(arguments.getString("jp.melvalia.speaker.ERROR_MESSAGE"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
