/*
 * Re-runs the location decision on every resume. Without the permission, it either wires the
 * settings button to go on to pairing, when the system says a rationale should be shown, or opens
 * a non-cancelable dialog that offers the app's system settings page or exit. The final check then
 * runs, so coming back from system settings with the permission granted leaves this screen at
 * once.
 */
package jp.melvalia.speaker.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.util.AppLog;

/**
 * Gate before device pairing. It moves on to DevicePairingActivity when coarse location is granted
 * or findPairedSupportedDevice returns non-null.
 */
public class secondLocationAccessIntroductionActivity extends AppCompatActivity {
    private static final String logTag = AppLog.getTag(secondLocationAccessIntroductionActivity.class);
    private AlertDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_access_introduction);
    }

    /**
     * Finishing here removes this gate from the back stack, so going back from pairing does not
     * return to it.
     */
    private void openDevicePairing() {
        Intent intent = new Intent(this, DevicePairingActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user chose not to be asked again, so the dialog branch covers both cases.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                View b = findViewById(R.id.settingButton);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDevicePairing();
                    }
                });
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the user must pick settings or exit.
                builder.setCancelable(false);
                builder.setTitle(R.string.Location_access_dialog_title);
                builder.setMessage(getText(R.string.Location_access_dialog_message));
                builder.setPositiveButton(R.string.Location_access_dialog_tosetting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A package: URI opens this app's own details page in system settings.
                        String uriString = "package:" + getPackageName();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(uriString));
                        //アプリケーション画面に設定画面へ遷移します。
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.Location_access_dialog_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Each resume in this state shows a new dialog; the field keeps the latest one for
                // onDestroy.
                permissionDialog = builder.show();
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            openDevicePairing();
        } else if (AplayDeviceHelper.findPairedSupportedDevice() != null) {
            openDevicePairing();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog may still show when pairing opens on a connected device.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
    }
}
