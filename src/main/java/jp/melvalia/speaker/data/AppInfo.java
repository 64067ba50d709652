/*
 * Presents this application itself as a NotificationInfo. The sender is the app_name string
 * resource, the text and time label are the package name given to the constructor, and the icon
 * belongs to the calling context's own package. Every other accessor returns null or false, so the
 * entry is neither speakable nor read aloud. The Parcel form carries only the two strings, written
 * and read in the same order: appName, then packageName.
 */
package jp.melvalia.speaker.data;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.onkyo.pioneer.notificationapp.R;

import java.util.List;

import jp.melvalia.speaker.util.AppInfoUtil;
import jp.melvalia.speaker.util.BitmapUtils;

public final class AppInfo implements NotificationInfo {

    /**
     * createFromParcel delegates to the protected Parcel constructor, which must read fields in
     * the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator() {
        public AppInfo createFromParcel(Parcel source) {
            return new AppInfo(source);
        }

        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
    private String appName;
    private String packageName;

    /**
     * Leaves both fields null, so getSender and getText then return null.
     */
    public AppInfo() {
    }

    public AppInfo(Context context, String appPackageName) {
        appName = context.getString(R.string.app_name);
        packageName = appPackageName;
    }

    protected AppInfo(Parcel in) {
        appName = in.readString();
        packageName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(packageName);
    }

    @Override
    public Bitmap getIcon(Context context) {
        // Looks up the icon by context.getPackageName(), not by the stored packageName field, so
        // the result depends only on the context passed in.
        Drawable iconDrawable = AppInfoUtil.getApplicationIcon(context, context.getPackageName());
        return BitmapUtils.drawableToBitmap(iconDrawable);
    }

    @Override
    public String getSender() {
        return appName;
    }

    @Override
    public String getText() {
        return packageName;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getDisplayText() {
        return null;
    }

    @Override
    public String getTimeLabel(Context context) {
        return getText();
    }

    @Override
    public String getBigText() {
        return null;
    }

    @Override
    public boolean hasExtract() {
        return false;
    }

    @Override
    public String getSummary(Context context) {
        return null;
    }

    @Override
    public List<Notification.Action> getActions() {
        return null;
    }

    @Override
    public boolean isSpeakable() {
        return false;
    }

    @Override
    public void onPlaybackStart(Context context) {

    }

    @Override
    public String getVoiceUri() {
        return null;
    }

    @Override
    public boolean isReadAloud() {
        return false;
    }
}
