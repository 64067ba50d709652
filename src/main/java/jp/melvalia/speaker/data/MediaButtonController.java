/*
 * Picks media apps in which to start playback and sends each a start signal. The constructor
 * merges receivers found for the media-button action and for ACTION_CALL_EVENT into one entry per
 * package. It uses the last month of usage statistics to record the three most recently used of
 * them in MediaAppUsageDao, then orders the list by the DAO's recently-used records. Callers step
 * through the list with next, signal the selected entry with sendCurrent and start over with
 * reset. sendCurrent needs a successful next first; at the starting index of -1 it only logs a
 * warning.
 */
package jp.melvalia.speaker.data;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.melvalia.speaker.data.db.dao.MediaAppUsageDao;
import jp.melvalia.speaker.data.db.helper.TimedText;
import jp.melvalia.speaker.util.AppLog;

public class MediaButtonController {
    private static final String TAG = AppLog.getTag(MediaButtonController.class);

    /**
     * Only findMediaButtonReceivers filters by these package names; findActionReceivers does not
     * consult this set, so a listed package can still appear through ACTION_CALL_EVENT.
     */
    private static final Set<String> IGNORED_PACKAGES = new HashSet<>();

    static {
        IGNORED_PACKAGES.add("com.google.android.youtube");
        IGNORED_PACKAGES.add("com.android.chrome");
        IGNORED_PACKAGES.add("com.hulu.plus.jp");
        IGNORED_PACKAGES.add("com.musixmatch.android.lyrify");
        IGNORED_PACKAGES.add("com.amazon.kindle");

        // telegram app
        IGNORED_PACKAGES.add("org.telegram.messenger");

        IGNORED_PACKAGES.add("fm.awa.liverpool");
    }

    private List<ReceiverInfo> receivers;
    /**
     * Index into receivers of the entry that sendCurrent targets. -1 means nothing is selected
     * yet, and next never moves it past receivers.size().
     */
    private int currentIndex;

    public MediaButtonController(Context context) {
        receivers = buildRecentReceivers(context);
        currentIndex = -1;
    }

    // 音楽ストリームのオーディオフォーカスを取得する
    public static void requestAudioFocus(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Requests lasting focus on the music stream with no listener, so this caller is not told
        // when focus is later lost.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static Set<String> getReceiverPackages(Context context) {
        // Returns the packages that have an exported, non-ignored media-button receiver;
        // ACTION_CALL_EVENT receivers are not included.
        return findMediaButtonReceivers(context).keySet();
    }

    private static List<ReceiverInfo> buildRecentReceivers(Context context) {
        // マップ生成
        Map<String, ReceiverInfo> mediaReceiverMap = new HashMap<>();
        // Action receivers are added second, so for a package found by both queries the
        // ACTION_CALL_EVENT entry replaces the media-button one, and sendCurrent uses the custom
        // intent for it.
        mediaReceiverMap.putAll(findMediaButtonReceivers(context));
        mediaReceiverMap.putAll(findActionReceivers(context));

        List<ReceiverInfo> receivers = new ArrayList<>(mediaReceiverMap.size());

        // 使用統計情報を取得する
        UsageStatsManager usageStatsManager =
                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        Calendar calendar = Calendar.getInstance();
        long endTime = calendar.getTimeInMillis();
        // The usage window runs from one calendar month before now up to now.
        calendar.add(Calendar.MONTH, -1);
        long startTime = calendar.getTimeInMillis();

        Map<String, UsageStats> usageStatsMap =
                usageStatsManager.queryAndAggregateUsageStats(startTime, endTime);

        // 最終使用時間が入っているリストを作成する
        List<UsageStats> mediaStatsList = new ArrayList<>(mediaReceiverMap.size());
        for (String key : mediaReceiverMap.keySet()) {
            UsageStats usageStats = usageStatsMap.get(key);

            if (usageStats == null) {
                // 使用統計が取られていない (最近アプリをおこしていない)
                continue;
            }

            mediaStatsList.add(usageStats);
        }

        // 最終使用時間からメディアのリストを整列する
        Collections.sort(mediaStatsList, new Comparator<UsageStats>() {
            @Override
            public int compare(UsageStats lhs, UsageStats rhs) {
                // Putting rhs before lhs gives descending order, newest use first; Long.compare
                // avoids the overflow a subtraction could hit.
                return Long.compare(rhs.getLastTimeUsed(), lhs.getLastTimeUsed());
            }
        });

        // リストを3つにする
        int maxRecentItems = 3;
        // With five candidates only the first three are kept; with two, the list stays whole.
        // subList is a view of mediaStatsList, which is not changed afterwards.
        List<UsageStats> recentList = mediaStatsList.size() > maxRecentItems ?
                mediaStatsList.subList(0, maxRecentItems) : mediaStatsList;

        // 使用時刻を記録
        MediaAppUsageDao mediaAppUsageDao = new MediaAppUsageDao();
        // Records each kept package with its last-used time in the DAO. The list built below comes
        // from the DAO's records, not from recentList.
        for (UsageStats usageStats : recentList) {
            mediaAppUsageDao.recordUsage(new TimedText(usageStats.getPackageName(), usageStats.getLastTimeUsed()));
        }

        // 記録済みのメディア情報を取得する
        List<TimedText> recentTexts = mediaAppUsageDao.getRecentlyUsed();

        // ReceiverInfoを取得
        for (TimedText timedText : recentTexts) {
            // 参照する
            ReceiverInfo receiverInfo = mediaReceiverMap.get(timedText.name);

            // A recorded package with no receiver in this call's map, such as an uninstalled app
            // or one now in IGNORED_PACKAGES, is logged and skipped.
            if (receiverInfo == null) {
                AppLog.println(TAG, Log.WARN, null, new Object[]{"receiverInfo is null"});
                continue;
            }

            // 追加する
            receivers.add(receiverInfo);
        }

        AppLog.println(TAG, Log.INFO, null, new Object[]{"Recently used media apps:\n"
                + StringUtils.join(receivers.iterator(), '\n')});

        return receivers;
    }

    private static Map<String, ReceiverInfo> findMediaButtonReceivers(Context context) {
        Map<String, ReceiverInfo> receivers = new HashMap<>();

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(ReceiverInfo.ACTION_MEDIA_BUTTON);
        List<ResolveInfo> activities = pm.queryBroadcastReceivers(intent, 0);

        for (ResolveInfo resolveInfo : activities) {
            String packageName = resolveInfo.activityInfo.packageName;
            String receiverName = resolveInfo.activityInfo.name;

            // Entries with an empty package name, or one listed in IGNORED_PACKAGES, are skipped.
            if (TextUtils.isEmpty(packageName)
                    || TextUtils.isEmpty(packageName)
                    || IGNORED_PACKAGES.contains(packageName)) {
                continue;
            }

            // Non-exported receivers are skipped because another app's explicit broadcast cannot
            // reach them.
            if (!resolveInfo.activityInfo.exported) {
                continue;
            }

            receivers.put(packageName, new ReceiverInfo(packageName, receiverName,
                    ReceiverInfo.ACTION_MEDIA_BUTTON));
        }

        return receivers;
    }

    private static Map<String, ReceiverInfo> findActionReceivers(Context context) {
        Map<String, ReceiverInfo> receivers = new HashMap<>();

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(ReceiverInfo.ACTION_CALL_EVENT);
        List<ResolveInfo> activities = pm.queryBroadcastReceivers(intent, 0);

        for (ResolveInfo resolveInfo : activities) {
            String packageName = resolveInfo.activityInfo.packageName;
            String receiverName = resolveInfo.activityInfo.name;

            if (TextUtils.isEmpty(packageName)) {
                continue;
            }

            if (!resolveInfo.activityInfo.exported) {
                continue;
            }

            // Once a package has an entry, its jp.melvalia.aplaykit.EventReceiver is skipped and the
            // receiver found earlier stays.
            if (receivers.containsKey(packageName)
                    && "jp.melvalia.aplaykit.EventReceiver".equals(receiverName)) {
                continue;
            }

            receivers.put(packageName, new ReceiverInfo(packageName, receiverName,
                    ReceiverInfo.ACTION_CALL_EVENT));
        }

        return receivers;
    }

    public final ReceiverInfo next() {
        // Worked steps with two receivers: -1 becomes 0 and returns the first, 0 becomes 1 and
        // returns the second, and 1 becomes 2 and returns null. Further calls stay at 2 and keep
        // returning null. With an empty list the first call already returns null.
        if (currentIndex < receivers.size()) {
            ++currentIndex;
        }

        if (currentIndex >= receivers.size()) {
            return null;
        }

        return receivers.get(currentIndex);
    }

    public final void sendCurrent(Context context) {
        // Rejects both the starting index of -1 and the index equal to size that next leaves after
        // running off the end.
        if (currentIndex < 0 || receivers.size() <= currentIndex) {
            AppLog.println(TAG, Log.WARN, null, new Object[]{"Invalid current index"});
            return;
        }

        ReceiverInfo receiverInfo = receivers.get(currentIndex);
        if (ReceiverInfo.ACTION_MEDIA_BUTTON.equals(receiverInfo.type)) {
            // メディアボタン処理
            String packageName = receiverInfo.packageName;
            String receiverName = receiverInfo.className;
            ComponentName receiverComponent =
                    new ComponentName(packageName, receiverName);

            Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            // Sends a play key press to the one receiver component as two ordered broadcasts, key
            // down then key up, both stamped with the current uptime.
            KeyEvent keyEvent = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
            buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            buttonIntent.setComponent(receiverComponent);

            Intent buttonIntent2 = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent keyEvent2 = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
            buttonIntent2.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent2);
            buttonIntent2.setComponent(receiverComponent);

            context.sendOrderedBroadcast(buttonIntent, null, null, null, -1, null, null);
            context.sendOrderedBroadcast(buttonIntent2, null, null, null, -1, null, null);
        } else if (ReceiverInfo.ACTION_CALL_EVENT.equals(receiverInfo.type)) {
            // 独自インテント処理
            String packageName = receiverInfo.packageName;
            String receiverName = receiverInfo.className;

            ComponentName receiverComponent =
                    new ComponentName(packageName, receiverName);
            // The custom action carries no extras; the receiver component alone selects the
            // target.
            Intent callIntent = new Intent(ReceiverInfo.ACTION_CALL_EVENT);
            callIntent.setComponent(receiverComponent);
            context.sendBroadcast(callIntent);
        }

        // 再生を行ったので、再生時刻を記録する
        new MediaAppUsageDao()
                .recordUsage(new TimedText(receiverInfo.packageName, System.currentTimeMillis()));
    }

    public final void reset() {
        currentIndex = -1;
    }

    /**
     * One broadcast target: package and class form the explicit component. type is
     * ACTION_MEDIA_BUTTON or ACTION_CALL_EVENT, and sendCurrent uses it to choose how to signal
     * the target.
     */
    public static final class ReceiverInfo {
        public static String ACTION_MEDIA_BUTTON = Intent.ACTION_MEDIA_BUTTON;
        public static String ACTION_CALL_EVENT = "jp.melvalia.aplay.ACTION_CALL_EVENT";

        public String packageName;
        public String className;
        public String type;

        public ReceiverInfo(String packageName, String className, String type) {
            super();
            this.packageName = packageName;
            this.className = className;
            this.type = type;
        }
    }
}
