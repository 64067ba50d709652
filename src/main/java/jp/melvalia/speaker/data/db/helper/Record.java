package jp.melvalia.speaker.data.db.helper;

/**
 * One app's notification settings row; autoRemove starts false.
 */
public final class Record {
    public String packageName;
    public long id;
    public boolean autoRemove = false;
}
