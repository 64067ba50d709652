/*
 * Launch router that sends the user to the first unfinished step. If terms agreement or a saved
 * device is missing, it prepares the voice files and, after 2000 ms, opens the setup start. If
 * Bluetooth is on but no paired supported device exists, it clears the saved device and restarts
 * setup. If notification listening is off, it opens notification access. Otherwise it opens the
 * main screen or the tutorial, according to the tutorial flag. Every branch finishes this
 * activity.
 */
package jp.melvalia.speaker.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.onkyo.pioneer.notificationapp.R;

import java.io.IOException;

import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.feature.bluetooth2.BluetoothController;
import jp.melvalia.speaker.feature.files.VoiceTextEngine;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.NotificationUtil;

public class DispatchActivity extends AppCompatActivity {

    private static final String logTag = AppLog.getTag(DispatchActivity.class);

    private void startBeginInitialSetupActivity() {
        AppLog.d(logTag, "startBeginInitialSetupActivity");
        startActivity(BeginInitialSetupActivity.createIntent(this));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preferences.getBoolean(getString(R.string.pref_key_agreed_terms_of_service),
                                    false)
                || !AplayDeviceHelper.hasSavedDevice()) {
            // A copy failure is only logged, and setup still proceeds.
            try {
                VoiceTextEngine.prepareFiles();
            } catch (IOException e) {
                AppLog.logThrowable(logTag, e, "copyFiles() error");
            }
            // The delay keeps this screen visible for 2000 ms before setup starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startBeginInitialSetupActivity();
                }
            },
                                      2000);
            return;
        }
        // With Bluetooth off this check is skipped, so the saved device is kept and the flow
        // continues to the notification check.
        if (BluetoothController.getInstance()
                               .isBluetoothEnabled() && !AplayDeviceHelper.hasPairedSupportedDevice()) {
            AplayDeviceHelper.clearSavedDevice();
            startBeginInitialSetupActivity();
            return;
        }
        if (!NotificationUtil.isNotificationListenerEnabled(this)) {
            AppLog.d(logTag, "startNotificationAccessSettingActivity");
            startActivity(NotificationAccessSettingActivity.createIntent(this));
            finish();
            return;
        }
        // Defaults to false, so a missing flag routes to the tutorial.
        boolean tutorialCompleted = preferences.getBoolean(getString(R.string.pref_key_tutorial_completed),
                                                           false);
        if (tutorialCompleted) {
            AppLog.d(logTag, "startMainActivity");
            startActivity(MainActivity.createIntent(this));
        } else {
            AppLog.d(logTag, "startTutorialActivity");
            startActivity(TutorialActivity.newIntent(this));
        }
        finish();
    }

}
