/*
 * Builds a parcelable record of one posted notification, either from a live StatusBarNotification
 * or from a stored history row, and derives from it the strings and flags callers use for display
 * and speech. The live constructor pulls title, text and big text from the extras and keeps only
 * reply-capable actions. It then decides read-aloud, extract and voice-link state from the package
 * sets and that content, while the history constructor fills only the stored columns. Display
 * getters strip web addresses, and onPlaybackStart marks the history row read, posts an event and
 * may ask the listener service to remove the notification. Parcel reading and writing must keep
 * the same field order.
 */
package jp.melvalia.speaker.data;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.dao.NotificationHistoryDao;
import jp.melvalia.speaker.data.db.dao.NotificationSettingDao;
import jp.melvalia.speaker.event.NotificationEvent;
import jp.melvalia.speaker.service.NotificationListener;
import jp.melvalia.speaker.util.AppInfoUtil;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.BitmapUtils;
import jp.melvalia.speaker.util.DevelopUtil;

public class NotificationItem implements NotificationInfo {
    /**
     * Rebuilds items through the parcel constructor, which must read fields in the exact order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<NotificationItem> CREATOR = new Parcelable.Creator<NotificationItem>() {
        @Override
        public NotificationItem createFromParcel(Parcel parcel) {
            return new NotificationItem(parcel);
        }

        @Override
        public NotificationItem[] newArray(int size) {
            return new NotificationItem[size];
        }
    };
    /**
     * Packages treated as mail apps: outside the develop preference only their notifications can
     * enable extract, and getBigText returns text only for them. The set is public and mutable, so
     * additions elsewhere change those checks for every item.
     */
    public static final Set<String> mailPackages = new HashSet<>();
    private static final String logTag = AppLog.getTag(NotificationItem.class);
    /**
     * Packages whose reply-capable notifications are read aloud; filled once in the static block,
     * with one entry added only on API level 24 and above.
     */
    public static final Set<String> messengerPackages = new HashSet<>();
    /**
     * Only actions with a pending intent and a keyed remote input, as chosen by collectActions;
     * null for items built from a history record.
     */
    private List<Notification.Action> actions;
    private String appName;
    private String bigText;
    /**
     * Optional extension bundle from the notification extras; the guidance getters and the
     * constructor's logging read String and Boolean values from it.
     */
    private Bundle extensions;
    /**
     * Set only in the live constructor, and only when the big text differs from the title.
     */
    private boolean extractEnabled = false;
    private String key;
    private String packageName;
    private long postTime;
    /**
     * Changed only by updateReadAloud, so it stays false while there are no reply actions.
     */
    private boolean readAloud = false;
    /**
     * History row id; 0 means no row, so onPlaybackStart skips the database update.
     */
    private long rowId;
    private String senderLabel;
    private String text;
    private String title;
    private String voiceUri;
    /**
     * When false, getTimeLabel returns only the sender label and computes no elapsed time.
     */
    private boolean withTimestamp = false;

    static {
        messengerPackages.add("com.whatsapp");
        messengerPackages.add("com.facebook.orca");
        messengerPackages.add("com.google.android.talk");
        messengerPackages.add("jp.naver.line.android");
        messengerPackages.add("org.telegram.messenger");
        messengerPackages.add("com.google.android.apps.messaging");
        messengerPackages.add("com.zing.zalo");
        messengerPackages.add("com.Slack");
        messengerPackages.add("com.twitter.android");
        messengerPackages.add("com.skype.raider");
        messengerPackages.add("com.kakao.talk");
        if (Build.VERSION.SDK_INT >= 24) {
            messengerPackages.add("com.google.android.apps.fireball");
        }
        messengerPackages.add("io.sheepdog.notify");
        mailPackages.add("com.google.android.gm");
        mailPackages.add("com.google.android.apps.inbox");
    }

    protected NotificationItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the three booleans travel as
     * single bytes, 0 meaning false.
     */
    protected NotificationItem(Parcel parcel) {
        this.rowId = parcel.readLong();
        this.appName = parcel.readString();
        this.key = parcel.readString();
        this.senderLabel = parcel.readString();
        this.text = parcel.readString();
        this.title = parcel.readString();
        this.bigText = parcel.readString();
        this.packageName = parcel.readString();
        this.postTime = parcel.readLong();
        this.actions = parcel.createTypedArrayList(Notification.Action.CREATOR);
        this.readAloud = parcel.readByte() != 0;
        this.extractEnabled = parcel.readByte() != 0;
        this.withTimestamp = parcel.readByte() != 0;
        this.voiceUri = parcel.readString();
        this.extensions = parcel.readBundle();
    }

    public NotificationItem(Context context, StatusBarNotification statusBarNotification, boolean withTimestamp) {
        String packageName = statusBarNotification.getPackageName();
        // The label may be null for an unknown package; appName and senderLabel then stay null.
        CharSequence applicationLabel = AppInfoUtil.getApplicationLabel(context, packageName);
        Notification notification = statusBarNotification.getNotification();
        this.appName = applicationLabel != null ? applicationLabel.toString() : null;
        this.key = statusBarNotification.getKey();
        setSenderLabel(context, applicationLabel);
        // Format characters are removed from each extra and empty results become null, so later
        // isEmpty and equals checks see null rather than an empty string.
        if (notification.extras != null) {
            CharSequence title = extractText(notification.extras, Notification.EXTRA_TITLE);
            CharSequence text = extractText(notification.extras, Notification.EXTRA_TEXT);
            CharSequence bigText = extractText(notification.extras, Notification.EXTRA_BIG_TEXT);
            this.text = TextUtils.isEmpty(text) ? null : text.toString();
            this.title = TextUtils.isEmpty(title) ? null : title.toString();
            this.bigText = TextUtils.isEmpty(bigText) ? null : bigText.toString();
        }
        // Falls back to the ticker text only when no text extra was found.
        if (TextUtils.isEmpty(this.text) && notification.tickerText != null) {
            this.text = notification.tickerText.toString();
        }
        this.packageName = packageName;
        this.postTime = statusBarNotification.getPostTime();
        // Actions must be collected before updateReadAloud, which reads them together with the
        // title and text set above.
        this.actions = collectActions(notification);
        updateReadAloud(this.packageName);
        // Extract is turned on only when the big text adds something beyond the title; a big text
        // equal to the title leaves it off.
        if (mailPackages.contains(this.packageName) || DevelopUtil.isDevelopPrefEnabled()) {
            if (this.bigText != null && !this.bigText.equals(this.title)) {
                this.extractEnabled = true;
            }
        }
        // Title and text are joined with no separator purely for the voice-link search below; the
        // match builds a playlist address from the captured id.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(this.title)) {
            sb.append(this.title);
        }
        if (!TextUtils.isEmpty(this.text)) {
            sb.append(this.text);
        }
        // A voice message is announced by a headphone emoji followed by its link
        Matcher matcher = Pattern.compile("🎧: https://voice\\.audio\\.example/([a-zA-Z0-9]+)/").matcher(sb);
        // When found, voiceUri makes getSummary report a voice message and getDisplayText drop the
        // text.
        if (matcher.find()) {
            this.voiceUri = "https://voice.audio.example/" + matcher.group(1) + "/playlist.m3u8";
        }
        this.withTimestamp = withTimestamp;
        // The extension bundle is looked up under a fixed key; when present its values are logged.
        this.extensions = notification.extras.getBundle("jp.melvalia.aplay.EXTENSIONS");
        if (this.extensions != null) {
            AppLog.logInfo(logTag, "muteAppName: " + (Boolean) this.extensions.get("jp.melvalia.aplay.muteAppName"));
            AppLog.logInfo(logTag, "priorTicker: " + (Boolean) this.extensions.get("jp.melvalia.aplay.priorTicker"));
            AppLog.logInfo(logTag, "guidanceStart: " + getGuidanceStart());
            AppLog.logInfo(logTag, "guidanceConfirm: " + getGuidanceConfirm());
            AppLog.logInfo(logTag, "guidanceSuccess: " + getGuidanceSuccess());
            AppLog.logInfo(logTag, "guidanceFailure: " + getGuidanceFailure());
        }
        AppLog.logInfo(logTag, notification.extras);
    }

    /**
     * Builds an item from a stored history row with no key, big text, actions, voice link or
     * extensions, so read-aloud, extract and timestamps stay off, while rowId still lets
     * onPlaybackStart mark the row read.
     */
    public NotificationItem(Context context, jp.melvalia.speaker.data.db.helper.NotificationInfo notificationRecord) {
        CharSequence applicationLabel = AppInfoUtil.getApplicationLabel(context, notificationRecord.packageName);
        this.rowId = notificationRecord.id;
        this.appName = applicationLabel != null ? applicationLabel.toString() : null;
        setSenderLabel(context, applicationLabel);
        this.text = notificationRecord.text;
        this.title = notificationRecord.title;
        this.packageName = notificationRecord.packageName;
        this.postTime = notificationRecord.timestamp;
        this.readAloud = false;
    }

    /**
     * Strips Unicode format characters (category Cf, such as zero-width and direction marks) from
     * the value; returns null when the key is absent.
     */
    private static CharSequence extractText(Bundle bundle, String key) {
        CharSequence value = bundle.getCharSequence(key);
        return value != null ? value.toString().replaceAll("\\p{Cf}", "") : null;
    }

    /**
     * Regular actions come first, then those from the wearable extender, each kept only if
     * hasReplyInput accepts it. Always returns a list, possibly empty.
     */
    private static List<Notification.Action> collectActions(Notification notification) {
        List<Notification.Action> replyActions = new ArrayList<>();
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                if (hasReplyInput(action)) {
                    replyActions.add(action);
                }
            }
        }
        List<Notification.Action> wearableActions = new Notification.WearableExtender(notification).getActions();
        if (wearableActions != null) {
            for (Notification.Action action : wearableActions) {
                if (hasReplyInput(action)) {
                    replyActions.add(action);
                }
            }
        }
        return replyActions;
    }

    /**
     * Leaves senderLabel untouched when the app label is null or empty.
     */
    private void setSenderLabel(Context context, CharSequence appLabel) {
        if (!TextUtils.isEmpty(appLabel)) {
            this.senderLabel = context.getString(R.string.notification_from, appLabel);
        }
    }

    /**
     * Only changes readAloud when reply actions exist; a null or empty list leaves the previous
     * value. The first branch forces false for one package when title and text match a fixed
     * generic alert, before the messenger check could set true. Otherwise membership in
     * messengerPackages, the develop preference, or any action carrying the action-string extra
     * turns it on.
     */
    private void updateReadAloud(String packageName) {
        if (this.actions != null && !this.actions.isEmpty()) {
            if ("jp.naver.line.android".equals(packageName) && "LINE".equals(this.title) && "新着メッセージがあります。".equals(this.text)) {
                this.readAloud = false;
            } else if (messengerPackages.contains(packageName)) {
                this.readAloud = true;
            } else if (DevelopUtil.isDevelopPrefEnabled()) {
                this.readAloud = true;
            } else if (!getActionStrings().isEmpty()) {
                this.readAloud = true;
            }
        }
    }

    /**
     * True when the action has a pending intent and at least one remote input with a non-empty
     * result key, the key under which reply text is returned.
     */
    private static boolean hasReplyInput(Notification.Action action) {
        if (action == null || action.actionIntent == null) {
            return false;
        }
        RemoteInput[] remoteInputs = action.getRemoteInputs();
        if (remoteInputs == null) {
            return false;
        }
        for (RemoteInput remoteInput : remoteInputs) {
            if (!TextUtils.isEmpty(remoteInput.getResultKey())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Bitmap getIcon(Context context) {
        Bitmap bitmap;
        Drawable applicationIcon = AppInfoUtil.getApplicationIcon(context, this.packageName);
        if (applicationIcon == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(0);
        } else {
            bitmap = BitmapUtils.drawableToBitmap(applicationIcon);
        }
        return bitmap;
    }

    @Override
    public final String getSender() {
        return this.senderLabel;
    }

    public final void setRowId(long rowId) {
        this.rowId = rowId;
    }

    /**
     * Replacing actions re-runs updateReadAloud, which can turn readAloud on but clears it only in
     * the fixed single-package case.
     */
    public final void setActions(List<Notification.Action> actions) {
        this.actions = actions;
        updateReadAloud(this.packageName);
    }

    /**
     * Duplicate when sender label, text and title all match (two nulls count as equal) and either
     * the package is in anyTimePackages or the post times differ by under 55 seconds; posts 30 s
     * apart match, posts 60 s apart do not.
     */
    public final boolean isDuplicateOf(NotificationItem other, Set<String> anyTimePackages) {
        return other != null && TextUtils.equals(this.senderLabel, other.senderLabel) && TextUtils.equals(this.text, other.text) && TextUtils.equals(this.title, other.title) && (anyTimePackages.contains(this.packageName) || Math.abs(this.postTime - other.postTime) < TimeUnit.SECONDS.toMillis(55));
    }

    @Override
    public final String getText() {
        return this.text;
    }

    @Override
    public final String getTimeLabel(Context context) {
        String relativeTime = null;
        // Without timestamps or an app name, falls back to the sender label, or null.
        if (!this.withTimestamp || TextUtils.isEmpty(this.appName)) {
            return !TextUtils.isEmpty(this.senderLabel) ? this.senderLabel : null;
        }
        long elapsedMillis = System.currentTimeMillis() - this.postTime;
        // A zero post time or one in the future leaves relativeTime null, which yields the plain
        // app-name label.
        if (this.postTime != 0 && elapsedMillis >= 0) {
            // Each unit is a truncated whole count, and the first that is zero picks the format:
            // 45 s gives the seconds form with 45, 90 s the minutes form with 1, 3 h the clock
            // time of the post, 30 h yesterday, and 72 h the days form with 3.
            int toDays = (int) TimeUnit.MILLISECONDS.toDays(elapsedMillis);
            int toHours = (int) TimeUnit.MILLISECONDS.toHours(elapsedMillis);
            int toMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
            int toSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);
            Resources resources = context.getResources();
            if (toMinutes <= 0) {
                relativeTime = resources.getQuantityString(R.plurals.seconds_ago, toSeconds, toSeconds);
            } else if (toHours <= 0) {
                relativeTime = resources.getQuantityString(R.plurals.minutes_ago, toMinutes, toMinutes);
            } else if (toDays <= 0) {
                // Within the last day the hour and minute of the post in the device time zone are
                // shown instead of an elapsed count.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(this.postTime);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                relativeTime = context.getString(R.string.time_of_day, hour, minute);
            } else if (toDays == 1) {
                relativeTime = resources.getString(R.string.yesterday);
            } else {
                relativeTime = resources.getString(R.string.days_ago, toDays);
            }
        }
        return (relativeTime != null ? context.getString(R.string.notification_from_with_relative_time, this.appName, relativeTime) : context.getString(R.string.notification_from, this.appName));
    }

    @Override
    public final String getTitle() {
        return this.title;
    }

    @Override
    public final String getSummary(Context context) {
        // Voice messages win; otherwise a summary is given only when the text is nothing but web
        // addresses.
        if (!TextUtils.isEmpty(this.voiceUri)) {
            return context.getString(R.string.voice_message);
        }
        // The text consists of URLs only
        if (TextUtils.isEmpty(this.text) || !TextUtils.isEmpty(this.text.replaceAll("([a-zA-Z]*://)[^\\s/$?#]+\\.([^\\s/$.?#]{2,}|\\d{1,3})/?[^\\s]*|([a-zA-Z]*://)?[^\\s/$?#]+\\.([^\\s/$.?#]{2,}|\\d{1,3})/[^\\s]*", ""))) {
            return null;
        }
        return context.getString(R.string.url_link);
    }

    @Override
    public final String getDisplayText() {
        // Joins the title, skipped when it equals the app name, and the text with web addresses
        // removed, separated by ": ". Text is omitted for voice messages or when nothing remains
        // after stripping; with neither part the result is an empty string.
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(this.title) && !TextUtils.equals(this.title, this.appName)) {
            parts.add(this.title);
        }
        if (!TextUtils.isEmpty(this.text) && TextUtils.isEmpty(this.voiceUri)) {
            String replaceAll = this.text.replaceAll("([a-zA-Z]*://)[^\\s/$?#]+\\.([^\\s/$.?#]{2,}|\\d{1,3})/?[^\\s]*|([a-zA-Z]*://)?[^\\s/$?#]+\\.([^\\s/$.?#]{2,}|\\d{1,3})/[^\\s]*", "");
            if (!TextUtils.isEmpty(replaceAll)) {
                parts.add(replaceAll);
            }
        }
        return TextUtils.join(": ", parts);
    }

    @Override
    public final void onPlaybackStart(Context context) {
        // Only items backed by a history row are marked read, and only once: a row already read is
        // neither rewritten nor announced.
        if (this.rowId > 0) {
            NotificationHistoryDao notificationHistoryDao = new NotificationHistoryDao();
            jp.melvalia.speaker.data.db.helper.NotificationInfo byId = notificationHistoryDao.getById(this.rowId);
            if (byId != null && !byId.alreadyRead) {
                byId.alreadyRead = true;
                if (byId.id != 0) {
                    // The whole row is rewritten by _id, with null strings stored as empty
                    // strings.
                    SQLiteDatabase writableDatabase = DatabaseHelper.getInstance().getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("type", byId.type);
                    String recordPackageName = byId.packageName;
                    values.put("package_name", recordPackageName == null ? "" : recordPackageName);
                    String recordTitle = byId.title;
                    values.put("title", recordTitle == null ? "" : recordTitle);
                    String recordText = byId.text;
                    values.put("text", recordText == null ? "" : recordText);
                    values.put("time", byId.timestamp);
                    values.put("already_read", byId.alreadyRead);
                    String[] whereArgs = {Long.toString(byId.id)};
                    writableDatabase.update(notificationHistoryDao.tableName, values, "_id = ?", whereArgs);
                }
                // Posted even when the record id is 0 and no update ran.
                EventBus.getDefault().post(new NotificationEvent(byId));
            }
        }
        // Asks the listener service to remove the notification when its package setting has
        // autoRemove on and the item is not a read-aloud one; both package name and key are
        // needed, so history items never trigger it.
        if (!TextUtils.isEmpty(this.packageName) && !TextUtils.isEmpty(this.key) && new NotificationSettingDao().getOrCreate(this.packageName).autoRemove && !this.readAloud) {
            context.startService(NotificationListener.createRemoveIntent(context, this.key));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final String getBigText() {
        // Big text is offered only for mail packages, with web addresses removed; null when that
        // leaves nothing.
        if (!TextUtils.isEmpty(this.bigText) && mailPackages.contains(this.packageName)) {
            String replaceAll = this.bigText.replaceAll("([a-zA-Z]*://)[^\\s/$?#]+\\.([^\\s/$.?#]{2,}|\\d{1,3})/?[^\\s]*|([a-zA-Z]*://)?[^\\s/$?#]+\\.([^\\s/$.?#]{2,}|\\d{1,3})/[^\\s]*", "");
            if (!TextUtils.isEmpty(replaceAll)) {
                return replaceAll;
            }
        }
        return null;
    }

    @Override
    public final String getVoiceUri() {
        return this.voiceUri;
    }

    @Override
    public final String getKey() {
        return this.key;
    }

    @Override
    public final List<Notification.Action> getActions() {
        return this.actions;
    }

    @Override
    public final boolean isReadAloud() {
        return this.readAloud;
    }

    @Override
    public final boolean hasExtract() {
        return this.extractEnabled;
    }

    @Override
    public final boolean isSpeakable() {
        // Always true for this class.
        return true;
    }

    public final boolean isEmptyContent() {
        // Empty when there is no text and the title is either missing or just repeats the app
        // name.
        return (TextUtils.isEmpty(this.title) || TextUtils.equals(this.appName, this.title)) && TextUtils.isEmpty(this.text);
    }

    public final String getRawTitle() {
        return this.title;
    }

    public final String getGuidanceStart() {
        // Each guidance getter returns the String stored under its key in the extension bundle, or
        // null when there is no bundle or no such key.
        return (this.extensions == null || this.extensions.get("jp.melvalia.aplay.guidanceStart") == null) ? null : (String) this.extensions.get("jp.melvalia.aplay.guidanceStart");
    }

    public final String getGuidanceConfirm() {
        return (this.extensions == null || this.extensions.get("jp.melvalia.aplay.guidanceConfirm") == null) ? null : (String) this.extensions.get("jp.melvalia.aplay.guidanceConfirm");
    }

    public final String getGuidanceSuccess() {
        return (this.extensions == null || this.extensions.get("jp.melvalia.aplay.guidanceSuccess") == null) ? null : (String) this.extensions.get("jp.melvalia.aplay.guidanceSuccess");
    }

    public final String getGuidanceFailure() {
        return (this.extensions == null || this.extensions.get("jp.melvalia.aplay.guidanceFailure") == null) ? null : (String) this.extensions.get("jp.melvalia.aplay.guidanceFailure");
    }

    public final List<String> getActionStrings() {
        // Gathers the action-string extra from each action's extras, skipping actions without it;
        // any non-empty result lets updateReadAloud enable reading aloud.
        List<String> actionStrings = new ArrayList<>();
        if (this.actions != null) {
            for (Notification.Action action : this.actions) {
                Bundle extras = action.getExtras();
                if (extras != null) {
                    String string = extras.getString("jp.melvalia.aplay.ACTIONS");
                    if (string != null) {
                        actionStrings.add(string);
                    }
                }
            }
        }
        return actionStrings;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order here defines the parcel format; the parcel constructor must read in the same
        // order, so a new field goes into both at matching positions.
        parcel.writeLong(this.rowId);
        parcel.writeString(this.appName);
        parcel.writeString(this.key);
        parcel.writeString(this.senderLabel);
        parcel.writeString(this.text);
        parcel.writeString(this.title);
        parcel.writeString(this.bigText);
        parcel.writeString(this.packageName);
        parcel.writeLong(this.postTime);
        parcel.writeTypedList(this.actions);
        parcel.writeByte((byte) (this.readAloud ? 1 : 0));
        parcel.writeByte((byte) (this.extractEnabled ? 1 : 0));
        parcel.writeByte((byte) (this.withTimestamp ? 1 : 0));
        parcel.writeString(this.voiceUri);
        parcel.writeBundle(this.extensions);
    }
}
