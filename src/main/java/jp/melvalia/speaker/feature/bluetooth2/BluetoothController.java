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

/**
 * Process-wide singleton that tracks the HEADSET (profile 1) and A2DP (profile 2) proxies and the
 * devices connected through each.
 */
public class BluetoothController {
    private static final String TAG = AppLog.getTag(BluetoothController.class);
    private static BluetoothController instance;
    public BluetoothAdapter adapter;
    private BluetoothHeadset headset;
    private BluetoothA2dp a2dp;
    public List<BluetoothDevice> headsetDevices;
    public List<BluetoothDevice> a2dpDevices;
    private ProfileReceiver profileReceiver;
    private BluetoothProfile.ServiceListener serviceListener;

    /**
     * Handles adapter and profile broadcasts in sequence. The flag i records whether an earlier
     * branch already handled the action, so later branches are skipped.
     */
    private final class ProfileReceiver extends BroadcastReceiver {
        Context mContext;

        private ProfileReceiver() {
        }

        ProfileReceiver(byte b) {
            this();
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            this.mContext = context;
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (action != null && extras != null) {
                int i = 1;
                if (!action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                    i = 0;
                } else {
                    switch (extras.getInt("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                        case 10:
                            String str = BluetoothController.TAG;
                            Object[] objArr = new Object[1];
                            objArr[0] = "Bluetooth off";
                            break;
                        case 11:
                            String str2 = BluetoothController.TAG;
                            Object[] objArr2 = new Object[1];
                            objArr2[0] = "Turning Bluetooth on...";
                            break;
                        case 12:
                            String str3 = BluetoothController.TAG;
                            Object[] objArr3 = new Object[1];
                            objArr3[0] = "Bluetooth on";
                            break;
                        // 13 is STATE_TURNING_OFF. The proxies are dropped before the adapter is
                        // fully off, and this also unregisters this receiver.
                        case 13:
                            String str4 = BluetoothController.TAG;
                            Object[] objArr4 = new Object[1];
                            objArr4[0] = "Turning Bluetooth off...";
                            BluetoothController.this.releaseProfiles();
                            EventBus.getDefault().post(new BluetoothConnectionEvent(false, null));
                            break;
                    }
                }
                if (i == 0) {
                    // A2DP and headset broadcasts share these extras. 2, 1, 0 and 3 are CONNECTED,
                    // CONNECTING, DISCONNECTED and DISCONNECTING.
                    int i2 = extras.getInt("android.bluetooth.profile.extra.STATE");
                    int i3 = extras.getInt("android.bluetooth.profile.extra.PREVIOUS_STATE");
                    if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
                        i = 1;
                        String str5;
                        if (i2 == 2) {
                            str5 = "CONNECTED";
                        } else if (i2 == 1) {
                            str5 = "CONNECTING";
                        } else if (i2 == 0) {
                            str5 = "DISCONNECTED";
                        } else if (i2 == 3) {
                            str5 = "DISCONNECTING";
                        } else {
                            str5 = "Unknown";
                        }
                        String str6;
                        if (i3 == 2) {
                            str6 = "CONNECTED";
                        } else if (i3 == 1) {
                            str6 = "CONNECTING";
                        } else if (i3 == 0) {
                            str6 = "DISCONNECTED";
                        } else if (i3 == 3) {
                            str6 = "DISCONNECTING";
                        } else {
                            str6 = "Unknown";
                        }
                        StringBuilder sb = new StringBuilder("BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED: ");
                        sb.append(str6);
                        sb.append(" -> ");
                        sb.append(str5);
                        String sb2 = sb.toString();
                        String str7 = BluetoothController.TAG;
                        Object[] objArr5 = new Object[1];
                        objArr5[0] = sb2;
                        BluetoothDevice bluetoothDevice = (BluetoothDevice) extras.getParcelable("android.bluetooth.device.extra.DEVICE");
                        if (i2 == 2) {
                            // These updates go through getInstance(), so they reach whichever list
                            // object the service listener last installed.
                            BluetoothController.getInstance().a2dpDevices.add(bluetoothDevice);
                            // An A2DP connection always turns hands-free mode off in preferences.
                            PreferenceManager.getDefaultSharedPreferences(this.mContext).edit().putBoolean(this.mContext.getString(R.string.pref_key_hands_free_mode), false).apply();
                            EventBus.getDefault().post(new BluetoothConnectionEvent(true, bluetoothDevice));
                            if (AplayDeviceHelper.isSupportedDevice(bluetoothDevice)) {
                                GreetingService.scheduleStart(this.mContext);
                            }
                            if (AplayDeviceHelper.isAplayDevice(bluetoothDevice)) {
                                Context applicationContext = AppContext.getApplicationContext();
                                if (!GaiaService.isConnected()) {
                                    Object[] objArr7 = new Object[1];
                                    objArr7[0] = "startGaiaService";
                                    applicationContext.startService(GaiaService.newIntent(applicationContext));
                                }
                            }
                        } else if (i2 == 0) {
                            BluetoothController instance2 = BluetoothController.getInstance();
                            instance2.a2dpDevices.remove(bluetoothDevice);
                            // A disconnect event is posted only when the last A2DP device is gone.
                            // With two sinks, dropping one posts nothing.
                            if (instance2.a2dpDevices.isEmpty()) {
                                EventBus.getDefault().post(new BluetoothConnectionEvent(false, bluetoothDevice));
                                AudioDevices.enabled = false;
                            }
                            // The Gaia service is stopped on any A2DP disconnect, even when other
                            // devices remain connected.
                            Context applicationContext2 = AppContext.getApplicationContext();
                            if (GaiaService.isServiceRunning(applicationContext2)) {
                                applicationContext2.stopService(GaiaService.newIntent(applicationContext2));
                            }
                            AplayDeviceHelper.recordConnectedTime();
                        }
                    } else if (action.equals("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED")) {
                        i = 1;
                        // For A2DP playback, 10 is PLAYING and 11 is NOT_PLAYING. This branch only
                        // logs.
                        String str8 = i2 == 11 ? "NOT_PLAYING" : i2 == 10 ? "PLAYING" : "Unknown";
                        String str9 = i3 == 11 ? "NOT_PLAYING" : i3 == 10 ? "PLAYING" : "Unknown";
                        StringBuilder sb3 = new StringBuilder("BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED: ");
                        sb3.append(str9);
                        sb3.append(" -> ");
                        sb3.append(str8);
                        String sb4 = sb3.toString();
                        String str10 = BluetoothController.TAG;
                        Object[] objArr9 = new Object[1];
                        objArr9[0] = sb4;
                    } else {
                        i = 0;
                    }
                    if (i == 0) {
                        int i4 = extras.getInt("android.bluetooth.profile.extra.STATE");
                        int i5 = extras.getInt("android.bluetooth.profile.extra.PREVIOUS_STATE");
                        if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
                            i = 1;
                            String str11;
                            if (i4 == 2) {
                                str11 = "CONNECTED";
                            } else if (i4 == 1) {
                                str11 = "CONNECTING";
                            } else if (i4 == 0) {
                                str11 = "DISCONNECTED";
                            } else if (i4 == 3) {
                                str11 = "DISCONNECTING";
                            } else {
                                str11 = "Unknown";
                            }
                            String str12;
                            if (i5 == 2) {
                                str12 = "CONNECTED";
                            } else if (i5 == 1) {
                                str12 = "CONNECTING";
                            } else if (i5 == 0) {
                                str12 = "DISCONNECTED";
                            } else if (i5 == 3) {
                                str12 = "DISCONNECTING";
                            } else {
                                str12 = "Unknown";
                            }
                            StringBuilder sb5 = new StringBuilder("BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: ");
                            sb5.append(str12);
                            sb5.append(" -> ");
                            sb5.append(str11);
                            String sb6 = sb5.toString();
                            String str13 = BluetoothController.TAG;
                            Object[] objArr10 = new Object[1];
                            objArr10[0] = sb6;
                            BluetoothDevice bluetoothDevice2 = (BluetoothDevice) extras.getParcelable("android.bluetooth.device.extra.DEVICE");
                            if (i4 == 2) {
                                BluetoothController.getInstance().headsetDevices.add(bluetoothDevice2);
                                Context applicationContext3 = AppContext.getApplicationContext();
                                if (!GaiaService.isConnected()) {
                                    Object[] objArr12 = new Object[1];
                                    objArr12[0] = "startGaiaService";
                                    applicationContext3.startService(GaiaService.newIntent(applicationContext3));
                                }
                            } else if (i4 == 0) {
                                BluetoothController.getInstance().headsetDevices.remove(bluetoothDevice2);
                                Context applicationContext4 = AppContext.getApplicationContext();
                                if (GaiaService.isServiceRunning(applicationContext4)) {
                                    applicationContext4.stopService(GaiaService.newIntent(applicationContext4));
                                }
                            }
                            // A drop from CONNECTING straight to DISCONNECTED is treated as a
                            // failed connect. Such a drop also posts the disconnected event below,
                            // so listeners receive both.
                            if (i5 == 1 && i4 == 0) {
                                EventBus.getDefault().post(new HeadsetConnectFailedEvent());
                            }
                            if (i4 == 0) {
                                EventBus.getDefault().post(new HeadsetDisconnectedEvent());
                            }
                        } else if (action.equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
                            i = 1;
                            String str14 = i4 == 12 ? "AUDIO_CONNECTED" : i4 == 11 ? "AUDIO_CONNECTING" : i4 == 10 ? "AUDIO_DISCONNECTED" : "Unknown";
                            String str15 = i5 == 12 ? "AUDIO_CONNECTED" : i5 == 11 ? "AUDIO_CONNECTING" : i5 == 10 ? "AUDIO_DISCONNECTED" : "Unknown";
                            StringBuilder sb7 = new StringBuilder("BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED: ");
                            sb7.append(str15);
                            sb7.append(" -> ");
                            sb7.append(str14);
                            String sb8 = sb7.toString();
                            String str16 = BluetoothController.TAG;
                            Object[] objArr14 = new Object[1];
                            objArr14[0] = sb8;
                            // 12 is AUDIO_CONNECTED. Flag(false) is posted only when leaving the
                            // connected state, not on CONNECTING -> DISCONNECTED.
                            if (i4 == 12) {
                                EventBus.getDefault().post(new Flag(true));
                            } else if (i5 == 12) {
                                EventBus.getDefault().post(new Flag(false));
                            }
                        } else {
                            i = 0;
                        }
                    }
                }
            }
        }
    }

    private BluetoothController() {
        this.adapter = null;
        this.headset = null;
        this.a2dp = null;
        this.headsetDevices = null;
        this.a2dpDevices = null;
        // One listener serves both profiles and tells them apart by the profile id; other ids are
        // ignored.
        this.serviceListener = new BluetoothProfile.ServiceListener() {
            @Override
            public final void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                if (i != 1) {
                    if (i == 2) {
                        Object[] objArr = new Object[1];
                        objArr[0] = "A2DP Service connected (does not mean connect with device)";
                        String unused = BluetoothController.TAG;
                        BluetoothController.this.a2dp = (BluetoothA2dp) bluetoothProfile;
                        // This replaces the list created in the constructor with a copy of the
                        // proxy's snapshot, which may be unmodifiable. Devices already connected before binding are picked up here,
                        // not through broadcasts.
                        BluetoothController.this.a2dpDevices = new ArrayList(BluetoothController.this.a2dp.getConnectedDevices());
                    } else {
                        return;
                    }
                } else {
                    Object[] objArr2 = new Object[1];
                    objArr2[0] = "HEADSET Service connected (does not mean connect with device)";
                    String unused2 = BluetoothController.TAG;
                    BluetoothController.this.headset = (BluetoothHeadset) bluetoothProfile;
                    BluetoothController.this.headsetDevices = new ArrayList(BluetoothController.this.headset.getConnectedDevices());
                }
                // Both proxy callbacks call this. A second call does nothing because the receiver
                // is already set.
                BluetoothController.this.registerProfileReceiver();
                if (AplayDeviceHelper.findPairedSupportedDevice() != null) {
                    Context applicationContext = AppContext.getApplicationContext();
                    if (!GaiaService.isConnected()) {
                        Object[] objArr3 = new Object[1];
                        objArr3[0] = "startGaiaService";
                        applicationContext.startService(GaiaService.newIntent(applicationContext));
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(int i) {
                if (i != 1) {
                    if (i == 2) {
                        Object[] objArr = new Object[1];
                        objArr[0] = "A2DP disconnected";
                        String unused = BluetoothController.TAG;
                        // The proxy and its list are kept if the proxy still reports connected
                        // devices. The Gaia service is stopped below either way.
                        if (BluetoothController.this.a2dp != null && BluetoothController.this.a2dp.getConnectedDevices().isEmpty()) {
                            BluetoothController.this.a2dp = null;
                            BluetoothController.this.a2dpDevices.clear();
                        }
                    } else {
                        return;
                    }
                } else {
                    Object[] objArr2 = new Object[1];
                    objArr2[0] = "HEADSET disconnected";
                    String unused2 = BluetoothController.TAG;
                    if (BluetoothController.this.headset != null && BluetoothController.this.headset.getConnectedDevices().isEmpty()) {
                        BluetoothController.this.headset = null;
                        BluetoothController.this.headsetDevices.clear();
                    }
                }
                Context applicationContext = AppContext.getApplicationContext();
                if (GaiaService.isServiceRunning(applicationContext)) {
                    applicationContext.stopService(GaiaService.newIntent(applicationContext));
                }
            }
        };
        // The lists start empty and non-null, so getConnectedDevices and hasConnectedHeadset work
        // before any proxy connects.
        this.headsetDevices = new ArrayList();
        this.a2dpDevices = new ArrayList();
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means no Bluetooth hardware. bindProfiles then does nothing, and
        // isBluetoothEnabled returns false.
        if (this.adapter == null) {
            AppLog.logError(TAG, "Bluetooth is not supported");
        } else if (!this.adapter.isEnabled()) {
            AppLog.println(TAG, 5, null, new Object[]{"Bluetooth OFF"});
        }
    }

    /**
     * Lazily created on first call.
     */
    public static BluetoothController getInstance() {
        if (instance == null) {
            instance = new BluetoothController();
        }
        return instance;
    }

    private void registerProfileReceiver() {
        if (this.profileReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
            this.profileReceiver = new ProfileReceiver((byte) 0);
            AppContext.getApplicationContext().registerReceiver(this.profileReceiver, intentFilter);
        }
    }

    /**
     * connect is not part of the public BluetoothA2dp API, so it is looked up by reflection.
     * Without a proxy, or on any reflective failure, the result is false.
     */
    public final boolean connectA2dp(BluetoothDevice bluetoothDevice) {
        Object[] objArr = new Object[1];
        objArr[0] = "connectA2dp";
        if (this.a2dp != null) {
            try {
                return ((Boolean) this.a2dp.getClass().getMethod("connect", new Class[]{BluetoothDevice.class}).invoke(this.a2dp, new Object[]{bluetoothDevice})).booleanValue();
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
     * Same reflective call as connectA2dp, applied to the headset proxy.
     */
    public final boolean connectHeadset(BluetoothDevice bluetoothDevice) {
        Object[] objArr = new Object[1];
        objArr[0] = "connectHeadset";
        if (this.headset != null) {
            try {
                BluetoothHeadset bluetoothHeadset = this.headset;
                return ((Boolean) bluetoothHeadset.getClass().getMethod("connect", new Class[]{BluetoothDevice.class}).invoke(bluetoothHeadset, new Object[]{bluetoothDevice})).booleanValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Assumes an adapter is present. The bonded set is copied, so callers may modify the returned
     * list.
     */
    public final List<BluetoothDevice> getBondedDevices() {
        Set bondedDevices = this.adapter.getBondedDevices();
        if (bondedDevices != null) {
            return new ArrayList(bondedDevices);
        }
        return new ArrayList();
    }

    /**
     * Headset devices come first. A device connected on both profiles appears once, in its headset
     * position.
     */
    public final List<BluetoothDevice> getConnectedDevices() {
        ArrayList arrayList = new ArrayList();
        for (BluetoothDevice bluetoothDevice : this.headsetDevices) {
            arrayList.add(bluetoothDevice);
        }
        for (BluetoothDevice bluetoothDevice2 : this.a2dpDevices) {
            if (!arrayList.contains(bluetoothDevice2)) {
                arrayList.add(bluetoothDevice2);
            }
        }
        return arrayList;
    }

    /**
     * Requests only the proxies not already held. The results arrive asynchronously through
     * serviceListener.
     */
    public final void bindProfiles() {
        if (this.adapter != null) {
            registerProfileReceiver();
            Context applicationContext = AppContext.getApplicationContext();
            if (this.headset == null) {
                this.adapter.getProfileProxy(applicationContext, this.serviceListener, 1);
            }
            if (this.a2dp == null) {
                this.adapter.getProfileProxy(applicationContext, this.serviceListener, 2);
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
            this.adapter.closeProfileProxy(1, this.headset);
            this.headset = null;
            this.headsetDevices.clear();
        }
        if (this.a2dp != null) {
            this.adapter.closeProfileProxy(2, this.a2dp);
            this.a2dp = null;
            this.a2dpDevices.clear();
        }
        // Unregistering makes the next bindProfiles or proxy callback register the receiver again.
        if (this.profileReceiver != null) {
            AppContext.getApplicationContext().unregisterReceiver(this.profileReceiver);
            this.profileReceiver = null;
        }
    }

    public final boolean hasConnectedHeadset() {
        return !this.headsetDevices.isEmpty();
    }
}
