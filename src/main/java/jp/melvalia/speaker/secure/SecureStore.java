package jp.melvalia.speaker.secure;

/**
 * A named store with open and close lifecycle calls.
 */
public interface SecureStore {
    void open();

    void close();

    String getName();
}
