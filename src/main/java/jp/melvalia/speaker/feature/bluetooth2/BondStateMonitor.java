/*
 * Reports the outcome of a Bluetooth pairing to a BondListener through a bond-state receiver that
 * callers register themselves. On the first success or failure, the receiver calls the listener
 * and then reset unregisters it and drops the listener. Each listener therefore hears at most one
 * outcome.
 */
package jp.melvalia.speaker.feature.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;

public class BondStateMonitor {
    private static final String TAG = AppLog.getTag(BondStateMonitor.class);
    public BondListener listener;

    public interface BondListener {
        void onBondFailed();

        void onBonded(BluetoothDevice device);
    }

    public final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Broadcasts for any device are handled here; nothing compares the device against
                // the one being paired.
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                // With no listener set, nothing is reset and the receiver stays registered.
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    if (BondStateMonitor.this.listener != null) {
                        BondStateMonitor.this.listener.onBonded(bluetoothDevice);
                        BondStateMonitor.this.reset();
                    }
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    // A failure needs a BONDING to NONE transition. Unpairing a bonded device goes
                    // from BONDED to NONE and is ignored.
                    if (previousBondState == BluetoothDevice.BOND_BONDING && BondStateMonitor.this.listener != null) {
                        BondStateMonitor.this.listener.onBondFailed();
                        BondStateMonitor.this.reset();
                    }
                }
            }
        }
    };

    public final void reset() {
        unregister();
        this.listener = null;
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered. Swallowing it
     * makes calling this twice, or before registering, harmless.
     */
    public final void unregister() {
        try {
            AppContext.getApplicationContext().unregisterReceiver(this.bondReceiver);
        } catch (IllegalArgumentException unused) {
        }
    }
}
