/*
 * Loads the native speaker library and fetches strings from its getValue, keyed by an offset plus
 * the current time rounded to a native-defined period.
 */
package jp.melvalia.speaker.util;

/**
 * アプリで扱う機密データを保持するクラス。
 *
 */
public final class Secrets {
  static {
    System.loadLibrary("speaker");
  }

  private static final Secrets INSTANCE = new Secrets();

  private Secrets() { }

  private native String getValue(long offset);

  public static String getSecret(int offset) {
    long time = System.currentTimeMillis();
    long capacity = INSTANCE.getCapacity();
    // For example, capacity 1000 and time 12345 give 12000 after rounding down, then 11000 one
    // period earlier.
    time = (time / capacity * capacity) - capacity;
    return INSTANCE.getValue(time + offset);
  }

  private native int getCapacity();

}
