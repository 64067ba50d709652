package jp.melvalia.speaker.feature.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;

public class DiscoveryController {
    private static final String TAG = AppLog.getTag(DiscoveryController.class);

    /**
     * Static, so all instances share the adapter last taken from BluetoothController in a
     * constructor.
     */
    private static BluetoothAdapter adapter = null;
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
                Object[] objArr = new Object[1];
                objArr[0] = "ACTION_DISCOVERY_STARTED";
                String unused = DiscoveryController.TAG;
            } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                Object[] objArr2 = new Object[1];
                objArr2[0] = "ACTION_DISCOVERY_FINISHED";
                String unused2 = DiscoveryController.TAG;
                if (DiscoveryController.this.listener != null) {
                    DiscoveryController.this.listener.onScanFinished();
                }
            } else if ("android.bluetooth.device.action.FOUND".equals(action)) {
                BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                Object[] objArr3 = new Object[1];
                objArr3[0] = "ACTION_FOUND: " + bluetoothDevice.getName();
                String unused3 = DiscoveryController.TAG;
                // 12 is BOND_BONDED, so already-paired devices are never offered to the listener.
                if (bluetoothDevice.getBondState() != 12 && DiscoveryController.this.listener != null) {
                    DiscoveryController.this.listener.onDeviceFound(bluetoothDevice);
                }
            } else if ("android.bluetooth.device.action.NAME_CHANGED".equals(action)) {
                Object[] objArr4 = new Object[1];
                objArr4[0] = "ACTION_NAME_CHANGED";
                String unused4 = DiscoveryController.TAG;
                // A device can be reported again once its name resolves, so the listener may
                // receive the same device more than once. Name changes without a name are ignored.
                BluetoothDevice bluetoothDevice2 = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                String name = bluetoothDevice2.getName();
                if (name != null) {
                    Object[] objArr5 = new Object[1];
                    objArr5[0] = "device: " + name;
                    String unused5 = DiscoveryController.TAG;
                    if (bluetoothDevice2.getBondState() != 12 && DiscoveryController.this.listener != null) {
                        DiscoveryController.this.listener.onDeviceFound(bluetoothDevice2);
                    }
                }
            }
        }
    };
    public ScanListener listener = null;

    public interface ScanListener {
        void onScanFinished();

        void onDeviceFound(BluetoothDevice bluetoothDevice);
    }

    public DiscoveryController() {
        adapter = BluetoothController.getInstance().adapter;
    }

    private static boolean isDiscovering() {
        return adapter != null && adapter.isDiscovering();
    }

    /**
     * Returns false without an adapter, or when the platform refuses to start discovery.
     */
    public final boolean startScan() {
        boolean z = false;
        if (adapter != null) {
            // A discovery already in progress is cancelled so that this call always begins a fresh
            // scan.
            if (isDiscovering()) {
                Object[] objArr = new Object[1];
                objArr[0] = "スキャン中のため一度スキャンをキャンセル";
                DiscoveryController.adapter.cancelDiscovery();
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
            intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            intentFilter.addAction("android.bluetooth.device.action.FOUND");
            intentFilter.addAction("android.bluetooth.device.action.NAME_CHANGED");
            // Unregistering first keeps repeated startScan calls at a single registration. The
            // exception raised when the receiver is not registered is ignored.
            try {
                AppContext.getApplicationContext().unregisterReceiver(this.discoveryReceiver);
            } catch (IllegalArgumentException unused) {
            }
            AppContext.getApplicationContext().registerReceiver(this.discoveryReceiver, intentFilter);
            Object[] objArr2 = new Object[1];
            objArr2[0] = "startScan";
            z = DiscoveryController.adapter.startDiscovery();
        }
        return z;
    }

    /**
     * The receiver is always detached first, so no scan callbacks arrive after this call even if
     * cancelling fails.
     */
    public final boolean stopScan() {
        try {
            AppContext.getApplicationContext().unregisterReceiver(this.discoveryReceiver);
        } catch (IllegalArgumentException unused) {
        }
        if (adapter == null) {
            return false;
        }
        // When nothing is being discovered there is nothing to cancel, and the result is true.
        if (!isDiscovering()) {
            return true;
        }
        Object[] objArr = new Object[1];
        objArr[0] = "stopScan";
        return adapter.cancelDiscovery();
    }
}
