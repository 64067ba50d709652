/*
 * Name paired with a time value; the empty constructor leaves name null and time zero.
 */
package jp.melvalia.speaker.data.db.helper;

public final class TimedText {
    public String name;
    public long time;

    public TimedText() {
    }

    public TimedText(String name, long time) {
        this.name = name;
        this.time = time;
    }
}
