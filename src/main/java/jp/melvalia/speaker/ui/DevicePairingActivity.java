/*
 * Finds a supported speaker by repeated Bluetooth discovery, pairs it, connects its A2DP and
 * headset profiles, then hands off to activation or notification access. Discovery starts in
 * onResume and stops in onPause. The scan listener restarts it after each finished scan unless
 * pairing is underway. A matching unpaired device stops the scan and, after a 7000 ms wait, starts
 * bonding through a BondStateMonitor that reports back to bondListener. pairingInProgress is the
 * shared flag that stops scan restarts and a second bond during that wait. After connection,
 * progress arrives as local NA_STATE broadcasts; Bluetooth turning off or a
 * HeadsetConnectFailedEvent sends the user back to the start screen.
 */
package jp.melvalia.speaker.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.onkyo.pioneer.notificationapp.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.melvalia.speaker.event.HeadsetConnectFailedEvent;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.feature.bluetooth.DeviceRecord;
import jp.melvalia.speaker.feature.bluetooth2.BluetoothController;
import jp.melvalia.speaker.feature.bluetooth2.BondStateMonitor;
import jp.melvalia.speaker.feature.bluetooth2.DiscoveryController;
import jp.melvalia.speaker.service.GaiaService;
import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.DevelopUtil;
import jp.melvalia.speaker.util.LocaleUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DevicePairingActivity extends AppCompatActivity {

    static final String logTag = AppLog.getTag(DevicePairingActivity.class);

    DiscoveryController deviceScanner;

    TextView statusText;

    /**
     * Created while the activity is built on the main thread, so the delayed bond start runs
     * there. onDestroy clears its queue.
     */
    Handler handler = new Handler();

    /**
     * True from the moment a bond is scheduled until bondListener reports success or failure.
     */
    boolean pairingInProgress = false;

    /**
     * Null until the delayed task runs. Kept as a field so onDestroy can reset the monitor that
     * task created.
     */
    BondStateMonitor bondingHelper;

    private NaStateReceiver naStateReceiver;

    private PairingRequestReceiver pairingRequestReceiver;

    private View searchingIndicator;

    /**
     * Both callbacks clear pairingInProgress. Failure leaves the screen for setup. Success only
     * starts the profile connections and waits for an NA_STATE broadcast or a
     * HeadsetConnectFailedEvent to move on.
     */
    BondStateMonitor.BondListener bondListener = new BondStateMonitor.BondListener() {
        @Override
        public void onBondFailed() {
            AppLog.logError(logTag, "ペアリング失敗!");
            pairingInProgress = false;
            showPairingFailed();
            backToBeginInitialSetup();
        }

        @Override
        public void onBonded(BluetoothDevice device) {
            AppLog.d(logTag, "ペアリング成功!");
            pairingInProgress = false;
            // Both profiles are requested on the same bonded device; the status text then shows
            // the connecting state until a later broadcast arrives.
            BluetoothController.getInstance().connectA2dp(device);
            BluetoothController.getInstance().connectHeadset(device);
            statusText.setText(R.string.connecting);
        }
    };

    private DiscoveryController.ScanListener scanListener = new DiscoveryController.ScanListener() {
        @Override
        public void onScanFinished() {
            // Restarting on every finished scan keeps the search going for as long as the screen
            // lives. The isDestroyed and null guards stop a late callback from restarting
            // discovery after teardown.
            if (!pairingInProgress && deviceScanner != null && !isDestroyed()) {
                deviceScanner.startScan();
            }
        }

        @Override
        public void onDeviceFound(final BluetoothDevice device) {
            // A device is accepted if its address equals the saved record's address, even when
            // isSupportedDevice would reject it, or if it passes isSupportedDevice. Any other
            // device returns here without touching the scan.
            DeviceRecord deviceRecord = AplayDeviceHelper.loadSavedDevice();
            if (deviceRecord != null && TextUtils.equals(deviceRecord.address, device.getAddress())) {
                AppLog.d(logTag, "接続履歴があり、アクティベーション済みデバイスを発見した");
            } else if (AplayDeviceHelper.isSupportedDevice(device)) {
                AppLog.d(logTag, "対応デバイスを発見！");
            } else {
                return;
            }
            // Only an unpaired device triggers action. Bonded or bonding devices are just logged,
            // and scanning carries on.
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_NONE: {
                    AppLog.d(logTag, "未ペアリング");
                    // Discovery stops before bonding. Because pairingInProgress is then true,
                    // onScanFinished will not restart it while the bond is pending.
                    deviceScanner.stopScan();
                    // A second matching device found during the 7000 ms wait returns here, so at
                    // most one bond is scheduled at a time.
                    if (pairingInProgress) {
                        AppLog.d(logTag,"ペアリング開始待ち");
                        return;
                    }
                    statusText.setText(R.string.now_pairing);
                    // 少し待ってからペアリングを開始する
                    pairingInProgress = true;
                    // If the activity is destroyed during the delay, onDestroy removes this
                    // callback and bonding never starts.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each attempt gets a fresh monitor, wired to the same bondListener.
                            bondingHelper = new BondStateMonitor();
                            BondStateMonitor monitor = bondingHelper;
                            boolean started;
                            if (device == null) {
                                started = false;
                            } else {
                                monitor.listener = bondListener;
                                monitor.unregister();
                                IntentFilter bondFilter = new IntentFilter();
                                bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                                // The bond-state receiver is registered on the application context
                                // before createBond, so the first state change of this attempt can
                                // reach it.
                                AppContext.getApplicationContext().registerReceiver(monitor.bondReceiver, bondFilter);
                                // createBond returns false when bonding cannot start. That case,
                                // like a null device, goes through onBondFailed, so the user sees
                                // the failure toast and returns to setup.
                                started = device.createBond();
                            }
                            if (started) {
                                AppLog.d(logTag, "ペアリング開始");
                            } else {
                                AppLog.logError(logTag, "ペアリング開始失敗");
                                bondListener.onBondFailed();
                            }
                        }
                    }, 7000);
                    break;
                }
                case BluetoothDevice.BOND_BONDED: {
                    AppLog.d(logTag, "ペアリング済み");
                    break;
                }
                case BluetoothDevice.BOND_BONDING: {
                    AppLog.d(logTag, "ペアリング中");
                    break;
                }
            }
        }
    };

    public static Intent createIntent(Context context) {
        return new Intent(context, DevicePairingActivity.class);
    }

    /**
     * Shared by every path that skips or completes pairing; finishing removes this screen from the
     * back stack.
     */
    final void startNotificationAccessSetting() {
        AppLog.d(logTag, "startNotificationAccessSettingActivity");
        startActivity(NotificationAccessSettingActivity.createIntent(this));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the early returns. That is why onDestroy unregisters it without a null
        // check, unlike the other receivers.
        registerReceiver(bluetoothStateReceiver,
                         new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (AplayDeviceHelper.hasSavedDevice()) {
            startNotificationAccessSetting();
            return;
        }
        // When GaiaService is connected or reports unsupported, authorizeDevice decides whether
        // setup can skip pairing. A false result falls through to the pairing screen.
        if (GaiaService.isConnected() || GaiaService.isUnsupported()) {
            if (AplayDeviceHelper.authorizeDevice()) {
                startNotificationAccessSetting();
                return;
            }
        }
        setContentView(R.layout.activity_device_pairing);
        statusText = (TextView) findViewById(R.id.connectionStatus);
        statusText.setVisibility(View.VISIBLE);
        searchingIndicator = findViewById(R.id.searchingIndicator);
        searchingIndicator.setVisibility(View.VISIBLE);
        // The developer-only skip button saves a DeviceRecord whose name and address are both
        // "dummy", then moves on to notification access without pairing.
        if (DevelopUtil.isDevelopPrefEnabled()) {
            View skipButton = findViewById(R.id.skipButton);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceRecord deviceRecord = new DeviceRecord();
                    deviceRecord.name = "dummy";
                    deviceRecord.address = "dummy";
                    AplayDeviceHelper.saveDevice(deviceRecord);
                    startNotificationAccessSetting();
                }
            });
        }
        // Profiles are bound here, before onBonded or onResume can call connectA2dp or
        // connectHeadset.
        BluetoothController.getInstance().bindProfiles();
        naStateReceiver = new NaStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.melvalia.speaker.aplay.action.NA_STATE_CONNECTED");
        intentFilter.addAction("jp.melvalia.speaker.aplay.action.NA_STATE_UNSUPPORTED");
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process, so only
        // the app's own NA_STATE actions reach naStateReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(naStateReceiver, intentFilter);
        deviceScanner = new DiscoveryController();
        deviceScanner.listener = scanListener;
        pairingRequestReceiver = new PairingRequestReceiver();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered with the activity context, so pairing requests are auto-answered only while
        // this screen exists.
        registerReceiver(pairingRequestReceiver, filter);
        TextView notSupportedMessage = (TextView) findViewById(R.id.pioneerWebLink);
        // The help link is shown only for a Japanese locale; elsewhere it is hidden.
        if (LocaleUtil.isJapaneseLocale()) {
            notSupportedMessage.setVisibility(View.VISIBLE);
            notSupportedMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(
                            "http://manuals.example/support/purpose/manual_catalog/manualdl/product_select_n.php?cat_cd=10&sub_cd=29");
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                               uri);
                    startActivity(intent);
                }
            });
        } else {
            notSupportedMessage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The null checks cover the early returns in onCreate, which skip creating these
        // receivers.
        if (naStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(naStateReceiver);
        }
        unregisterReceiver(bluetoothStateReceiver);
        if (pairingRequestReceiver != null) {
            unregisterReceiver(pairingRequestReceiver);
        }
        // Only set if the delayed bond task actually ran.
        if (bondingHelper != null) {
            bondingHelper.reset();
        }
        // A pairing still waiting to start is dropped with the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadsetConnectionError(HeadsetConnectFailedEvent event) {
        showPairingFailed();
        backToBeginInitialSetup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts the scan again and restores the indicators.
        deviceScanner.stopScan();
        statusText.setVisibility(View.GONE);
        searchingIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1000: {
                // The index is -1 when the permission is missing from the result, for example when
                // the arrays are empty. That case counts as a denial.
                int index = Arrays.asList(permissions).indexOf(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (0 <= index && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    AppLog.d(logTag, "位置情報権限を取得できた");
                } else {
                    AppLog.d(logTag, "位置情報権限を拒否された");
                    // A denial ends pairing and opens secondLocationAccessIntroductionActivity.
                    Intent intent = new Intent(DevicePairingActivity.this,
                                               secondLocationAccessIntroductionActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If a supported device is already paired, it is connected directly and no scan starts;
        // the screen then waits for the NA_STATE broadcasts. Otherwise scanning starts unless the
        // activity is finishing.
        BluetoothDevice pairedDevice = AplayDeviceHelper.findPairedSupportedDevice();
        if (null != pairedDevice) {
            BluetoothController.getInstance().connectA2dp(pairedDevice);
            BluetoothController.getInstance().connectHeadset(pairedDevice);
        } else if (!isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean hasAccessCoarseLocationPermission = ContextCompat.checkSelfPermission(this,
                                                                  Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (hasAccessCoarseLocationPermission) {
                    AppLog.d(logTag, "すでに位置情報権限取得済み");
                } else {
                    AppLog.d(logTag, "位置情報権限なしリクエスト開始");
                    // The request is asynchronous, so scanning starts at once. A later denial
                    // leaves through onRequestPermissionsResult with code 1000.
                    ActivityCompat.requestPermissions(DevicePairingActivity.this,
                                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                1000);
                }
            }
            deviceScanner.startScan();
            statusText.setVisibility(View.VISIBLE);
            searchingIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A static nested class that holds no activity reference. It answers pairing requests only for
     * devices that pass isSupportedDevice.
     */
    private static final class PairingRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                AppLog.d(logTag, "ACTION_PAIRING_REQUEST");
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice != null && AplayDeviceHelper.isSupportedDevice(bluetoothDevice)) {
                    // ペアリング要求を自動で承認する
                    int pin = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY,
                                                 0);
                    // The pairing key is sent back as its decimal text in UTF-8. For example,
                    // 123456 becomes the bytes of "123456". A missing extra gives 0, which is sent
                    // as "0".
                    bluetoothDevice.setPin(Integer.toString(pin)
                                                  .getBytes(StandardCharsets.UTF_8));
                    bluetoothDevice.setPairingConfirmation(true);
                }
            }
        }
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Only STATE_OFF is handled. The -1 default never matches, and other states are
                // ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                           -1)) {
                    case BluetoothAdapter.STATE_OFF: {
                        Toast.makeText(context,
                                       R.string.bluetooth_turning_off,
                                       Toast.LENGTH_SHORT)
                             .show();
                        backToBeginInitialSetup();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Non-static so it can start activities and finish this one.
     */
    private final class NaStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "jp.melvalia.speaker.aplay.action.NA_STATE_CONNECTED")) {
                // NA_STATE_CONNECTED moves on to activation only if isSupportedAvailable holds.
                // NA_STATE_UNSUPPORTED moves on only if authorizeDevice succeeds. Otherwise the
                // screen stays.
                if (AplayDeviceHelper.isSupportedAvailable()) {
                    AppLog.d(logTag, "startActivationActivity");
                    startActivity(APlayActivationActivity.createIntent(DevicePairingActivity.this));
                    finish();
                }
            } else if (TextUtils.equals(action, "jp.melvalia.speaker.aplay.action.NA_STATE_UNSUPPORTED")) {
                if (AplayDeviceHelper.authorizeDevice()) {
                    startNotificationAccessSetting();
                }
            }
        }
    }

    /**
     * The common exit for every failure path: bond failure, headset connection error and Bluetooth
     * off. It opens a new start screen and finishes this one.
     */
    private void backToBeginInitialSetup() {
        AppLog.d(logTag, "backToBeginInitialSetupActivity");
        startActivity(BeginInitialSetupActivity.createIntent(this));
        finish();
    }

    private void showPairingFailed() {
        Toast.makeText(this,
                       R.string.failed_to_connect,
                       Toast.LENGTH_SHORT)
             .show();
    }

}
