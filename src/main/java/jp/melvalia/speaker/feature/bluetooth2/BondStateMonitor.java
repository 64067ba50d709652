package jp.melvalia.speaker.feature.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;

/**
 * Reports the outcome of one bonding attempt to a single listener, then detaches itself; the
 * receiver is registered elsewhere.
 */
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
            if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
                String str = BondStateMonitor.TAG;
                Object[] objArr = new Object[1];
                objArr[0] = "ACTION_BOND_STATE_CHANGED";
                BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                int intExtra = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
                int intExtra2 = intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", -1);
                // 12, 11 and 10 are BOND_BONDED, BOND_BONDING and BOND_NONE, matching the labels
                // below. With no listener set, nothing is reset and the receiver stays registered.
                if (intExtra == 12) {
                    String str2 = BondStateMonitor.TAG;
                    Object[] objArr2 = new Object[1];
                    objArr2[0] = "currentState: BOND_BONDED";
                    if (BondStateMonitor.this.listener != null) {
                        BondStateMonitor.this.listener.onBonded(bluetoothDevice);
                        // Resetting after the callback means each listener receives at most one
                        // outcome.
                        BondStateMonitor.this.reset();
                    }
                } else if (intExtra == 11) {
                    String str3 = BondStateMonitor.TAG;
                    Object[] objArr3 = new Object[1];
                    objArr3[0] = "currentState: BOND_BONDING";
                } else if (intExtra == 10) {
                    String str4 = BondStateMonitor.TAG;
                    Object[] objArr4 = new Object[1];
                    objArr4[0] = "currentState: BOND_NONE";
                    // BOND_NONE counts as failure only when it follows BONDING; a drop to NONE
                    // from any other state is ignored.
                    if (intExtra2 == 11 && BondStateMonitor.this.listener != null) {
                        BondStateMonitor.this.listener.onBondFailed();
                        BondStateMonitor.this.reset();
                    }
                } else {
                    String str5 = BondStateMonitor.TAG;
                    Object[] objArr5 = new Object[1];
                    objArr5[0] = "currentState: unknown";
                }
            }
        }
    };

    public final void reset() {
        unregister();
        this.listener = null;
    }

    /**
     * Tolerates being called when not registered, so reset can run repeatedly.
     */
    public final void unregister() {
        try {
            AppContext.getApplicationContext().unregisterReceiver(this.bondReceiver);
        } catch (IllegalArgumentException unused) {
        }
    }
}
