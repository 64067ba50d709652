/*
 * Offers a list of exclusion actions for one notification that was passed in through the fragment
 * arguments. The choice made in the list either disables the notification's whole package in
 * PackageSettings or stores its title as an exclusion word for that package. Each branch then
 * posts an event on the default EventBus so other screens can react. onCreate must restore the
 * notification before a list item can be clicked.
 */
package jp.melvalia.speaker.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;

import jp.melvalia.speaker.data.db.dao.ExclusionWordDao;
import jp.melvalia.speaker.data.db.helper.NotificationInfo;
import jp.melvalia.speaker.settings.PackageSettings;
import jp.melvalia.speaker.event.ExclusionWord;
import jp.melvalia.speaker.event.Spacer;

/**
 * 通知情報の除外オプションを設定するためのダイアログ
 */
public final class ExclusionOptionsDialog extends DialogFragment {

    /**
     * Restored from the arguments in onCreate; the click handler reads its packageName and title.
     */
    private NotificationInfo notificationInfo;

    /**
     * インスタンスを作成
     * @param notificationInfo 通知情報
     * @return 除外オプションダイアログ
     */
    public static ExclusionOptionsDialog newInstance(NotificationInfo notificationInfo) {
        ExclusionOptionsDialog dialog = new ExclusionOptionsDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable("jp.melvalia.speaker.NOTIFICATION_INFO", notificationInfo);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, getTheme());
        // Uses the same key that newInstance wrote, so a fragment recreated from its arguments
        // gets the notification back.
        notificationInfo = getArguments().getParcelable("jp.melvalia.speaker.NOTIFICATION_INFO");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setItems(R.array.exclusion_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The context is fetched at click time, when the fragment is attached to
                        // its activity.
                        Context context = getContext();
                        // The value of which is the position of the tapped entry in
                        // R.array.exclusion_options, so the case numbers follow the order of that
                        // array. Any other position does nothing.
                        switch (which) {
                            case 0:
                                // Position 0 turns the notification's package off as a whole, and
                                // then a Spacer event is posted.
                                PackageSettings.getInstance(context)
                                        .setEnabled(notificationInfo.packageName, false);
                                Spacer spacer = new Spacer();
                                EventBus.getDefault().post(spacer);
                                break;
                            case 1:
                                // Position 1 first saves the notification title as an exclusion
                                // word for its package, then posts the same title as an
                                // ExclusionWord event.
                                ExclusionWordDao exclusionWordDao = new ExclusionWordDao();
                                exclusionWordDao.addWord(notificationInfo.packageName, notificationInfo.title);

                                ExclusionWord exclusionWord = new ExclusionWord(notificationInfo.title);
                                EventBus.getDefault().post(exclusionWord);
                                break;
                        }
                    }
                })
                .create();
    }
}
