/*
 * Keeps a per-package enabled flag in private shared preferences. Disabling a package also deletes
 * its rows from the notification history table. isEnabled answers from the stored flag or, for
 * packages with no stored flag, from whether the package has a launcher activity.
 */
package jp.melvalia.speaker.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.dao.DictionaryTable;
import jp.melvalia.speaker.data.db.dao.NotificationHistoryDao;
import jp.melvalia.speaker.util.AppContext;

public final class PackageSettings {
    private SharedPreferences preferences;

    private PackageSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PackageSettings getInstance(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "jp.melvalia.speaker.settings", Context.MODE_PRIVATE);
        return new PackageSettings(sharedPref);
    }

    public void setEnabled(String name, boolean value) {
        if (!value) {
            DictionaryTable dictionaryTable = new NotificationHistoryDao();
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

            {
                // A null name is matched as the empty string, so the selection argument is never
                // null.
                String packageName = name != null ? name : "";
                db.delete(dictionaryTable.tableName, "package_name = ?",
                        new String[]{packageName});
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    public boolean isEnabled(final String name) {
        final Context context = AppContext.getApplicationContext();
        // The app's own package is always reported disabled, before any stored flag is read.
        if (TextUtils.equals(name, context.getPackageName())) {
            return false;
        }

        if (preferences.contains(name)) {
            // The default true is never used here, because contains has already confirmed a stored
            // value.
            return preferences.getBoolean(name, true);
        } else {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(name);
            boolean value = !packageManager.queryIntentActivities(intent, 0).isEmpty();

            // Only a positive result is stored; packages without a launcher activity are
            // re-queried on every call and return false.
            if (value) {
                setEnabled(name, value);
            }
            return value;
        }
    }
}
