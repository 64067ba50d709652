/*
 * Exercises Bluetooth tracking: profile and adapter broadcasts are sent to the app and the main
 * looper is idled so its receivers run. Results are read from BluetoothController, from the
 * service starts the app queued, and from the bus events this test records. The subscribers append
 * to one list in the order the bus delivers, so a test can compare the whole sequence at once. A
 * test must register with the bus before the connection it wants to observe. The last test covers
 * AplayDeviceHelper's name checks and its saved-device storage, including an entry saved by
 * address only.
 */
package jp.melvalia.speaker.feature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.event.BluetoothConnectionEvent;
import jp.melvalia.speaker.event.Flag;
import jp.melvalia.speaker.event.HeadsetConnectFailedEvent;
import jp.melvalia.speaker.event.HeadsetDisconnectedEvent;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.feature.bluetooth2.BluetoothController;
import jp.melvalia.speaker.service.GaiaService;
import jp.melvalia.speaker.service.GreetingService;

/** Bluetooth tracking and the device helper. */
public class BluetoothTest extends AppTestCase {
    /**
     * Filled by the subscribers below in delivery order; JUnit builds a new instance for each
     * test, so it always starts empty.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Each subscriber records one short label, so the expected list in the first test reads as the
     * sequence of posted events.
     */
    @Subscribe
    public void on(BluetoothConnectionEvent e) {
        events.add("connection " + e.connected);
    }

    @Subscribe
    public void on(Flag e) {
        events.add("sco " + e.enabled);
    }

    @Subscribe
    public void on(HeadsetConnectFailedEvent e) {
        events.add("headset failed");
    }

    @Subscribe
    public void on(HeadsetDisconnectedEvent e) {
        events.add("headset disconnected");
    }

    /**
     * Sends a profile state broadcast carrying the device and the new and previous state, then
     * idles the main looper so the app's receiver has handled it before the caller asserts.
     */
    private void profile(String action, BluetoothDevice device, int state, int previous) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra("android.bluetooth.profile.extra.STATE", state)
                .putExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", previous));
        idle();
    }

    /**
     * Drains every service start queued so far and strips the package prefix, so one call both
     * reads and empties the queue. Calling it and ignoring the result is how a test skips earlier
     * starts.
     */
    private List<String> services() {
        List<String> out = new ArrayList<>();
        for (Intent i; (i = nextService()) != null; ) {
            out.add(i.getComponent().getClassName().replace("jp.melvalia.speaker", ""));
        }
        return out;
    }

    @Test
    public void a2dpAndHeadsetConnectionsAreTracked() {
        EventBus.getDefault().register(this);
        pref(R.string.pref_key_hands_free_mode, true);
        BluetoothDevice speaker = connectSpeaker("APlay", "F4:0E:11:00:00:02");
        BluetoothController controller = BluetoothController.getInstance();
        assertEquals(Arrays.asList(speaker), controller.getConnectedDevices());
        // A default of true makes this check fail when the key is missing, so it proves that
        // connecting wrote false.
        assertFalse("hands-free ends", android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(str(R.string.pref_key_hands_free_mode), true));
        assertTrue(services().contains(".service.GaiaService"));

        String headset = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";
        // Headset connect, audio on, audio off, then a drop from the connected state; the expected
        // list shows these post sco true, sco false and headset disconnected.
        profile(headset, speaker, 2, 1);
        assertTrue(controller.hasConnectedHeadset());
        profile("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED", speaker, 12, 11);
        profile("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED", speaker, 10, 12);
        profile(headset, speaker, 0, 2);
        // A second drop, this time from previous state 1 rather than 2, is the one that posts
        // headset failed, followed again by headset disconnected.
        profile(headset, speaker, 0, 1);
        assertFalse(controller.hasConnectedHeadset());

        profile("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED", speaker, 0, 2);
        assertTrue(controller.getConnectedDevices().isEmpty());
        // Dropping the A2DP link empties the controller, records a last-connected time and posts
        // connection false, which closes the expected list.
        assertTrue(AplayDeviceHelper.getLastConnectedTime() > 0);
        assertEquals(Arrays.asList("connection true", "sco true", "sco false", "headset disconnected",
                "headset failed", "headset disconnected", "connection false"), events);
    }

    @Test
    public void supportedSpeakerConnectingSchedulesTheGreeting() {
        new jp.melvalia.speaker.data.db.dao.NotificationHistoryDao().insert(new jp.melvalia.speaker.data.db.helper.NotificationInfo());
        connectSpeaker("SE-MS7BT", "F4:0E:11:00:00:01");
        // Drops the starts made while connecting, so the starts read after the 200 ms idle are
        // only the delayed ones: the sound effect first, then the greeting.
        services();
        idleFor(200);
        assertEquals(Arrays.asList(".service.SoundEffectService", ".service.GreetingService"), services());
    }

    @Test
    public void bluetoothTurningOffReleasesTheProfiles() {
        EventBus.getDefault().register(this);
        connectSpeaker("SE-MS7BT", "F4:0E:11:00:00:01");
        // The adapter state broadcast alone, with no per-profile disconnect, empties the
        // controller and posts a final disconnection.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, 13));
        idle();
        assertTrue(BluetoothController.getInstance().getConnectedDevices().isEmpty());
        assertEquals("connection false", events.get(events.size() - 1));
    }

    @Test
    public void supportedAndAplayDevicesAndTheSavedLevel() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice model = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(model).setName("SE-MS7BT");
        BluetoothDevice aplay = adapter.getRemoteDevice("F4:0E:11:00:00:02");
        shadowOf(aplay).setName("APlay");
        BluetoothDevice other = adapter.getRemoteDevice("F4:0E:11:00:00:03");
        // Same name as the supported model but in lower case, on an address next to the APlay one;
        // neither makes it supported.
        shadowOf(other).setName("se-ms7bt");
        assertTrue(AplayDeviceHelper.isSupportedDevice(model));
        assertFalse(AplayDeviceHelper.isSupportedDevice(other));
        assertTrue(AplayDeviceHelper.isAplayDevice(aplay));
        assertFalse(AplayDeviceHelper.isAplayDevice(model));

        // Nothing is saved before a speaker connects, so authorization fails; connecting the model
        // then saves it at level 1.
        assertFalse(AplayDeviceHelper.authorizeDevice());
        connectSpeaker("SE-MS7BT", "11:22:33:44:55:66");
        assertTrue(AplayDeviceHelper.authorizeDevice());
        assertEquals(1, AplayDeviceHelper.getIntegrationLevel());
        assertEquals("11:22:33:44:55:66", AplayDeviceHelper.loadSavedDevice().address);

        // a device saved by an older version, by address only, counts as level 3
        app.getSharedPreferences(app.getPackageName() + ".APlay", Context.MODE_PRIVATE).edit()
                .putString("DeviceAddress", "F4:0E:11:00:00:02").commit();
        // The address-only entry wins over the device saved just before, since both the level and
        // the loaded address follow it.
        assertEquals(3, AplayDeviceHelper.getIntegrationLevel());
        assertEquals("F4:0E:11:00:00:02", AplayDeviceHelper.loadSavedDevice().address);
        // Clearing removes both kinds of entry, because hasSavedDevice is false afterward.
        AplayDeviceHelper.clearSavedDevice();
        assertFalse(AplayDeviceHelper.hasSavedDevice());
    }
}
