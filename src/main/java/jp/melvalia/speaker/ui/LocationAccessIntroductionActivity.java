/*
 * Shows an introduction to location access before device pairing. Both the setting button and
 * onResume lead to DevicePairingActivity through openDevicePairing, which also finishes this
 * screen. On resume the screen skips itself when coarse location permission is already granted or
 * AplayDeviceHelper finds a paired supported device.
 */
package jp.melvalia.speaker.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.util.AppLog;

public class LocationAccessIntroductionActivity extends AppCompatActivity {
    private final static String logTag = AppLog.getTag(LocationAccessIntroductionActivity.class);

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, LocationAccessIntroductionActivity.class);
        return intent;
    }

    private void openDevicePairing() {
        startActivity(new Intent(this, DevicePairingActivity.class));
        // Finishing keeps this screen out of the back stack once pairing has opened.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_access_introduction);
        findViewById(R.id.settingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDevicePairing();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // onResume also runs when the user returns from elsewhere, so a permission granted
        // meanwhile moves on without another tap.
        super.onResume();

        // Move on once location access is granted or a supported device is already connected
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            openDevicePairing();
        } else if (AplayDeviceHelper.findPairedSupportedDevice() != null) {
            openDevicePairing();
        }
    }
}
