/*
 * Parcelable view of one notification's content and state: sender, title, plain and big text,
 * voice link, key and reply actions, plus read-aloud, extract and speakable flags and a hook run
 * when playback starts.
 */
package jp.melvalia.speaker.data;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;

import java.util.List;

public interface NotificationInfo extends Parcelable {
    Bitmap getIcon(Context context);

    String getSender();

    String getText();

    String getTimeLabel(Context context);

    String getTitle();

    String getSummary(Context context);

    String getDisplayText();

    void onPlaybackStart(Context context);

    String getBigText();

    String getVoiceUri();

    String getKey();

    List<Notification.Action> getActions();

    boolean isReadAloud();

    boolean hasExtract();

    boolean isSpeakable();
}
