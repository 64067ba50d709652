/*
 * Writes log lines to Logcat under the single fixed tag APLAY, prefixing each message with a
 * per-class tag in brackets. Callers get that class tag once from getTag and then use the level
 * helpers, which all go through println. println first checks Log.isLoggable for the fixed tag, so
 * a disabled level returns before any message is built.
 */
package jp.melvalia.speaker.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Logcatにログを出力する
 */
public final class AppLog {

  /**
   * ログ出力用のTAGを返す
   * @param clazz ログを出力するクラス
   * @return ログ出力用のTAG
   */
  @NonNull
  public static String getTag(Class clazz) {
    String tag = clazz.getSimpleName();
    // Keeps class tags within the 23-character limit; for example, a 30-character simple name
    // becomes its first 22 characters.
    if (tag.length() > 23) {
      tag = tag.substring(0, 22);
    }
    return tag;
  }

  private static String buildMessage(
      @Nullable Throwable throwable,
      @Nullable Object ... messages) {
    String message = null;
    // A single message with no throwable skips the StringBuilder; otherwise the messages are
    // joined with no separator, and a throwable's stack trace follows on a new line.
    if ((throwable == null) && (messages != null) && (messages.length == 1)) {
      message = String.valueOf(messages[0]);
    } else {
      StringBuilder builder = new StringBuilder();
      if (messages != null) {
        for (Object m : messages) {
          builder.append(m);
        }
      }

      if (throwable != null) {
        builder.append("\n").append(android.util.Log.getStackTraceString(throwable));
      }

      message = builder.toString();
    }
    
    return message;
  }

  public static void println(
      @NonNull String tag,
      int priority,
      @Nullable Throwable throwable,
      @Nullable Object ... messages) {
    if (!Log.isLoggable(APLAY, priority)) {
      return;
    }
    Log.println(
        priority,
        APLAY,
        "[" + tag + "] " + buildMessage(throwable, messages));
  }

  public static void logThrowable(
      @NonNull String tag,
      @NonNull Throwable throwable,
      @Nullable Object ... messages) {
    println(tag, Log.ERROR, throwable, messages);
  }

  public static void d(
      @NonNull String tag,
      @Nullable Object ... messages) {
    println(tag, Log.DEBUG, null, messages);
  }

  public static void logInfo(
      @NonNull String tag,
      @Nullable Object ... messages) {
    println(tag, Log.INFO, null, messages);
  }

  public static void logWarning(
      @NonNull String tag,
      @Nullable Object ... messages) {
    println(tag, Log.WARN, null, messages);
  }

  public static void logError(
      @NonNull String tag,
      @Nullable Object ... messages) {
    println(tag, Log.ERROR, null, messages);
  }

  private AppLog() {
  }
  
  private static final String APLAY = "APLAY";
}
