/*
 * Runs a classic Bluetooth discovery scan and hands unpaired devices to a ScanListener. startScan
 * registers a receiver for discovery and device broadcasts and then starts discovery. The receiver
 * forwards found devices and name updates and signals the end of the scan. stopScan unregisters
 * the receiver and cancels any running discovery. The adapter comes from the BluetoothController
 * singleton.
 */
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
     * Static, so every instance shares it, and each constructor overwrites it with the same
     * singleton adapter.
     */
    private static BluetoothAdapter adapter = null;
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Discovery-started broadcasts are also registered but fall through every branch here.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (DiscoveryController.this.listener != null) {
                    DiscoveryController.this.listener.onScanFinished();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Already-paired devices are never offered to the listener.
                if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED && DiscoveryController.this.listener != null) {
                    DiscoveryController.this.listener.onDeviceFound(bluetoothDevice);
                }
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                // A device whose name arrives later is offered again once it has a name, so the
                // listener can receive the same device more than once.
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = bluetoothDevice.getName();
                if (name != null) {
                    if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED && DiscoveryController.this.listener != null) {
                        DiscoveryController.this.listener.onDeviceFound(bluetoothDevice);
                    }
                }
            }
        }
    };
    /**
     * Read on each broadcast, so it can be set or swapped while a scan is running.
     */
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

    public final boolean startScan() {
        boolean started = false;
        if (adapter != null) {
            // A discovery already running is cancelled so that startDiscovery begins a fresh one.
            if (isDiscovering()) {
                adapter.cancelDiscovery();
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            // Unregistering first keeps the receiver registered only once when startScan is called
            // repeatedly; the exception only means it was not registered.
            try {
                AppContext.getApplicationContext().unregisterReceiver(this.discoveryReceiver);
            } catch (IllegalArgumentException unused) {
            }
            AppContext.getApplicationContext().registerReceiver(this.discoveryReceiver, intentFilter);
            // False if the adapter refused to start; the receiver stays registered either way.
            started = adapter.startDiscovery();
        }
        return started;
    }

    public final boolean stopScan() {
        // The receiver is dropped even when there is no adapter, so no further callbacks reach the
        // listener.
        try {
            AppContext.getApplicationContext().unregisterReceiver(this.discoveryReceiver);
        } catch (IllegalArgumentException unused) {
        }
        if (adapter == null) {
            return false;
        }
        // Returns true when nothing is running; otherwise returns the result of cancelDiscovery.
        if (!isDiscovering()) {
            return true;
        }
        return adapter.cancelDiscovery();
    }
}
