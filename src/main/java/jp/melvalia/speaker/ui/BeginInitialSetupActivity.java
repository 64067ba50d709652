/*
 * Routes the user through the first setup screen. The terms must be agreed first. Then Bluetooth
 * must be on, and from Android M coarse location permission must be granted, before the user moves
 * on to pairing or to the location introduction screen. On creation, a user who has already agreed
 * skips ahead: with a saved device they go to notification access, and while GaiaService reports
 * connected they go to pairing. Otherwise the layout is shown. Accepting the terms dialog arrives
 * as a Placeholder event on the EventBus. It is stored in default preferences and then runs the
 * same checks that the start button runs.
 */
package jp.melvalia.speaker.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.event.Placeholder;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.feature.bluetooth2.BluetoothController;
import jp.melvalia.speaker.service.GaiaService;
import jp.melvalia.speaker.ui.dialog.TermsOfServiceDialog;
import jp.melvalia.speaker.util.AppLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BeginInitialSetupActivity extends AppCompatActivity {

    private static final String logTag = AppLog.getTag(BeginInitialSetupActivity.class);

    public static Intent createIntent(Context context) {
        return new Intent(context, BeginInitialSetupActivity.class);
    }

    /**
     * Picks the next screen. If Bluetooth is off, it asks the system to enable it and waits for
     * onActivityResult. Below M, location permission is not a runtime check, so it goes straight
     * to pairing. From M on, pairing needs coarse location granted; without it the location
     * introduction screen is shown. Both forward paths finish this activity.
     */
    private void checkBluetoothAndPermissions() {
        if (BluetoothController.getInstance().isBluetoothEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean hasAccessCoarseLocationPermission = ContextCompat.checkSelfPermission(this,
                                                                  Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (hasAccessCoarseLocationPermission) {
                    startDevicePairingActivity();
                } else {
                    startLocationIntroductionActivity();
                }
            } else {
                startDevicePairingActivity();
            }
        } else {
            // Request code 23 must match the case in onActivityResult. This activity stays open so
            // the result can come back to it.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                                   23);
        }
    }

    /**
     * Finishing removes this screen from the back stack, so Back from pairing does not return
     * here.
     */
    private void startDevicePairingActivity() {
        AppLog.d(logTag, "startDevicePairingActivity");
        startActivity(DevicePairingActivity.createIntent(this));
        finish();
    }

    private void startLocationIntroductionActivity() {
        AppLog.d(logTag, "startLocationIntroducitionActicity");
        startActivity(LocationAccessIntroductionActivity.createIntent(this));
        finish();
    }

    /**
     * Runs on the main thread because it writes preferences and starts activities. Events arrive
     * only while registered, between onCreate and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccept(Placeholder event) {
        // Agreement is saved before the checks, so the start button and later launches skip the
        // dialog. apply updates the in-memory value at once, even though the disk write is
        // asynchronous.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean(getString(R.string.pref_key_agreed_terms_of_service), true)
                .apply();
        checkBluetoothAndPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLog.d(logTag, "onActivityResult");
        // Only request code 23 is handled. A cancelled Bluetooth prompt is just logged and leaves
        // the user here to press start again.
        switch (requestCode) {
            case 23: {
                if (resultCode == RESULT_OK) {
                    AppLog.d(logTag, "onActivityResult: RESULT_OK");
                    checkBluetoothAndPermissions();
                } else if (resultCode == RESULT_CANCELED) {
                    AppLog.d(logTag, "onActivityResult: RESULT_CANCELED");
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the early returns, so the unregister in onDestroy always has a
        // matching registration, even when no layout is shown.
        EventBus.getDefault().register(this);
        // Both shortcuts need prior agreement. With agreement but neither a saved device nor a
        // GaiaService connection, the normal screen is still shown.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_key_agreed_terms_of_service), false)) {
            if (AplayDeviceHelper.hasSavedDevice()) {
                AppLog.d(logTag, "startNotificationAccessSettingActivity");
                startActivity(NotificationAccessSettingActivity.createIntent(this));
                finish();
                return;
            } else if (GaiaService.isConnected()) {
                // startDevicePairingActivity finishes this activity itself, so only a return is
                // needed here.
                startDevicePairingActivity();
                return;
            }
        }
        setContentView(R.layout.activity_begin_initial_setup);
        TextView aboutText = (TextView) findViewById(R.id.aboutButton);
        aboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(getString(R.string.url_product));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                BeginInitialSetupActivity.this.startActivity(intent);
            }
        });
        findViewById(R.id.getStartedButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-read at click time because agreement may have been saved after onCreate by
                // onAccept.
                if (PreferenceManager.getDefaultSharedPreferences(view.getContext())
                                     .getBoolean(getString(R.string.pref_key_agreed_terms_of_service), false)) {
                    checkBluetoothAndPermissions();
                } else {
                    // The dialog is shown with a null tag. Its acceptance comes back as the
                    // Placeholder event handled by onAccept.
                    TermsOfServiceDialog.newInstance().show(getSupportFragmentManager(), null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
