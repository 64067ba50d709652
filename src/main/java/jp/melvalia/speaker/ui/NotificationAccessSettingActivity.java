/*
 * Guides the user to grant notification-listener access, moving on to the tutorial and finishing
 * as soon as access is on. If access is off, the button registers a SettingsObserver on the secure
 * "enabled_notification_listeners" setting and opens the system listener settings with request
 * code 0. When the setting flips on, the observer unregisters itself and closes that settings
 * screen with finishActivity(0). onActivityResult then opens the tutorial and starts the listener
 * service, or shows a reminder snackbar if access is still off. The observer is released on resume
 * and destroy, so it exists only while the settings screen is in front.
 */
package jp.melvalia.speaker.ui;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import java.lang.ref.WeakReference;

import jp.melvalia.speaker.service.NotificationListener;
import jp.melvalia.speaker.util.NotificationUtil;
import jp.melvalia.speaker.util.SnackbarUtil;

public class NotificationAccessSettingActivity extends AppCompatActivity {

    /**
     * Non-null only between the button click and the next onResume or onDestroy.
     */
    private SettingsObserver settingsObserver;

    public static Intent createIntent(final Context context) {
        return new Intent(context, NotificationAccessSettingActivity.class);
    }

    /**
     * Safe to call repeatedly: the null check and the observer's own registered flag make extra
     * calls do nothing.
     */
    private void releaseObserver() {
        if (settingsObserver != null) {
            settingsObserver.unregisterObserver(this);
            settingsObserver = null;
        }
    }

    private void openTutorial() {
        startActivity(TutorialActivity.newIntent(this));
        finish(); // return back
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 0 matches both startActivityForResult below and the observer's finishActivity(0).
        if (requestCode == 0) {
            if (NotificationUtil.isNotificationListenerEnabled(this)) {
                openTutorial();

                if (!NotificationListener.isServiceRunning(getApplicationContext())) {
                    startService(NotificationListener.createIntent(getApplicationContext()));
                }

            } else {
                SnackbarUtil.makeSnackbar(this,
                        findViewById(android.R.id.content),
                        getString(R.string.please_enable_settings_for_aplay),
                        true).show();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish inside openTutorial does not end onCreate, so the layout below is still set up.
        if (NotificationUtil.isNotificationListenerEnabled(this)) {
            openTutorial();
        }

        setContentView(R.layout.activity_notification_access_setting);

        final TextView explainText = (TextView) findViewById(R.id.excuse_access_notification_text);
        explainText.setMovementMethod(ScrollingMovementMethod.getInstance());

        final View settingButton = findViewById(R.id.settingButton);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (NotificationUtil.isNotificationListenerEnabled(NotificationAccessSettingActivity.this)) {
                    openTutorial();

                } else {
                    // At most one observer is created while none exists. It is registered on the
                    // secure setting and marked registered, then checked once immediately in case
                    // access is already on.
                    if (settingsObserver == null) {
                        settingsObserver = new SettingsObserver(NotificationAccessSettingActivity.this);
                        if (!settingsObserver.registered) {
                            final AppCompatActivity activity = settingsObserver.activityRef.get();
                            if (activity != null) {
                                activity.getContentResolver().registerContentObserver(
                                        Settings.Secure.getUriFor("enabled_notification_listeners"), false,
                                        settingsObserver);
                            }
                            settingsObserver.registered = true;
                            settingsObserver.handleAccessChange();
                        }
                    }
                    // Settings opens even when an observer already exists, for example after a
                    // second click before returning.
                    startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 0);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        releaseObserver();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning here means the settings screen has closed, so the observer is no longer
        // needed.
        releaseObserver();
    }

    /**
     * Holds the activity weakly, so a pending observer does not keep a destroyed activity alive;
     * each method skips its work when the reference is gone.
     */
    private static final class SettingsObserver extends ContentObserver {
        final WeakReference<AppCompatActivity> activityRef;

        boolean registered;

        public SettingsObserver(final AppCompatActivity activity) {
            // No handler is given, so onChange is dispatched without a looper of its own.
            super(null);
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Once access is on, stops observing and closes the settings screen started with request
         * code 0, which leads to onActivityResult.
         */
        final void handleAccessChange() {
            final AppCompatActivity activity = activityRef.get();
            if (activity != null && NotificationUtil.isNotificationListenerEnabled(activity)) {
                unregisterObserver(activity);
                activity.finishActivity(0);
            }
        }

        /**
         * The registered flag keeps unregistering to one call, however many paths reach here.
         */
        final void unregisterObserver(final AppCompatActivity activity) {
            if (registered) {
                activity.getContentResolver().unregisterContentObserver(this);
                registered = false;
            }
        }

        @Override
        public final void onChange(final boolean selfChange) {
            handleAccessChange();
        }
    }
}
