/*
 * Rebuilds the speech engine's user dictionary in app-private storage: the bundled user_dict.csv
 * asset is copied into a temporary file, every row from UserDictDao is appended as a quoted
 * three-column line, and the temporary file then replaces user_dict.csv. Only a successful rename
 * records dictionary version 2 in the default preferences, which VoiceTextEngine.prepareFiles
 * checks to decide whether to export again.
 */
package jp.melvalia.speaker.feature.files;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.onkyo.pioneer.notificationapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import jp.melvalia.speaker.data.db.dao.UserDictDao;
import jp.melvalia.speaker.data.db.helper.KeyedValue;
import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.AssetCopier;

public class UserDictExporter {
    private static final String TAG =
            AppLog.getTag(UserDictExporter.class);

    public static void export() throws IOException {

        //辞書をApplicationFilesにcpy, merge
        Context context = AppContext.getApplicationContext();

        FileOutputStream fos =
                context.openFileOutput("user_dict.csv.tmp", Context.MODE_PRIVATE);

        // Asset bytes go straight to fos before the writer emits anything, so the file starts with
        // the asset content and only the appended rows pass through the Shift_JIS encoder; closing
        // the writer flushes them and closes fos.
        try (OutputStreamWriter writer = new OutputStreamWriter(fos, "Shift_JIS")) {
            // Copy asset dic
            AssetCopier.copyAsset("user_dict.csv", fos);

            // Append findings
            UserDictDao dao = new UserDictDao();
            List<KeyedValue> values =
                    dao.getAll();
            for (KeyedValue value : values) {
                writer.write('"');
                writer.write(value.key);
                writer.write("\",\"");
                writer.write(value.value);
                writer.write("\",\"その他の固有名詞\"\n");
            }
        }

        File newFile =
                new File(context.getFilesDir(), "user_dict.csv.tmp");
        File oldFile = new File(context.getFilesDir(), "user_dict.csv");

        // On the first export there is no old file, so delete returns false and only a warning is
        // logged.
        if (!oldFile.delete()) {
            AppLog.println(TAG, Log.WARN, null, new Object[] {"delete() false"});
        }

        // When the rename fails the version is not saved, so the next prepareFiles call exports
        // again.
        if (!newFile.renameTo(oldFile)) {
            AppLog.logError(TAG, "renameTo() false");
        } else {
            // save Pref
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putInt(context.getString(R.string.pref_key_vt_dict_version),
                            2)
                    .apply();
        }
    }
}
