package jp.melvalia.speaker.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.secure.SaltedKeyStore;
import jp.melvalia.speaker.event.HeadsetDisconnectedEvent;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.LocaleUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Waits for a local broadcast with the NA_COMMAND_ESCAPE action, then activates voice text and
 * checks the device. A background task saves the voice-text settings, and back on the main thread
 * AplayDeviceHelper.authorizeDevice decides where to go next. On success the notification-access
 * settings screen opens; on failure the user returns to initial setup. The broadcast receiver
 * lives from onCreate to onDestroy, while the EventBus registration lives from onStart to onStop.
 * A headset disconnect therefore sends the user back to initial setup only while the activity is
 * started.
 */
public class APlayActivationActivity extends AppCompatActivity {
    static final String TAG = AppLog.getTag(APlayActivationActivity.class);
    
    TextView checkStatusView;
    View loadingIndicator;

    private CommandEscapeReceiver commandReceiver;
    
    private final class CommandEscapeReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            // Other actions are ignored, so only the escape command can trigger activation.
            if (!TextUtils.equals(action, "jp.melvalia.speaker.aplay.action.NA_COMMAND_ESCAPE")) {
                return;
            }

            // The escape command starts activation only when AplayDeviceHelper.isAplayAvailable
            // reports true; otherwise it is dropped with no feedback.
            if (AplayDeviceHelper.isAplayAvailable()) {
                activateVoiceText();
            }
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, APlayActivationActivity.class);
    }

    final void navigateToInitialSetup() {
        final Intent intent = BeginInitialSetupActivity.createIntent(this);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing Back from setup does not
        // return here.
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activation);

        checkStatusView = (TextView) findViewById(R.id.checkStatus);
        checkStatusView.setVisibility(View.GONE);
        
        loadingIndicator  = findViewById(R.id.loadingIndicator);
        loadingIndicator.setVisibility(View.GONE);

        
        commandReceiver = new CommandEscapeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.melvalia.speaker.aplay.action.NA_COMMAND_ESCAPE");
        // Uses LocalBroadcastManager, so only broadcasts sent inside this app reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, intentFilter);
    }
    
    @Override 
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadsetDisconnect(HeadsetDisconnectedEvent event) {
        Toast.makeText(this, R.string.disconnected, Toast.LENGTH_SHORT).show();
        navigateToInitialSetup();
    }

    @Override protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    
    private void activateVoiceText() {
        
        // Keeps an explicit activity reference for the task callbacks. onPreExecute and
        // onPostExecute run on the UI thread, and doInBackground runs on a worker thread.
        final APlayActivationActivity activity = APlayActivationActivity.this;
        new AsyncTask<Void, Void, Void>() {
            @Override 
            protected void onPreExecute() {
                checkStatusView.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                
                Context context = activity.getApplicationContext();
                SaltedKeyStore keyStore = new SaltedKeyStore();
                keyStore.save(context, "voice_text", "");
                
                boolean japaneseActive = LocaleUtil.isJapaneseLocale();
                // The voice-text preference is switched on only under a Japanese locale; in any
                // other locale the existing value is left as it is.
                if (japaneseActive) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    sharedPreferences
                            .edit()
                            .putBoolean(activity.getString(R.string.pref_key_voice_text), true)
                            .apply();
                }
               
                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                checkStatusView.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
                
                // The device check runs on the main thread after the settings are saved and the
                // progress views are hidden.
                if (AplayDeviceHelper.authorizeDevice()) {
                    Toast.makeText(activity, R.string.connection_check_complete, Toast.LENGTH_SHORT).show();
                    Intent intent = NotificationAccessSettingActivity.createIntent(activity);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(activity, R.string.failed_to_connect, Toast.LENGTH_SHORT).show();
                    
                    // 失敗したらもう一度初期設定に戻す
                    navigateToInitialSetup();
                }
            }
            
        }.execute();
    }
}
