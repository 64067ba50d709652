/*
 * Reads the developer-settings toggle from the default SharedPreferences under a key taken from a
 * string resource, and returns false when the toggle was never set.
 */
package jp.melvalia.speaker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.onkyo.pioneer.notificationapp.R;

/**
 * 開発用ビルドかを判定するクラス
 */
public class DevelopUtil {

  private static final String TAG = AppLog.getTag(DevelopUtil.class);

  /**
   * 開発用の設定画面の表示・非表示切り替え設定が有効かを返す
   * @return 設定が有効の場合、trueを返す
   */
  public static boolean isDevelopPrefEnabled() {
    // Throws IllegalStateException if AppContext has not yet been given the application context.
    Context context = AppContext.getApplicationContext();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    return pref.getBoolean(context.getString(R.string.pref_key_develop), false);
  }
}
