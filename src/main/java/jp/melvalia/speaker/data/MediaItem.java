/*
 * A Parcelable list entry with a title, a sort key and enabled and visible flags, ordered by
 * SortKeyComparator. The icon Drawable is not parcelled, so an item read back from a Parcel has a
 * null icon.
 */
package jp.melvalia.speaker.data;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.Collator;
import java.util.Comparator;

public final class MediaItem implements Parcelable {
  public MediaItem() {}
  /**
   * Reads in the order writeToParcel writes: title, sortKey, then one byte each for enabled and
   * visible, where any nonzero byte means true.
   */
  private MediaItem(Parcel parcel) {
    title = parcel.readString();
    sortKey = parcel.readString();
    enabled = parcel.readByte() != 0;
    visible = parcel.readByte() != 0;
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(this.title);
    parcel.writeString(this.sortKey);
    parcel.writeByte(this.enabled ? (byte)1 : (byte)0);
    parcel.writeByte(this.visible ? (byte)1 : (byte)0);
  }

  public static final Parcelable.Creator<MediaItem> CREATOR =
          new Parcelable.Creator<MediaItem>() {
            public MediaItem createFromParcel(Parcel source) {
              return new MediaItem(source);
            }

            public MediaItem[] newArray(int size) {
              return new MediaItem[size];
            }
          };
  public Drawable icon;
  public String sortKey;
  public String title;
  public boolean enabled;
  public boolean visible;

  public static final class SortKeyComparator implements Comparator<MediaItem> {
    public int compare(MediaItem lhs, MediaItem rhs) {
      // Uses a Collator for the current default locale, fetched anew on every comparison.
      Collator collator = Collator.getInstance();
      return collator.compare(lhs.sortKey, rhs.sortKey);
    }
  }

}
