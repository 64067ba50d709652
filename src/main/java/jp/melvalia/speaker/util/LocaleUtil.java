/*
 * Reports whether the default locale's language code is Japanese, ignoring country and variant.
 */
package jp.melvalia.speaker.util;

import java.util.Locale;

public final class LocaleUtil {
  public static boolean isJapaneseLocale() {
    Locale locale = Locale.getDefault();
    String lang = locale.getLanguage();
    return lang.equals(Locale.JAPANESE.getLanguage());
  }
}
