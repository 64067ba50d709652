/*
 * Recognizes the app's Bluetooth speakers and keeps the one the user authorized. A device is
 * supported when its name exactly equals an entry of speakerModelNames. It is an APlay device when
 * its address starts with an entry of addressPrefixes and its name is exactly "APlay". Both sets
 * are filled once at class load, with extra entries when the develop preference is on. The find
 * and has methods apply these tests to BluetoothController's connected or bonded lists. The chosen
 * device is stored as a JSON DeviceRecord in a private preferences file named after the package
 * plus ".APlay".
 */
package jp.melvalia.speaker.feature.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

import jp.melvalia.speaker.feature.bluetooth2.BluetoothController;
import jp.melvalia.speaker.service.GaiaService;
import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.AudioDevices;
import jp.melvalia.speaker.util.DevelopUtil;

public class AplayDeviceHelper {
    private static final String tag = AppLog.getTag(AplayDeviceHelper.class);
    private static final String[] speakerModelNames = new String[]{
        "SE-MS7BT", "SE-MJ553BT", "SE-MJ561BT", "SE-MJ771BT", "SE-E7BT",
        "SE-C7BT", "Pioneer SE-CL5BT", "Pioneer SE-IM5BT", "SE-QL7BT",
        "SE-C8TW", "Pioneer SE-CL6BT", "Pioneer SE-IM6BT", "Pioneer SE-C4BT",
        "Pioneer SE-E8TW", "Pioneer SE-E6BT", "Pioneer S3", "Pioneer S6",
        "Pioneer C5", "Pioneer E9", "Pioneer C9"
    };

    private static final String[] addressPrefixes = new String[]{
        "F4:0E:11", "F4:0E:07", "FC:58:FA", "78:44:05", "04:02:CA",
        "00:00:00", "F0:85:C1", "F4:0E:11", "00:09:B0", "00:09:B0"
    };

    /**
     * Names match exactly and case-sensitively. "APlay" is a member only when the develop
     * preference was on at class load.
     */
    public static final Set<String> supportedDeviceNames = new HashSet<>();

    static {
        for (String name : speakerModelNames) {
            supportedDeviceNames.add(name);
        }
        if (DevelopUtil.isDevelopPrefEnabled()) {
            supportedDeviceNames.add("APlay");
        }
    }

    private static final Set<String> aplayAddressPrefixes = new HashSet<>();
    static {
        for (String prefix : addressPrefixes) {
            aplayAddressPrefixes.add(prefix);
        }
        if (DevelopUtil.isDevelopPrefEnabled()) {
            aplayAddressPrefixes.add("00:08:8C");
            aplayAddressPrefixes.add("00:02:5B");
        }
    }

    /**
     * Both an address prefix and the exact name "APlay" must match. A null device gives false.
     */
    public static boolean isAplayDevice(final BluetoothDevice device) {
        if (device != null) {
            final String address = device.getAddress();
            final String name = device.getName();
            boolean addrMatches = false;
            for (String prefix : aplayAddressPrefixes) {
                if (address.startsWith(prefix)) {
                    addrMatches = true;
                    break;
                }
            }
            return addrMatches && TextUtils.equals(name, "APlay");
        }
        return false;
    }

    /**
     * A null device or null name gives false, since null is never added to the name set.
     */
    public static boolean isSupportedDevice(final BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        final String name = device.getName();
        return supportedDeviceNames.contains(name);
    }

    /**
     * Each finder returns the first matching device in the controller's list, or null when none
     * matches. The connected and paired variants differ only in which list they scan.
     */
    public static BluetoothDevice findConnectedSupportedDevice() {
        final BluetoothController bluetoothController = BluetoothController.getInstance();
        for (BluetoothDevice device : bluetoothController.getConnectedDevices()) {
            if (device != null && isSupportedDevice(device)) {
                return device;
            }
        }
        return null;
    }

    public static BluetoothDevice findConnectedAplayDevice() {
        final BluetoothController bluetoothController = BluetoothController.getInstance();
        for (BluetoothDevice device : bluetoothController.getConnectedDevices()) {
            if (device != null && isAplayDevice(device)) {
                return device;
            }
        }
        return null;
    }

    public static BluetoothDevice findPairedSupportedDevice() {
        final BluetoothController bluetoothController = BluetoothController.getInstance();
        for (BluetoothDevice device : bluetoothController.getBondedDevices()) {
            if (device != null) {
                if (isSupportedDevice(device)) {
                    return device;
                }
            }
        }
        return null;
    }

    public static BluetoothDevice findPairedAplayDevice() {
        final BluetoothController bluetoothController = BluetoothController.getInstance();
        for (BluetoothDevice device : bluetoothController.getBondedDevices()) {
            if (device != null) {
                if (isAplayDevice(device)) {
                    return device;
                }
            }
        }
        return null;
    }

    public static boolean hasConnectedAplayDevice() {
        return findConnectedAplayDevice() != null;
    }

    public static boolean hasPairedSupportedDevice() {
        final BluetoothController bluetoothController = BluetoothController.getInstance();
        for (BluetoothDevice device : bluetoothController.getBondedDevices()) {
            if (isSupportedDevice(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a Bluetooth connection reported by AudioDevices and a connected supported device.
     * isAplayAvailable adds the GaiaService connection and the APlay test.
     */
    public static boolean isSupportedAvailable() {
        final Context context = AppContext.getApplicationContext();
        if (!AudioDevices.isBluetoothConnected(context)) {
            return false;
        }
        return findConnectedSupportedDevice() != null;
    }

    public static boolean isAplayAvailable() {
        final Context context = AppContext.getApplicationContext();
        if (!AudioDevices.isBluetoothConnected(context)) {
            return false;
        }
        if (!GaiaService.isConnected()) {
            return false;
        }
        return findConnectedAplayDevice() != null;
    }

    public static boolean hasSavedDevice() {
        final DeviceRecord record = loadSavedDevice();
        // A record without an address, or no record at all, counts as no saved device.
        return record != null && !TextUtils.isEmpty(record.address);
    }

    /**
     * Saves the first connected supported device with integration level 3 when it also passes the
     * APlay test, and with level 1 otherwise. Level 3 can result only when the develop preference
     * put "APlay" among the supported names, since the APlay test needs that name. Returns false
     * when no supported device is connected.
     */
    public static boolean authorizeDevice() {
        final BluetoothDevice device = findConnectedSupportedDevice();
        if (device != null) {
            AppLog.println(tag, Log.INFO, null, "authorize :" + device.getName());
            final DeviceRecord record = new DeviceRecord(device);
            if (isSupportedDevice(device)) {
                if (isAplayDevice(device)) {
                    record.integrationLevel = 3;
                } else {
                    record.integrationLevel = 1;
                }
                saveDevice(record);
                return true;
            }
        }
        return false;
    }

    public static void saveDevice(final DeviceRecord record) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(record);
        // Overwrites any earlier record under the same key. apply writes asynchronously.
        getPreferences().edit().putString("Device", jsonString).apply();
    }

    public static void clearSavedDevice() {
        getPreferences().edit().remove("Device").apply();
    }

    public static DeviceRecord loadSavedDevice() {
        // Migrates the older address-only preference to the JSON record
        String oldString = getPreferences().getString("DeviceAddress", null);
        DeviceRecord record;
        // A migrated record carries only the address and level 3, with no name. The old key is
        // removed, so this runs once.
        if (oldString != null) {
            record = new DeviceRecord();
            record.address = oldString;
            record.integrationLevel = 3;
            saveDevice(record);
            getPreferences().edit().remove("DeviceAddress").apply();
        } else {
            String jsonString = getPreferences().getString("Device", null);
            Gson gson = new Gson();
            // With no stored JSON, Gson returns null for the null string, so callers get null.
            record = gson.fromJson(jsonString, DeviceRecord.class);
        }
        return record;
    }

    public static long getLastConnectedTime() {
        // Zero means no connection time was recorded.
        return getPreferences().getLong("LastConnectedTime", 0);
    }

    public static void recordConnectedTime() {
        getPreferences().edit().putLong("LastConnectedTime", System.currentTimeMillis()).apply();
    }

    public static int getIntegrationLevel() {
        final DeviceRecord record = loadSavedDevice();
        if (record != null) {
            return record.integrationLevel;
        }
        // Zero means no device has been saved.
        return 0;
    }

    private static SharedPreferences getPreferences() {
        final Context context = AppContext.getApplicationContext();
        // Every value this class stores lives in this one private file, apart from the default
        // preferences.
        return context.getSharedPreferences(context.getPackageName() + ".APlay", Context.MODE_PRIVATE);
    }
}
