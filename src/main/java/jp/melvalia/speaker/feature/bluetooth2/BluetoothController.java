/*
 * Keeps one process-wide record of which Bluetooth devices are connected over the headset and A2DP
 * profiles, and reacts when they connect or disconnect. bindProfiles asks the adapter for both
 * profile proxies. As each proxy arrives, the service listener fills that profile's device list
 * from the proxy and registers ProfileReceiver. From then on, broadcasts keep the lists current,
 * post EventBus events, start or stop GaiaService and schedule GreetingService. releaseProfiles
 * closes the proxies, empties the lists and unregisters the receiver. The receiver calls it itself
 * when the adapter starts turning off, and bindProfiles must run again to resume tracking.
 */
package jp.melvalia.speaker.feature.bluetooth2;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.melvalia.speaker.event.BluetoothConnectionEvent;
import jp.melvalia.speaker.event.Flag;
import jp.melvalia.speaker.event.HeadsetConnectFailedEvent;
import jp.melvalia.speaker.event.HeadsetDisconnectedEvent;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.service.GaiaService;
import jp.melvalia.speaker.service.GreetingService;
import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.AudioDevices;

public class BluetoothController {
    private static final String TAG = AppLog.getTag(BluetoothController.class);
    /**
     * Created lazily by getInstance; the receiver below reaches the device lists through it rather
     * than through its outer instance.
     */
    private static BluetoothController instance;
    /**
     * Null when the platform has no Bluetooth adapter; bindProfiles then does nothing, so the
     * proxies stay null and both connect methods return false.
     */
    public BluetoothAdapter adapter;
    private BluetoothHeadset headset;
    private BluetoothA2dp a2dp;
    /**
     * Replaced with a fresh list each time the headset proxy connects, so a reference taken
     * earlier goes stale after a rebind.
     */
    public List<BluetoothDevice> headsetDevices;
    public List<BluetoothDevice> a2dpDevices;
    private ProfileReceiver profileReceiver;
    /**
     * Shared by both getProfileProxy requests; its callbacks tell the two apart by the profile
     * argument.
     */
    private BluetoothProfile.ServiceListener serviceListener;

    /**
     * Handles the adapter's state and the A2DP and headset profile broadcasts.
     */
    private final class ProfileReceiver extends BroadcastReceiver {
        /**
         * Set from each broadcast's context before the preference and string lookups below use it.
         */
        Context mContext;

        @Override
        public final void onReceive(Context context, Intent intent) {
            this.mContext = context;
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // Broadcasts with no action or no extras are ignored entirely.
            if (action != null && extras != null) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // The proxies are dropped before the adapter is fully off, and this also
                    // unregisters this receiver.
                    if (extras.getInt(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE) == BluetoothAdapter.STATE_TURNING_OFF) {
                        BluetoothController.this.releaseProfiles();
                        // Posted with no device, after the proxies and lists have already been
                        // released.
                        EventBus.getDefault().post(new BluetoothConnectionEvent(false, null));
                    }
                } else {
                    // A2DP and headset broadcasts share these extras.
                    int state = extras.getInt(BluetoothProfile.EXTRA_STATE);
                    // As with EXTRA_STATE, an absent value reads as 0, which is the value of
                    // STATE_DISCONNECTED.
                    int previousState = extras.getInt(BluetoothProfile.EXTRA_PREVIOUS_STATE);
                    // A2DP playing-state broadcasts are also registered and land in this branch,
                    // but they match none of the actions tested here and change nothing.
                    if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                        BluetoothDevice bluetoothDevice = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (state == BluetoothProfile.STATE_CONNECTED) {
                            // The list is looked up through the singleton on each use because
                            // binding replaces it.
                            BluetoothController.getInstance().a2dpDevices.add(bluetoothDevice);
                            // Any A2DP connection turns the hands-free preference off before
                            // listeners hear of the device.
                            PreferenceManager.getDefaultSharedPreferences(this.mContext).edit().putBoolean(this.mContext.getString(R.string.pref_key_hands_free_mode), false).apply();
                            EventBus.getDefault().post(new BluetoothConnectionEvent(true, bluetoothDevice));
                            // Supported devices get the greeting. Only Aplay devices also need
                            // GaiaService, which is started unless it already reports a
                            // connection.
                            if (AplayDeviceHelper.isSupportedDevice(bluetoothDevice)) {
                                GreetingService.scheduleStart(this.mContext);
                            }
                            if (AplayDeviceHelper.isAplayDevice(bluetoothDevice)) {
                                Context applicationContext = AppContext.getApplicationContext();
                                if (!GaiaService.isConnected()) {
                                    applicationContext.startService(GaiaService.newIntent(applicationContext));
                                }
                            }
                        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                            BluetoothController controller = BluetoothController.getInstance();
                            controller.a2dpDevices.remove(bluetoothDevice);
                            // The disconnected event fires only when the last A2DP device leaves.
                            // For example, with two devices listed, the first disconnect just
                            // shrinks the list to one.
                            if (controller.a2dpDevices.isEmpty()) {
                                EventBus.getDefault().post(new BluetoothConnectionEvent(false, bluetoothDevice));
                                AudioDevices.becameNoisy = false;
                            }
                            // GaiaService is stopped on every A2DP disconnect, even while another
                            // device is still listed, and the connected time is recorded
                            // afterwards.
                            Context applicationContext = AppContext.getApplicationContext();
                            if (GaiaService.isServiceRunning(applicationContext)) {
                                applicationContext.stopService(GaiaService.newIntent(applicationContext));
                            }
                            AplayDeviceHelper.recordConnectedTime();
                        }
                    } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                        BluetoothDevice bluetoothDevice = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (state == BluetoothProfile.STATE_CONNECTED) {
                            // Any headset connection starts GaiaService unless it already reports
                            // a connection, without the device check the A2DP branch makes.
                            BluetoothController.getInstance().headsetDevices.add(bluetoothDevice);
                            Context applicationContext = AppContext.getApplicationContext();
                            if (!GaiaService.isConnected()) {
                                applicationContext.startService(GaiaService.newIntent(applicationContext));
                            }
                        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                            BluetoothController.getInstance().headsetDevices.remove(bluetoothDevice);
                            Context applicationContext = AppContext.getApplicationContext();
                            if (GaiaService.isServiceRunning(applicationContext)) {
                                applicationContext.stopService(GaiaService.newIntent(applicationContext));
                            }
                        }
                        // A failed attempt is a CONNECTING to DISCONNECTED transition. It posts
                        // HeadsetConnectFailedEvent and then, just below, HeadsetDisconnectedEvent
                        // as well.
                        if (previousState == BluetoothProfile.STATE_CONNECTING && state == BluetoothProfile.STATE_DISCONNECTED) {
                            EventBus.getDefault().post(new HeadsetConnectFailedEvent());
                        }
                        if (state == BluetoothProfile.STATE_DISCONNECTED) {
                            EventBus.getDefault().post(new HeadsetDisconnectedEvent());
                        }
                    } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                        // Flag(false) is posted only when leaving the connected state, not on
                        // CONNECTING -> DISCONNECTED.
                        if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                            EventBus.getDefault().post(new Flag(true));
                        } else if (previousState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                            EventBus.getDefault().post(new Flag(false));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only builds the listener and empty lists and looks up the adapter; nothing is bound or
     * registered until bindProfiles.
     */
    private BluetoothController() {
        this.serviceListener = new BluetoothProfile.ServiceListener() {
            @Override
            public final void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                // Profiles other than headset and A2DP return before the receiver is registered or
                // GaiaService is touched.
                if (profile != BluetoothProfile.HEADSET) {
                    if (profile == BluetoothProfile.A2DP) {
                        BluetoothController.this.a2dp = (BluetoothA2dp) bluetoothProfile;
                        // This replaces the list created in the constructor with a copy of the
                        // proxy's snapshot, which may be unmodifiable. Devices already connected before binding are picked up here,
                        // not through broadcasts.
                        BluetoothController.this.a2dpDevices = new ArrayList<>(BluetoothController.this.a2dp.getConnectedDevices());
                    } else {
                        return;
                    }
                } else {
                    BluetoothController.this.headset = (BluetoothHeadset) bluetoothProfile;
                    BluetoothController.this.headsetDevices = new ArrayList<>(BluetoothController.this.headset.getConnectedDevices());
                }
                // Runs after each of the two proxies arrives; the null check inside makes the
                // second call a no-op.
                BluetoothController.this.registerProfileReceiver();
                // Covers devices already connected before binding, which produce no connect
                // broadcast for the receiver.
                if (AplayDeviceHelper.findConnectedSupportedDevice() != null) {
                    Context applicationContext = AppContext.getApplicationContext();
                    if (!GaiaService.isConnected()) {
                        applicationContext.startService(GaiaService.newIntent(applicationContext));
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(int profile) {
                if (profile != BluetoothProfile.HEADSET) {
                    if (profile == BluetoothProfile.A2DP) {
                        // The proxy and its list are kept while the proxy still reports connected
                        // devices; only a proxy reporting none is dropped.
                        if (BluetoothController.this.a2dp != null && BluetoothController.this.a2dp.getConnectedDevices().isEmpty()) {
                            BluetoothController.this.a2dp = null;
                            BluetoothController.this.a2dpDevices.clear();
                        }
                    } else {
                        return;
                    }
                } else {
                    if (BluetoothController.this.headset != null && BluetoothController.this.headset.getConnectedDevices().isEmpty()) {
                        BluetoothController.this.headset = null;
                        BluetoothController.this.headsetDevices.clear();
                    }
                }
                // GaiaService is stopped for either profile, whether or not the proxy was dropped
                // above.
                Context applicationContext = AppContext.getApplicationContext();
                if (GaiaService.isServiceRunning(applicationContext)) {
                    applicationContext.stopService(GaiaService.newIntent(applicationContext));
                }
            }
        };
        this.headsetDevices = new ArrayList<>();
        this.a2dpDevices = new ArrayList<>();
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (this.adapter == null) {
            AppLog.logError(TAG, "Bluetooth is not supported");
        } else if (!this.adapter.isEnabled()) {
            AppLog.logWarning(TAG, "Bluetooth OFF");
        }
    }

    /**
     * Lazily creates the single shared instance on the first call, so every caller sees the same
     * lists and proxies.
     */
    public static BluetoothController getInstance() {
        if (instance == null) {
            instance = new BluetoothController();
        }
        return instance;
    }

    private void registerProfileReceiver() {
        // The null check lets bindProfiles and both onServiceConnected calls share one
        // registration. releaseProfiles clears the field, so the next bind registers afresh.
        if (this.profileReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
            intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            this.profileReceiver = new ProfileReceiver();
            AppContext.getApplicationContext().registerReceiver(this.profileReceiver, intentFilter);
        }
    }

    /**
     * Calls the proxy's connect(BluetoothDevice) by looking it up by reflection at run time.
     * Returns false when the A2DP proxy is not bound or the call throws; a null result also ends
     * as false, because unboxing it throws inside the try.
     */
    public final boolean connectA2dp(BluetoothDevice bluetoothDevice) {
        if (this.a2dp != null) {
            try {
                return (Boolean) this.a2dp.getClass().getMethod("connect", BluetoothDevice.class).invoke(this.a2dp, bluetoothDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public final boolean isBluetoothEnabled() {
        if (this.adapter == null || !this.adapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Same reflective connect call as connectA2dp, made against the headset proxy.
     */
    public final boolean connectHeadset(BluetoothDevice bluetoothDevice) {
        if (this.headset != null) {
            try {
                return (Boolean) this.headset.getClass().getMethod("connect", BluetoothDevice.class).invoke(this.headset, bluetoothDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns a new list on each call, empty when the adapter gives no set.
     */
    public final List<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> bondedDevices = this.adapter.getBondedDevices();
        if (bondedDevices != null) {
            return new ArrayList<>(bondedDevices);
        }
        return new ArrayList<>();
    }

    /**
     * Puts headset devices first, then adds A2DP devices not already present. For example, headset
     * [X] and A2DP [X, Y] give [X, Y]. contains relies on BluetoothDevice equality, which compares
     * addresses.
     */
    public final List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (BluetoothDevice bluetoothDevice : this.headsetDevices) {
            devices.add(bluetoothDevice);
        }
        for (BluetoothDevice bluetoothDevice : this.a2dpDevices) {
            if (!devices.contains(bluetoothDevice)) {
                devices.add(bluetoothDevice);
            }
        }
        return devices;
    }

    /**
     * Proxies arrive asynchronously through serviceListener. Only profiles not yet held are
     * requested, so repeated calls don't ask again for a bound proxy.
     */
    public final void bindProfiles() {
        if (this.adapter != null) {
            registerProfileReceiver();
            Context applicationContext = AppContext.getApplicationContext();
            if (this.headset == null) {
                this.adapter.getProfileProxy(applicationContext, this.serviceListener, BluetoothProfile.HEADSET);
            }
            if (this.a2dp == null) {
                this.adapter.getProfileProxy(applicationContext, this.serviceListener, BluetoothProfile.A2DP);
            }
        }
    }

    /**
     * A non-null proxy implies the adapter was present when it was obtained. Proxies are closed
     * whether or not the adapter is still enabled, as it is not while turning off, and the
     * references and lists are cleared.
     */
    public final void releaseProfiles() {
        if (this.headset != null) {
            this.adapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headset);
            this.headset = null;
            this.headsetDevices.clear();
        }
        if (this.a2dp != null) {
            this.adapter.closeProfileProxy(BluetoothProfile.A2DP, this.a2dp);
            this.a2dp = null;
            this.a2dpDevices.clear();
        }
        // Clearing the field lets a later bindProfiles register a new receiver.
        if (this.profileReceiver != null) {
            AppContext.getApplicationContext().unregisterReceiver(this.profileReceiver);
            this.profileReceiver = null;
        }
    }

    /**
     * Reads the tracked list, so it stays false until the headset proxy has bound, even if a
     * headset is already connected.
     */
    public final boolean hasConnectedHeadset() {
        return !this.headsetDevices.isEmpty();
    }
}
