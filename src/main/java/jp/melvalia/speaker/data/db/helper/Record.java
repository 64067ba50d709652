package jp.melvalia.speaker.data.db.helper;

/**
 * Plain holder of a text with its time; read starts false.
 */
public final class Record {
    public String text;
    public long timestamp;
    public boolean read = false;
}
