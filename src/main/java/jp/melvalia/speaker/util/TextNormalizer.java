package jp.melvalia.speaker.util;

public final class TextNormalizer {
  private TextNormalizer() { }

  /**
   * Strips Unicode format characters (category Cf), as NotificationItem does for titles, so a typed
   * word matches a notification title. Null stays null.
   */
  public static String normalize(String text) {
    return text == null ? null : text.replaceAll("\\p{Cf}", "");
  }
}
