/*
 * Sets up the process once, in onCreate. It stores the application context, subscribes to the
 * default EventBus and passes a two-element kit array to c_2.a. On Android O and later it creates
 * three low-importance notification channels, then runs version setup and the two assistant
 * schedulers, and finally starts watching shared preferences. A change to the mute preference and
 * a BluetoothConnectionEvent both end in ControlNotification.updateNotification, so either one
 * refreshes the control notification. The ready flag starts false and is read through isReady.
 */
package jp.melvalia.speaker.application;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.a.a.a_2;
import com.a.a.c.i;
import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.event.BluetoothConnectionEvent;
import jp.melvalia.speaker.feature.assistant.ScheduleAssistant;
import jp.melvalia.speaker.feature.assistant.TimeSignalAssistant;
import jp.melvalia.speaker.feature.versioning.VersionUpdater;
import jp.melvalia.speaker.ui.ControlNotification;
import jp.melvalia.speaker.util.AppContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeakerApplication extends Application
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Public and mutable, so code outside this class can set it; isReady only reads it.
     */
    public boolean ready = false;

    public final boolean isReady() {
        return ready;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // アプリケーションコンテキストをセットする
        AppContext.setApplicationContext(getApplicationContext());

        // イベントバスに登録する
        EventBus.getDefault().register(this);

        // Fabric(Crashlytics)が起動するように
        i.a_2 coreBuilder = new i.a_2();
        coreBuilder.a = false;
        i core = coreBuilder.a();

        // Slot 0 gets an a_2 built from the three builder slots, and slot 1 gets a separate
        // com.a.a.a.a_2 instance; the array goes to c_2.a together with this application.
        a.a.a.a.i[] kits = new a.a.a.a.i[2];
        a_2.a_3 builder = new a_2.a_3();
        if (builder.c != null) {
            throw new IllegalStateException("CrashlyticsCore Kit already set.");
        }
        builder.c = core;
        if (builder.d != null) {
            if (builder.c != null) {
                throw new IllegalStateException("Must not use Deprecated methods delay(), disabled(), listener(), pinningInfoProvider() with core()");
            }
            builder.c = builder.d.a();
        }
        // Each builder slot that is still null gets a default instance here, so the a_2
        // constructor below receives non-null a, b and c.
        if (builder.a == null) {
            builder.a = new com.a.a.a.a_2();
        }
        if (builder.b == null) {
            builder.b = new com.a.a.b.c_2();
        }
        if (builder.c == null) {
            builder.c = new i();
        }
        kits[0] = new a_2(builder.a, builder.b, builder.c);
        kits[1] = new com.a.a.a.a_2();
        a.a.a.a.c_2.a(this, kits);


        // 通知チャネルを設定する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each of the three channels below is created the same way: name and id come from
            // string resources, importance is LOW, and lights and vibration are off. This runs on
            // every start, and an existing id is not duplicated; the system keeps that channel and
            // the user's settings for it.
            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            {
                // テスト用チャネル
                String name = getString(R.string.channel_name_test);
                int importance = NotificationManager.IMPORTANCE_LOW;

                String id = getString(R.string.channel_id_test);
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.enableLights(false);
                channel.enableVibration(false);
                nm.createNotificationChannel(channel);
            }
            {
                // アシスタント機能用のチャネル
                String name = getString(R.string.channel_name_assistant);
                int importance = NotificationManager.IMPORTANCE_LOW;

                String id = getString(R.string.channel_id_assistant);
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.enableLights(false);
                channel.enableVibration(false);
                nm.createNotificationChannel(channel);
            }
            {
                // バージョンアップ通知用チャネル
                String name = getString(R.string.channel_name_version_up);
                int importance = NotificationManager.IMPORTANCE_LOW;

                String id = getString(R.string.channel_id_version_up);
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.enableLights(false);
                channel.enableVibration(false);
                nm.createNotificationChannel(channel);
            }
        }

        // アップグレード時のハンドリング
        VersionUpdater versionUpdater = VersionUpdater.create(this);
        versionUpdater.initVersionIfAbsent();

        // 正時通知のスケジューリングを行う
        TimeSignalAssistant.scheduleNextSignal(getApplicationContext());

        // アシスタント機能の開始
        ScheduleAssistant.scheduleNext(getApplicationContext());

        // FireBase の使用を開始する
        com.google.firebase.a_2.a(this);

        // 設定値をモニタ
        muteKey = getString(R.string.pref_key_mute);
        // muteKey is assigned just before this registration, so every callback compares against
        // the resource key rather than null.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    private String muteKey;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the mute preference matters here; changes to any other key are ignored.
        if (key.equals(muteKey)) {
            // 一時停止ステータス変化
            ControlNotification.updateNotification();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateConnectedDevice(BluetoothConnectionEvent event) {
        // Bluetooth接続状態の変化時
        ControlNotification.updateNotification();
    }
}
