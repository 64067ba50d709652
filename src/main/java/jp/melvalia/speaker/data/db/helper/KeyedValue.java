/*
 * Immutable key and value pair with a mutable timestamp; the two-argument constructor leaves time
 * at zero.
 */
package jp.melvalia.speaker.data.db.helper;

public final class KeyedValue {
    public long time;

    public final String key;

    public final String value;

    public KeyedValue(long time, String key, String value) {
        this(key, value);
        this.time = time;
    }

    public KeyedValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
