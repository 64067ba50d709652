/*
 * The main screen shows the connection status, battery level and the hands-free and mute toggles,
 * with a drawer for navigation and a notification history fragment as its content. Shared
 * preferences hold the common state: the toggles write the hands-free and mute keys, and
 * preference-change, resume and connection-event callbacks read them back into the views. One
 * Snackbar is reused for every notice, and its view tag records which condition (the "restorer")
 * showed it. Then each condition can hide only its own message. EventBus is registered between
 * onResume and onPause, so battery, error and connection events arrive on the main thread only
 * while the screen is in front. onCreate must run first because it builds the views and the
 * snackbar that every other method uses.
 */
package jp.melvalia.speaker.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.event.BluetoothConnectionEvent;
import jp.melvalia.speaker.event.BufferSize;
import jp.melvalia.speaker.event.Limit;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.feature.bluetooth2.BluetoothController;
import jp.melvalia.speaker.feature.versioning.PackageLister;
import jp.melvalia.speaker.feature.versioning.VersionUpdater;
import jp.melvalia.speaker.service.GaiaService;
import jp.melvalia.speaker.service.NotificationListener;
import jp.melvalia.speaker.service.NotificationPlaybackService;
import jp.melvalia.speaker.ui.dialog.UninstallDialog;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.AudioDevices;
import jp.melvalia.speaker.util.SnackbarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import android.content.pm.ApplicationInfo;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = AppLog.getTag(MainActivity.class);

    private DrawerLayout drawerLayout;
    private TextView statusText;
    private Snackbar snackbar;
    private ToggleButton handsFreeToggle;
    /**
     * Stays null until onCreateOptionsMenu inflates the menu, which is why updateMuteToggle
     * returns early on null.
     */
    private CompoundButton muteToggle;

    private View batteryLevelLayout;
    private TextView batteryLevelText;
    private ProgressBar batteryProgressBar;
    private MenuItem assistantsMenuItem;
    /**
     * Cached before the preference listener is registered, so onSharedPreferenceChanged can
     * compare keys on every change.
     */
    private String muteKey;

    public static Intent createIntent(final Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * Update device name & connection status view
     *
     * @param device Connected device
     */
    private void updateDeviceStatus(final BluetoothDevice device) {
        // The battery row is cleared and hidden unless the device passes the Aplay check; only a
        // later Limit event shows it again.
        if (!AplayDeviceHelper.isAplayDevice(device)) {
            batteryLevelText.setText(null);
            batteryLevelLayout.setVisibility(View.GONE);
        }

        // Branches are tried in order: supported device, any other non-null device, hands-free
        // mode, then no connection. For example, a null device with hands-free on shows the
        // hands-free text and clears both the "setStatus" and "bluetoothOff" notices.
        String status = "";

        if (AplayDeviceHelper.isSupportedDevice(device)) {
            status = device.getName();
            dismissSnackbar("setStatus");

        } else if (device != null) {
            status = device.getName();
            // The label falls back from the device name to its address, then to "No name".
            if (status == null) {
                status = device.getAddress();
            }
            if (status == null) {
                status = "No name";
            }
            // This notice is tagged "setStatus", so the next status update that lands in any other
            // branch dismisses it.
            showSnackbar(getString(R.string.notice_incompatible_device), true, "setStatus");

        } else if (isHandsFreeEnabled()) {
            status = getString(R.string.status_hands_free_mode);
            dismissSnackbar("setStatus");
            dismissSnackbar("bluetoothOff");

        } else {
            status = getString(R.string.status_no_connection);
            dismissSnackbar("setStatus");

            // Even in the no-connection branch, the name of a connected supported device replaces
            // the "no connection" text when one is available.
            if (AplayDeviceHelper.isSupportedAvailable()) {
                // Guarded by isSupportedAvailable, the same check refreshConnectionStatus makes
                // before calling findConnectedSupportedDevice.
                status = AplayDeviceHelper.findConnectedSupportedDevice().getName();
            }

            // The "bluetoothOff" notice persists until the hands-free branch dismisses it or
            // another notice replaces it in the shared snackbar.
            if (!BluetoothController.getInstance().isBluetoothEnabled()) {
                showSnackbar(getString(R.string.notice_bluetooth_off), true, "bluetoothOff");
            }
        }

        statusText.setText(status);
    }

    /**
     * Hides the snackbar only if its tag matches. For example, with "muted" showing,
     * dismissSnackbar("setStatus") leaves it visible. TextUtils.equals also covers a null tag.
     */
    private void dismissSnackbar(String restorer) {
        if (TextUtils.equals((String) snackbar.getView().getTag(), restorer)) {
            snackbar.dismiss();
        }
    }


    /**
     * Shows snackbar
     *
     * @param message Display message
     * @param force   true if always shows
     */
    final void showSnackbar(final String message, final boolean force, final String restorer) {
        // The tag is written before showing so later dismiss calls can match it. Each call
        // overwrites the previous text, tag and action, so only the newest condition is ever
        // displayed.
        snackbar.getView().setTag(restorer);
        snackbar.setText(message);
        snackbar.setDuration(force ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);

        // Only the Bluetooth-off notice gets a turn-on action that enables the adapter when one
        // exists. The other notices get an empty dismiss action and rely on Snackbar hiding itself
        // when its action is clicked.
        if (TextUtils.equals(restorer, "bluetoothOff")) {
            snackbar.setAction(R.string.action_turn_on, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BluetoothController controller = BluetoothController.getInstance();
                    if (controller.adapter != null) {
                        controller.adapter.enable();
                    }
                }
            });
        } else {
            snackbar.setAction(R.string.action_dismiss, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        snackbar.show();
    }

    /**
     * An unset preference counts as disabled.
     */
    private boolean isHandsFreeEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_key_hands_free_mode), false);
    }

    /**
     * Refresh connection status
     */
    final void refreshConnectionStatus() {
        // Passes the connected supported device, or null so updateDeviceStatus falls through to
        // its hands-free or no-connection branches.
        if (AplayDeviceHelper.isSupportedAvailable()) {
            updateDeviceStatus(AplayDeviceHelper.findConnectedSupportedDevice());
        } else {
            updateDeviceStatus(null);
        }
    }

    /**
     * Uses the "home" tag that onBackPressed looks up to decide whether the history screen is
     * showing.
     */
    private void showHomeFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, NotificationHistoryFragment.newInstance(), "home")
                .commit();
    }

    /**
     * If the toggle is checked but the preference stayed false, enabling did not take effect, so a
     * persistent failure notice is shown. setChecked fires the listener set in onCreate whenever
     * the state changes, so this sync can also run that listener's checks and preference write.
     */
    private void updateHandsFreeToggle() {
        final boolean isHandsFreeMode = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_key_hands_free_mode), false);

        if (handsFreeToggle.isChecked() && !isHandsFreeMode) {
            showSnackbar(getString(R.string.notice_hands_free_failed), true, "setHandsFree");
        }

        handsFreeToggle.setChecked(isHandsFreeMode);
    }

    /**
     * setChecked fires the mute listener when the state changes; that listener then writes the
     * same value the preference already holds.
     */
    private void updateMuteToggle() {
        if (muteToggle == null) {
            return;
        }

        final boolean isMutedMode = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_key_mute), false);

        if (isMutedMode) {
            showSnackbar(getString(R.string.muted), true, "muted");

        } else {
            dismissSnackbar("muted");
        }

        muteToggle.setChecked(isMutedMode);
    }

    @Override
    public void onBackPressed() {
        // Back closes the open drawer first, then returns to the history fragment if another
        // fragment is in the content area. Only from home does it fall through to the default
        // behaviour.
        if (drawerLayout.isDrawerOpen(android.support.v4.view.GravityCompat.START)) {
            drawerLayout.closeDrawers();

        } else if (getSupportFragmentManager().findFragmentByTag("home") == null) {
            showHomeFragment();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        VersionUpdater versionUpdater = VersionUpdater.create(getApplicationContext());
        // Runs on every creation of the activity, including recreation.
        versionUpdater.checkForUpgrade();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        final ActionBar ab = getDelegate().getSupportActionBar();
        if (ab != null) {
            // The cast selects the CharSequence overload of setTitle, clearing the title text.
            ab.setTitle((CharSequence) null);
        }

        // Tapping the toolbar scrolls the history list to its first item, but only when the
        // history fragment fills the content area and its list exists.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Fragment notificationHistoryFragment = getSupportFragmentManager().findFragmentById(R.id.content);
                if (notificationHistoryFragment instanceof NotificationHistoryFragment) {
                    final NotificationHistoryFragment historyFragment = (NotificationHistoryFragment) notificationHistoryFragment;
                    // Back to the first item of the list
                    if (historyFragment.recyclerView != null) {
                        historyFragment.recyclerView.getLayoutManager().scrollToPosition(0);
                    }
                }
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Synced after attaching so the drawer indicator matches the drawer's current state.
        drawerToggle.syncState();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        // assistantsMenuItem is assigned only here and only when the indicator preference is set.
        // The assistants case in onNavigationItemSelected uses it only under that same preference.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_assist_service_indicator), false)) {
            assistantsMenuItem = navigationView.getMenu().findItem(R.id.assistants);
            assistantsMenuItem.setTitle(getString(R.string.drawer_menu_assist_service) + " \uD83D\uDD34"); // U+1F534 (large red circle)
        }

        statusText = (TextView) findViewById(R.id.status);

        batteryLevelLayout = findViewById(R.id.batteryLevelLayout);
        batteryLevelText = (TextView) findViewById(R.id.batteryLevel);
        batteryProgressBar = (ProgressBar) findViewById(R.id.batteryProgressBar);
        handsFreeToggle = (ToggleButton) findViewById(R.id.handsFreeButton);
        final boolean handsFreeChecked = isHandsFreeEnabled();
        // Set before the listener is attached, so restoring the saved state does not trigger the
        // listener's checks or writes.
        handsFreeToggle.setChecked(handsFreeChecked);
        handsFreeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final Context context = getApplicationContext();

                // Enabling fails if a wired headset is connected, or if Bluetooth reports any
                // connected device or headset. In that case setChecked(false) re-enters this
                // listener with false, which stops playback and stores false.
                if (isChecked) {
                    // Hands-free mode can't be enabled while a headset or Bluetooth device is connected
                    boolean failed = AudioDevices.isWiredHeadsetConnected(context);
                    if (!failed) {
                        final BluetoothController controller = BluetoothController.getInstance();
                        failed = !controller.getConnectedDevices().isEmpty() || controller.hasConnectedHeadset();
                    }

                    if (failed) {
                        showSnackbar(getString(R.string.notice_hands_free_failed), false, "setHandsFree");
                        buttonView.setChecked(false);
                        return;
                    }
                } else {
                    // Turning hands-free off also stops any notification playback in progress.
                    final Intent intent = NotificationPlaybackService.createStopIntent(context);
                    startService(intent);
                }

                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean(getString(R.string.pref_key_hands_free_mode), isChecked)
                        .apply();
                // Refreshed so the status switches between the hands-free text and the connection
                // state.
                refreshConnectionStatus();
            }
        });

        // Every showSnackbar and dismissSnackbar call dereferences this snackbar, so nothing may
        // call them before this line runs.
        snackbar = SnackbarUtil.makeSnackbar(this, (CoordinatorLayout) findViewById(R.id.main_coordinator_layout), "", false);

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, NotificationHistoryFragment.newInstance(), "home").commit();
        }

        final boolean isServiceRunning = NotificationListener.isServiceRunning(getApplicationContext());

        // Starts the notification listener service only if it is not already running.
        if (!isServiceRunning) {
            startService(NotificationListener.createIntent(getApplicationContext()));
        }

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.pref_key_disable_notification_playback), false)) {
            showSnackbar(getString(R.string.notice_playback_disabled), true, "disabledPlayback");
        }

        muteKey = getString(R.string.pref_key_mute);
        // Registered here and unregistered in onDestroy, so mute changes are tracked for the whole
        // life of the activity.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        muteToggle = (CompoundButton) menu.findItem(R.id.actionMute).getActionView().findViewById(R.id.muteButton);
        // Synced before the listener is attached, so this first setChecked causes no preference
        // write.
        updateMuteToggle();
        muteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(buttonView.getContext());
                final boolean isMuted = pref.getBoolean(getString(R.string.pref_key_mute), false);

                // The notice and the playback stop happen only on the transition from unmuted to
                // checked. The preference write below then triggers onSharedPreferenceChanged,
                // which calls updateMuteToggle to show or dismiss the notice again.
                if (!isMuted && isChecked) {
                    showSnackbar(getString(R.string.muted), true, "muted");

                    final Intent intent = NotificationPlaybackService.createStopIntent(buttonView.getContext());
                    startService(intent);
                } else if (!isChecked) {
                    dismissSnackbar("muted");
                }

                pref.edit()
                        .putBoolean(getString(R.string.pref_key_mute), isChecked)
                        .apply();
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * The event's limit value is used both as the text argument and as the progress bar position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteryLevelChanged(final Limit event) {
        batteryLevelLayout.setVisibility(View.VISIBLE);
        batteryLevelText.setText(getString(R.string.aplay_battery_level, event.limit));
        batteryProgressBar.setProgress(event.limit);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorOccurred(final BufferSize bufferSize) {
        // Only a size of 16 produces the text-to-speech error notice; every other size is ignored.
        switch (bufferSize.size) {
            case 16:
                showSnackbar(getString(R.string.notice_default_tts_error), true, "TTSError");
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // Only the home entry returns true; the entries that open other screens return false, so
        // the drawer does not mark them as selected.
        boolean handled = false;
        drawerLayout.closeDrawers();

        switch (menuItem.getItemId()) {
            case android.support.design.R.id.home:
                showHomeFragment();
                handled = true;
                break;

            case R.id.assistants:
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The red-circle indicator is cleared only once, on the first visit, and the plain
                // title is restored.
                if (sharedPreferences.getBoolean(getString(R.string.pref_key_assist_service_indicator), false)) {
                    sharedPreferences.edit()
                            .putBoolean(getString(R.string.pref_key_assist_service_indicator), false)
                            .apply();
                    assistantsMenuItem.setTitle(getString(R.string.drawer_menu_assist_service));
                }
                startActivity(AssistServiceSettingsActivity.createIntent(this));
                break;

            case R.id.appList:
                startActivity(AppListActivity.createIntent(this));
                break;

            case R.id.settings:
                startActivity(SettingsActivity.newIntent(this));
                break;

            case R.id.aboutApp:
                startActivity(AboutAppActivity.createIntent(this));
                break;

            default:
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // Pairs with the register in onResume; events posted while the activity is paused are not
        // delivered to it.
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // The views are resynced on every resume because events and preference changes may have
        // been missed while paused.
        refreshConnectionStatus();
        updateHandsFreeToggle();
        updateMuteToggle();

        // Starts GaiaService with its battery-level intent on every resume.
        startService(GaiaService.createBatteryLevelIntent(this));

        // The listing runs again on every resume. Each loaded app gets its own uninstall dialog
        // under the same "dialog" tag, added at once, unless dialogs of an earlier resume still
        // show or the state is already saved; then the next resume offers them.
        PackageLister packageLister = new PackageLister(this, new PackageLister.AppsCallback() {
            @Override
            public void onAppsLoaded(List<ApplicationInfo> packages) {
                if (getSupportFragmentManager().isStateSaved()
                        || getSupportFragmentManager().findFragmentByTag("dialog") != null) {
                    return;
                }
                for (ApplicationInfo applicationInfo : packages) {
                    UninstallDialog.newInstance(applicationInfo).showNow(getSupportFragmentManager(), "dialog");
                }
            }
        });
        // Starts loading; onAppsLoaded runs when the task finishes.
        packageLister.loadTask.execute();
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, java.lang.String key) {
        // Only mute changes are handled here; hands-free is resynced on resume and on connection
        // events instead.
        if (key.equals(muteKey)) {
            updateMuteToggle();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateConnectedDeviceName(final BluetoothConnectionEvent event) {
        // The hands-free toggle is resynced on every connection change. The status then shows the
        // event's device, or the disconnected state when none is connected.
        updateHandsFreeToggle();
        if (event.connected) {
            updateDeviceStatus(event.device);
        } else {
            updateDeviceStatus(null);
        }
    }
}
