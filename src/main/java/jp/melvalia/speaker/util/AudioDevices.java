/*
 * Reports whether audio output goes to external devices by querying the AudioManager of the given
 * Context on every call. The checks cover wired headsets and Bluetooth A2DP and SCO. The wired
 * check lists the output devices on API 23 and later and falls back to isWiredHeadsetOn before
 * that.
 */
package jp.melvalia.speaker.util;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * オーディオ機器の接続状態を把握するクラス
 */
public final class AudioDevices {

  /**
   * Public mutable flag that any class can change; it starts false and this class never writes it.
   */
  public static boolean becameNoisy = false;

  /**
   * 外部オーディオが接続されているか調べる
   * @param context コンテキスト
   * @return 接続されていればtrue
   */
  public static boolean isExternalAudioConnected(@NonNull Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // True as soon as any of the three routes is reported on: wired headset, Bluetooth A2DP or
    // Bluetooth SCO.
    return audioManager.isWiredHeadsetOn()
        || audioManager.isBluetoothA2dpOn()
        || audioManager.isBluetoothScoOn();
  }

  /**
   * ヘッドフォンが接続されているか調べる
   * @param context コンテキスト
   * @return 接続されていればtrue
   */
  public static boolean isWiredHeadsetConnected(@NonNull Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (Build.VERSION.SDK_INT >= 23) {
      // Only wired headphones and wired headsets count; any other output type, such as the
      // built-in speaker, leaves the result false.
      AudioDeviceInfo[] deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      for (AudioDeviceInfo info : deviceInfos) {
        if (info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
          return true;
        }
      }
      return false;
    } else {
      return audioManager.isWiredHeadsetOn();
    }
  }

  /**
   * Bluetoothが接続されているか調べる
   * @param context コンテキスト
   * @return 接続されていればtrue
   */
  public static boolean isBluetoothConnected(@NonNull Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // SCO is included, so a Bluetooth voice link counts as well as A2DP media output.
    return audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn();
  }

  /**
   * BluetoothA2DPが接続されているか調べる
   * @param context コンテキスト
   * @return 接続されていればtrue
   */
  public static boolean isBluetoothA2dpConnected(@NonNull Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audioManager.isBluetoothA2dpOn();
  }

}
