package jp.melvalia.speaker.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;

public final class NotificationUtil {
  public static boolean isNotificationListenerEnabled(@NonNull Context context) {
    String packageName = context.getPackageName();
    // True only when the exact package name is among the enabled listener packages.
    return NotificationManagerCompat.getEnabledListenerPackages(context).contains(packageName);
  }
}
