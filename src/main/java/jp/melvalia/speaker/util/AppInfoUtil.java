/*
 * Looks up an installed application's label and icon through the PackageManager of a given
 * Context, and returns null instead of throwing when the package is not installed.
 */
package jp.melvalia.speaker.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class AppInfoUtil {
  @Nullable
  private static ApplicationInfo getApplicationInfo(
      @NonNull PackageManager manager, @NonNull String packageName) {
    ApplicationInfo appInfo = null;
    try {
      // Flags 0 requests no extra metadata; a NameNotFoundException is swallowed, so the result
      // stays null.
      appInfo = manager.getApplicationInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
    }
    return appInfo;
  }

  @Nullable
  public static CharSequence getApplicationLabel(@NonNull Context context, @NonNull String packageName) {
    PackageManager pm = context.getPackageManager();
    CharSequence label = null;
    ApplicationInfo appInfo = getApplicationInfo(pm, packageName);
    if (appInfo != null) {
      // The label is resolved from the ApplicationInfo, so the application's own label resource is
      // used rather than the package name.
      label = pm.getApplicationLabel(appInfo);
    }

    return label;
  }

  @Nullable
  public static Drawable getApplicationIcon(@NonNull Context context, @NonNull String packageName) {
    PackageManager pm = context.getPackageManager();
    Drawable icon = null;
    try {
      // Unlike getApplicationLabel, the icon is fetched directly by package name without first
      // resolving an ApplicationInfo.
      icon = pm.getApplicationIcon(packageName);
    } catch (PackageManager.NameNotFoundException e) {
    }

    return icon;
  }
}
