/*
 * Returns application icons by package name and keeps up to 16 recently used icons in an LRU
 * cache, so repeated lookups skip the PackageManager.
 */
package jp.melvalia.speaker.util;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public final class AppIconCache {
  public AppIconCache(PackageManager pm) {
    packageManager = pm;
  }

  public final Drawable getIcon(String packageName) {
    Drawable icon = null;
    if (packageName != null) {
      icon = cache.get(packageName);
      if (icon == null) {
        try {
          icon = packageManager.getApplicationIcon(packageName);
          cache.put(packageName, icon);
        } catch (PackageManager.NameNotFoundException e) {
          // A null package name or an unknown package yields null and is not cached, so every
          // later request for it queries the PackageManager again.
          icon = null;
        }
      }
    }

    return icon;
  }

  private PackageManager packageManager;
  private android.support.v4.util.LruCache<String, Drawable> cache = new android.support.v4.util.LruCache<>(16);

}
