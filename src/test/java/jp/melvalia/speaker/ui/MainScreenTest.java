/*
 * Drives MainActivity: the status line and battery display for a connected speaker, notices shown
 * as snackbars, the hands-free and mute toggles, the navigation drawer, scrolling the history to
 * the top, and the offer to uninstall a conflicting app. Tests act through views or post events on
 * EventBus. They then read stored preferences, the snackbar text and the started service intents.
 * stopSent scans those intents for a STOP sent to NotificationPlaybackService, which both toggles
 * are expected to send to end playback.
 */
package jp.melvalia.speaker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.util.Collections;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.event.BufferSize;
import jp.melvalia.speaker.service.NotificationPlaybackService;
import jp.melvalia.speaker.ui.dialog.UninstallDialog;

/** Main screen status, hands-free, mute, drawer, conflicting apps. */
public class MainScreenTest extends AppTestCase {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Returns null when no snackbar is showing, so a missing notice can be told apart from its
     * text.
     */
    private static String snackbar(MainActivity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Consumes service intents up to the first STOP for NotificationPlaybackService; intents after
     * that one stay queued.
     */
    private boolean stopSent() {
        for (Intent i; (i = nextService()) != null; ) {
            if (i.getComponent().getClassName().equals(NotificationPlaybackService.class.getName())
                    && i.getAction().endsWith("STOP")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void statusShowsTheConnectedSpeakerAndAsksItsBattery() {
        // With a connected speaker the status shows its name, and a battery level request goes out
        // to a service.
        connectSpeaker("SE-MS7BT", "F4:0E:11:00:00:01");
        MainActivity activity = start();
        assertEquals("SE-MS7BT", status(activity));
        boolean batteryAsked = false;
        for (Intent i; (i = nextService()) != null; ) {
            batteryAsked |= "jp.melvalia.speaker.ACTION_GET_BATTERY_LEVEL".equals(i.getAction());
        }
        assertTrue(batteryAsked);
        EventBus.getDefault().post(new jp.melvalia.speaker.event.Limit(75)); // the speaker's reply
        // A Limit of 75 shows the battery layout, with 75 in both the formatted label and the
        // progress bar.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.batteryLevelLayout).getVisibility());
        assertEquals(str(R.string.aplay_battery_level, 75), ((TextView) activity.findViewById(R.id.batteryLevel)).getText().toString());
        assertEquals(75, ((android.widget.ProgressBar) activity.findViewById(R.id.batteryProgressBar)).getProgress());
    }

    @Test
    public void bluetoothOffShowsNoticeWhoseActionTurnsItOn() {
        // Bluetooth starts off here, so the notice appears, and its action turns the adapter on.
        MainActivity activity = start();
        idle();
        assertEquals(str(R.string.status_no_connection), status(activity));
        assertEquals(str(R.string.notice_bluetooth_off), snackbar(activity));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void noticesForIncompatibleDevicePlaybackOffAndTtsError() {
        // Playback disabled in preferences gives its notice even with Bluetooth on.
        pref(R.string.pref_key_disable_notification_playback, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = start();
        idle();
        assertEquals(str(R.string.notice_playback_disabled), snackbar(activity));

        android.bluetooth.BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(other).setName("Other speaker");
        // A connection event for a differently named device makes the status show that name and
        // warns that it is incompatible.
        EventBus.getDefault().post(new jp.melvalia.speaker.event.BluetoothConnectionEvent(true, other));
        idle();
        assertEquals("Other speaker", status(activity));
        assertEquals(str(R.string.notice_incompatible_device), snackbar(activity));

        // A BufferSize event then brings up the TTS error notice.
        EventBus.getDefault().post(new BufferSize());
        idle();
        assertEquals(str(R.string.notice_default_tts_error), snackbar(activity));
    }

    @Test
    public void handsFreeTurnsOnAndOffStopsPlayback() {
        MainActivity activity = start();
        ToggleButton handsFree = activity.findViewById(R.id.handsFreeButton);
        handsFree.performClick();
        // Hands-free on is stored and shown in the status line.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(str(R.string.pref_key_hands_free_mode), false));
        assertEquals(str(R.string.status_hands_free_mode), status(activity));
        nextService();
        // Turning hands-free off stores false and sends a STOP to playback.
        handsFree.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(str(R.string.pref_key_hands_free_mode), true));
        assertTrue(stopSent());
    }

    @Test
    public void handsFreeIsRefusedWithAWiredHeadset() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A wired headset as the output device is the case in which hands-free is refused.
        shadowOf(am).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        MainActivity activity = start();
        ToggleButton handsFree = activity.findViewById(R.id.handsFreeButton);
        handsFree.performClick();
        idle();
        // The toggle springs back unchecked, nothing is stored and the failure notice is shown.
        assertFalse(handsFree.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(str(R.string.pref_key_hands_free_mode), false));
        assertEquals(str(R.string.notice_hands_free_failed), snackbar(activity));
    }

    @Test
    public void muteOnStopsPlaybackAndIsStored() {
        MainActivity activity = start();
        CompoundButton mute = activity.findViewById(R.id.muteButton);
        // Drains earlier service intents so stopSent judges only what mute sends.
        while (nextService() != null) { }
        mute.performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(str(R.string.pref_key_mute), false));
        assertTrue(stopSent());
        assertEquals(str(R.string.muted), snackbar(activity));
        // Unmuting stores false and sends no STOP.
        mute.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(str(R.string.pref_key_mute), true));
        assertFalse(stopSent());
        idleFor(1000); // the notice is gone
        new ControlNotification.MuteButtonReceiver().onReceive(app, null); // the notification's Mute
        idleFor(1000);
        // The receiver's mute reaches the open screen: the button becomes checked and the muted
        // notice shows again.
        assertTrue(mute.isChecked());
        assertEquals(str(R.string.muted), snackbar(activity));
    }

    @Test
    public void drawerOpensEachScreenAndBackClosesIt() {
        MainActivity activity = start();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // Drawer items and the screens they open are paired by index.
        int[] items = {R.id.assistants, R.id.appList, R.id.settings, R.id.aboutApp};
        Class<?>[] screens = {AssistServiceSettingsActivity.class, AppListActivity.class,
                SettingsActivity.class, AboutAppActivity.class};
        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), nextActivity().getComponent().getClassName());
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the open state is immediate.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back closes the open drawer instead of finishing the activity.
        activity.onBackPressed();
        idleFor(1000);
        drawer.computeScroll(); // the frame that ends the closing slide
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void historyIsHomeAndToolbarTapScrollsItToTop() {
        MainActivity activity = start();
        idle();
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(home instanceof NotificationHistoryFragment);
        RecyclerView list = ((NotificationHistoryFragment) home).recyclerView;
        idleFor(3000);
        // Once the delayed cards have arrived, scrolling to the last item and tapping the toolbar
        // brings the first visible position back to 0.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        activity.findViewById(R.id.toolbar).performClick();
        idle();
        assertEquals(0, ((android.support.v7.widget.LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void conflictingOlderAppIsOfferedForUninstallOnlyWhenListed() {
        // Installs a package named after this app's own namespace and an unrelated one; only the
        // former is expected to be offered for removal.
        for (String name : new String[]{"jp.melvalia.speaker", "com.example.other"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.name = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // AsyncTasks run inline, so the package check completes at each idle.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume();
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        idle();                                   // the listing ends after the state is saved
        // Resuming, pausing and resuming again after the late result must not add a second dialog.
        controller.restart().resume().pause().resume();
        idle();
        controller.recreate();                    // the dialog is restored by the system
        idle();
        MainActivity activity = controller.get();
        // After recreation exactly one UninstallDialog is attached, under the tag dialog.
        UninstallDialog dialog = (UninstallDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UninstallDialog).count());
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent delete = nextActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:jp.melvalia.speaker", delete.getDataString());
    }
}
