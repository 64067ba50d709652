/*
 * Tracks the app version in default preferences and, when a launch moves to a higher major or
 * minor version, posts a notification that opens MainActivity. checkForUpgrade first seeds a
 * stored version on a first run, compares the stored and current versions, throws on a downgrade,
 * and finally stores the current version so the next launch compares against it. Version strings
 * are parsed into major, minor and maintenance numbers, and only the first two decide an upgrade.
 */
package jp.melvalia.speaker.feature.versioning;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.onkyo.pioneer.notificationapp.R;

import java.util.HashMap;
import java.util.Map;

import jp.melvalia.speaker.feature.assistant.AssistantManager;
import jp.melvalia.speaker.ui.MainActivity;
import jp.melvalia.speaker.util.AppLog;

public class VersionUpdater {
    private static String TAG = AppLog.getTag(VersionUpdater.class);
    private Context context;

    private VersionUpdater(Context context) {
        this.context = context;
    }

    public static VersionUpdater create(Context context) {
        return new VersionUpdater(context);
    }

    private static String currentVersion() {
        // The part after the space is dropped later by parseVersion; there is no dash, so this
        // split leaves the string whole.
        String versionAndMore = "1.0.8 190617A";
        // cut any suffix after "-"
        return versionAndMore.split("-")[0];
    }

    public final void initVersionIfAbsent() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String version = preferences.getString(
                context.getString(R.string.pref_key_version), null);

        // On a first run the seed decides whether checkForUpgrade sees an upgrade: 0.1.0 against
        // 1.0.8 is a major rise, while the current version compares equal and posts nothing.
        if (version == null) {
            // 初回起動時
            String versionOrDefault;

            boolean agreed = preferences.getBoolean(
                    context.getString(R.string.pref_key_agreed_terms_of_service),
                    false);
            if (agreed) {
                // ToS already agreed: treat as an update from an old version
                versionOrDefault = "0.1.0";
            } else {
                // ToS not agreed yet. Considers the app version as update destination.
                versionOrDefault = currentVersion();
            }
            preferences.edit()
                    .putString(
                            context.getString(R.string.pref_key_version),
                            versionOrDefault)
                    .apply();
        }
    }

    private static Map<String, Integer> parseVersion(String version) {
        Map<String, Integer> result = new HashMap<>();
        // For the current string the first token is 1.0.8, giving major 1, minor 0, maintenance 8;
        // any other number of dot-separated parts leaves the map empty, and a non-numeric part
        // makes Integer.valueOf throw.
        String pureVersion = version.split(" ")[0];   //strip build number

        String[] tokens = pureVersion.split("\\.");

        if (tokens.length == 3) {
            result.put("major", Integer.valueOf(tokens[0]));
            result.put("minor", Integer.valueOf(tokens[1]));
            result.put("maintenance", Integer.valueOf(tokens[2]));
        } else {
            AppLog.logError(TAG, "Unexpected version format");
        }

        return result;
    }

    public final void checkForUpgrade() {
        initVersionIfAbsent();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastVersion = defaultPreferences
                .getString(context.getString(R.string.pref_key_version), "0.0.0");
        String current = currentVersion();

        AppLog.println(TAG, Log.INFO, null, new Object[] {"version: " + current + " (last: " + lastVersion + ")"});

        Map<String, Integer> last = parseVersion(lastVersion);
        Map<String, Integer> latest = parseVersion(current);

        // check version upgradation
        boolean upgraded = false;
        // An empty map on either side skips the comparison, so upgraded stays false and the
        // current version is still stored at the end.
        if (last.containsKey("major") && latest.containsKey("major")) {
            if (last.get("major") < latest.get("major")) {
                upgraded = true;
            } else if (last.get("major") > latest.get("major")) {
                // The exception skips the final write, so the stored version stays higher and
                // every later call throws again.
                throw new IllegalStateException(
                        "Major downgraded illegal. Pls Uninstall first.");
            } else {
                // Maintenance is never compared, so moving from 1.0.7 to 1.0.8 is not an upgrade.
                if (last.containsKey("minor") && latest.containsKey("minor")) {
                    if (last.get("minor") < latest.get("minor")) {
                        upgraded = true;
                    } else if (last.get("minor") > latest.get("minor")) {
                        throw new IllegalStateException(
                                "Minor downgraded illegal. Pls Uninstall first.");
                    }
                }
            }
        }

        // Upgraded
        if (upgraded) {
            try {
                Map<String, Integer> ver = parseVersion(currentVersion());
                // Only major and minor form the code, e.g. 1.0 for 1.0.8.
                String verCode =
                        ver.get("major") +
                                "." + ver.get("minor");

                String newVerText =
                        String.format(
                                context.getString(R.string.version_up_notification_title),
                                verCode
                        );

                // The formatted text is a resource name, not display text; getIdentifier returns 0
                // when no string has that name, and getText then throws NotFoundException.
                String verUpNotifyId =
                        String.format(
                                context.getString(R.string.version_up_notification_text),
                                verCode
                        );

                Resources res = context.getResources();

                int notifyStringId = res.getIdentifier(
                        verUpNotifyId, "string", context.getPackageName());

                String verUpText =
                        (String) res.getText(notifyStringId);

                //通知を付与
                //MainActivityを起動させるIntent生成
                Intent intent = MainActivity.createIntent(context);

                PendingIntent pIntent = PendingIntent.getActivity(
                        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String channelId = context.getString(R.string.channel_id_version_up);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, channelId);

                // Builder setters return the same builder, so configured and builder are one
                // object and build includes every setting.
                NotificationCompat.Builder configured = builder
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentTitle(newVerText)
                        .setContentText(verUpText);
                configured.setAutoCancel(true);
                configured.setContentIntent(pIntent);

                // The id is fixed at 3, so a later upgrade notification replaces one still shown.
                NotificationManagerCompat
                        .from(context)
                        .notify(3,
                           builder.build());
            } catch (android.content.res.Resources.NotFoundException e) {
                //Version固有の通知文字列がない場合
                AppLog.logError(TAG, "You must update VersionUpText!");
                // Rethrowing skips the final version write, so the next check tries the
                // notification again.
                throw e;
            }

            //enable assistant service indicator if needed
            if (AssistantManager.activeAssistantNames.contains(currentVersion())) {
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean assistInitialized = preferences.getBoolean(
                        context.getString(R.string.pref_key_assist_service_indicator),
                        false);
                if (!assistInitialized) {
                    preferences.edit()
                            .putBoolean(
                                    context.getString(R.string.pref_key_assist_service_indicator),
                                    true)
                            .apply();
                }
            }
        }
        // Reached on every path that does not throw, including when nothing was upgraded, so the
        // next launch compares against this version.
        defaultPreferences.edit()
                .putString(
                        context.getString(R.string.pref_key_version),
                        currentVersion())
                .apply();
    }
}
