/*
 * Holds the saved speaker's address, name and integration level, stored as JSON through Gson.
 */
package jp.melvalia.speaker.feature.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.google.gson.annotations.SerializedName;

public class DeviceRecord {
    /**
     * The SerializedName keys fix the stored JSON keys. Level 0 means no integration.
     */
    @SerializedName("integrationLevel")
    public int integrationLevel = 0;

    @SerializedName("address")
    public String address;

    @SerializedName("name")
    public String name;

    public DeviceRecord() {
    }

    public DeviceRecord(final BluetoothDevice device) {
        address = device.getAddress();
        name = device.getName();
    }
}
