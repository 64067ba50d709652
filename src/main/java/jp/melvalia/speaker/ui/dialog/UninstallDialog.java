/*
 * Asks the user to uninstall another app and shows that app's label inside a conflict message. The
 * ApplicationInfo goes through the fragment arguments and is restored in onCreate, before
 * onCreateDialog builds the message and the uninstall button's listener can use it. Confirming
 * starts the system ACTION_DELETE flow for that package.
 */
package jp.melvalia.speaker.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.onkyo.pioneer.notificationapp.R;

/**
 * アンインストールさせるためのダイアログ
 */
public final class UninstallDialog extends DialogFragment {

    private ApplicationInfo applicationInfo;
    /**
     * Created together with the fragment, but it reads applicationInfo only when clicked, by which
     * time onCreate has filled it in.
     */
    private DialogInterface.OnClickListener uninstallListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // アンインストールさせる
            Uri packageUri = Uri.fromParts("package", applicationInfo.packageName, null);
            Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
            getContext().startActivity(intent);
        }
    };

    public static UninstallDialog newInstance(ApplicationInfo applicationInfo) {
        UninstallDialog dialog = new UninstallDialog();
        // Kept in the arguments, so a dialog that the system recreates still has it.
        Bundle args = new Bundle();
        args.putParcelable("applicationInfo", applicationInfo);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateDialog, which uses applicationInfo for the label.
        applicationInfo = getArguments().getParcelable("applicationInfo");
        setStyle(STYLE_NORMAL, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // loadLabel resolves the name shown to the user through the PackageManager; the name is
        // then put into the conflict message.
        String applicationName = applicationInfo.loadLabel(getContext().getPackageManager()).toString();
        String message = getString(R.string.message_conflict, applicationName);

        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.uninstall, uninstallListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
