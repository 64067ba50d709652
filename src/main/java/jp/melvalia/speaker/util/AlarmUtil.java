/*
 * Obtains the system alarm service and schedules exact wall-clock wake-up alarms, choosing the
 * call by platform version so that on Android 6.0 and later the alarm also fires while the device
 * is idle.
 */
package jp.melvalia.speaker.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

public final class AlarmUtil {
  private static final String TAG = AppLog.getTag(AlarmUtil.class);

  private AlarmUtil() { }

  public static AlarmManager getAlarmManager(@NonNull Context context) {
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // A missing manager is only logged and null is returned, so callers must check it before
    // passing it to setExactAlarm.
    if (manager == null) {
      AppLog.logWarning(TAG, "AlarmManager is null");
    }
    return manager;
  }

  public static void setExactAlarm(
      @NonNull AlarmManager manager,
      long time,
      @NonNull PendingIntent operation) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      manager.setExact(AlarmManager.RTC_WAKEUP, time, operation);
    } else {
      manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
    }
  }
}
