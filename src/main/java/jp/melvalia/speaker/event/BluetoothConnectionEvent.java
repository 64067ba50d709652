package jp.melvalia.speaker.event;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth 接続の状態を表すイベントクラス
 */
public final class BluetoothConnectionEvent {
    /**
     * 接続継続中の接続先Bluetooth機器
     */
    public final BluetoothDevice device;

    /**
     * 接続ステータス
     */
    public final boolean connected;

    /**
     * コンストラクタ
     * <p/>
     * 接続時またはBluetoothオフ時にこの情報を保持する
     *
     * @param connected 接続ステータス
     * @param device 接続先Bluetooth機器情報
     */
    public BluetoothConnectionEvent(boolean connected, BluetoothDevice device) {
        // Both values are stored as given; device is not checked for null here.
        this.connected = connected;
        this.device = device;
    }
}
