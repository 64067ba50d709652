/*
 * Flattens a status bar notification into a parcelable record of package, title, text and time,
 * and carries it between components through a Parcel. fromStatusBar builds it from a live
 * notification, and writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package jp.melvalia.speaker.data.db.helper;

import android.app.Notification;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

public final class NotificationInfo implements Parcelable {
    public String title;
    public String text;
    public long id;
    public long timestamp;
    public String packageName;
    public boolean alreadyRead;
    public int type = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeInt(type);
        out.writeString(packageName);
        out.writeString(title);
        out.writeString(text);
        out.writeLong(timestamp);
        out.writeByte((byte) (alreadyRead ? 1 : 0));
    }

    public NotificationInfo() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them: id, type, package, title,
     * text, timestamp, then the read flag. Changing one side without the other scrambles every
     * later field.
     */
    protected NotificationInfo(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        packageName = in.readString();
        title = in.readString();
        text = in.readString();
        timestamp = in.readLong();
        alreadyRead = in.readByte() != 0;
    }

    public static final Creator<NotificationInfo> CREATOR = new Creator<NotificationInfo>() {
        @Override
        public NotificationInfo createFromParcel(Parcel in) {
            return new NotificationInfo(in);
        }

        @Override
        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };

    /**
     * Strips Unicode format characters (category Cf, such as zero-width and direction marks) from
     * the extra, and returns null when the extra is absent.
     */
    private static String getTextExtra(final Bundle extras, String key) {
        CharSequence value = extras.getCharSequence(key);
        return value != null ? value.toString().replaceAll("\\p{Cf}", "") : null;
    }

    public static NotificationInfo fromStatusBar(StatusBarNotification sbn) {
        NotificationInfo ni = new NotificationInfo();
        ni.packageName = sbn.getPackageName();
        Notification n = sbn.getNotification();
        if (n.extras != null) {
            ni.title = getTextExtra(n.extras, Notification.EXTRA_TITLE);
            ni.text = getTextExtra(n.extras, Notification.EXTRA_TEXT);
        }
        // Ticker text is used only when the extras gave no text, and it is not stripped of format
        // characters.
        if (ni.text == null && n.tickerText != null) {
            ni.text = n.tickerText.toString();
        }
        ni.timestamp = n.when;
        // A zero when is replaced by the current time, so the record never carries a zero
        // timestamp.
        if (ni.timestamp == 0) {
            ni.timestamp = System.currentTimeMillis();
        }
        return ni;
    }
}
