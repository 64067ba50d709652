/*
 * Turns on developer mode when started by one specific calling package. getCallingPackage is only
 * set for activities started for a result, so any other launch is cancelled at once. When the
 * DeveloperMode extra is true, the develop preference is saved, RESULT_OK is returned and
 * DispatchActivity opens; otherwise the result is RESULT_CANCELED. The activity finishes in every
 * case.
 */
package jp.melvalia.speaker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.onkyo.pioneer.notificationapp.R;

public class HandlerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Verify caller
        String packageName = "jp.melvalia.tool.unlocker";
        if (!TextUtils.equals(getCallingPackage(), packageName)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Intent intent = getIntent();
        boolean isDevelop = false;
        if (intent != null) {
            isDevelop = intent.getBooleanExtra("DeveloperMode", false);
        }

        if (isDevelop) {
            Context context = getApplicationContext();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(context.getString(R.string.pref_key_develop), true);
            // apply writes the flag asynchronously, so DispatchActivity may start before the
            // preference reaches disk.
            editor.apply();
            setResult(RESULT_OK);
            startActivity(new Intent(context, DispatchActivity.class));
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }
}
