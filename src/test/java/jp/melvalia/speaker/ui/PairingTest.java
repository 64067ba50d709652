/*
 * Drives the device pairing screen through Robolectric shadows. The pairing() helper opens it with
 * Bluetooth on and coarse location granted. Tests then feed it system broadcasts (device found,
 * pairing request, bond change, adapter off) and check the status text, the latest toast and the
 * next started activity. A completed bond plus a speaker connection ends on notification access
 * settings. A failed or unstartable bond, or the adapter turning off, returns to the setup start
 * screen. A denied permission leads to the second location introduction. Two more tests cover the
 * speaker-driven activation screen and the salted key store.
 */
package jp.melvalia.speaker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.secure.SaltedKeyStore;
import jp.melvalia.speaker.service.GaiaService;

/** Pairing, activation, the secure store. */
public class PairingTest extends AppTestCase {

    /**
     * Bluetooth and the permission are set before setup() runs the lifecycle, so the screen starts
     * discovery at once; the first test asserts that discovery is on.
     */
    private DevicePairingActivity pairing() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DevicePairingActivity activity = Robolectric.buildActivity(DevicePairingActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The previous state tells a finished bond from a broken one: BONDING then BONDED is success,
     * BONDING then NONE is failure.
     */
    private void bond(BluetoothDevice device, int state, int previous) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
        idle();
    }

    /**
     * Default case: createBond succeeds and the clock moves 7100 ms, past the wait noted below, so
     * pairing has begun when this returns.
     */
    private BluetoothDevice found(String name) {
        return found(name, true, 7100); // pairing starts after a short wait
    }

    /**
     * wait is how far the clock moves after the found broadcast; a short value such as 100 lets a
     * test leave the screen before pairing starts.
     */
    private BluetoothDevice found(String name, boolean bondStarts, long wait) {
        // The address is fixed and matches the one later passed to connectSpeaker, so the bonded
        // device and the connected speaker are the same device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("F4:0E:11:00:00:01");
        shadowOf(device).setName(name);
        // bondStarts becomes the shadow's createBond result; false makes the bond fail to start.
        shadowOf(device).setCreatedBond(bondStarts);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idleFor(wait);
        return device;
    }

    @Test
    public void foundSpeakerIsBondedConfirmedAndConnectedThenSetupGoesOn() {
        DevicePairingActivity activity = pairing();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        TextView status = activity.findViewById(R.id.connectionStatus);
        BluetoothDevice speaker = found("SE-MS7BT");
        // After the wait the screen has found the speaker by name and begun bonding, so the status
        // shows now_pairing.
        assertEquals(str(R.string.now_pairing), status.getText().toString());

        // The screen answers the request by setting the key's decimal digits as the PIN (1234
        // becomes "1234") and confirming the pairing, as the next two assertions check.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker).putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 1234));
        idle();
        assertArrayEquals("1234".getBytes(), shadowOf(speaker).getPin());
        assertTrue(shadowOf(speaker).getPairingConfirmation());

        // BONDING to BONDED moves the status on to connecting.
        bond(speaker, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        assertEquals(str(R.string.connecting), status.getText().toString());

        connectSpeaker("SE-MS7BT", "F4:0E:11:00:00:01");
        // Unsupported notification-access state yields integration level 1, and setup continues on
        // the notification access screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("jp.melvalia.speaker.aplay.action.NA_STATE_UNSUPPORTED"));
        idle();
        assertEquals(1, AplayDeviceHelper.getIntegrationLevel());
        assertEquals(NotificationAccessSettingActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void failuresGoBackToSetup() {
        pairing();
        BluetoothDevice speaker = found("SE-MS7BT");
        // A bond that falls back from BONDING to NONE shows failed_to_connect and returns to the
        // setup start.
        bond(speaker, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        assertEquals(str(R.string.failed_to_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(BeginInitialSetupActivity.class.getName(), nextActivity().getComponent().getClassName());

        pairing();
        // The adapter turning off during pairing takes the same route back, with its own toast.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(str(R.string.bluetooth_turning_off), ShadowToast.getTextOfLatestToast());
        assertEquals(BeginInitialSetupActivity.class.getName(), nextActivity().getComponent().getClassName());

        DevicePairingActivity denied = pairing();
        // Denying the location request (code 1000) sends the user to the second location
        // introduction instead of pairing.
        denied.onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(secondLocationAccessIntroductionActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aBondThatCannotStartGoesBackAndALeftScreenPairsNothing() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<DevicePairingActivity> refused = Robolectric.buildActivity(DevicePairingActivity.class).setup();
        // With createBond returning false, the failure path runs without any bond broadcast.
        found("SE-MS7BT", false, 7100);
        assertEquals(str(R.string.failed_to_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(BeginInitialSetupActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The refused screen is torn down so only the next screen sees the later broadcasts.
        refused.pause().stop().destroy();

        ActivityController<DevicePairingActivity> left = Robolectric.buildActivity(DevicePairingActivity.class).setup();
        BluetoothDevice speaker = found("SE-MS7BT", true, 100);
        // Destroyed after 100 ms, before pairing would begin; moving the clock 7100 ms and then
        // breaking the bond must start no activity.
        left.pause().stop().destroy();                      // left before the pairing starts
        idleFor(7100);
        bond(speaker, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        assertNull(nextActivity());
    }

    @Test
    public void developModeCanSkipAndAnUnauthorisedLinkStillShowsTheScreen() {
        // Develop mode shows the skip button; skipping saves a device and goes straight to
        // notification access.
        pref(R.string.pref_key_develop, true);
        DevicePairingActivity activity = pairing();
        View skip = activity.findViewById(R.id.skipButton);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertTrue(AplayDeviceHelper.hasSavedDevice());
        assertEquals(NotificationAccessSettingActivity.class.getName(), nextActivity().getComponent().getClassName());

        AplayDeviceHelper.clearSavedDevice();
        // One start of GaiaService leaves it marked unsupported; the pairing screen must still
        // open and stay up.
        Robolectric.buildService(GaiaService.class).create().get().onStartCommand(GaiaService.newIntent(app), 0, 1);
        assertTrue(GaiaService.isUnsupported());
        activity = pairing();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.connectionStatus));
    }

    @Test
    public void speakersEscapeButtonActivatesIt() throws Exception {
        // AsyncTasks run on the calling thread, so their work is done by the time the assertions
        // run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        connectSpeaker("APlay", "F4:0E:11:00:00:02");
        connectSpeaker("SE-MS7BT", "11:22:33:44:55:66");
        jp.melvalia.speaker.service.SpeakerTest.link(this, app);
        APlayActivationActivity activity = Robolectric.buildActivity(APlayActivationActivity.class).setup().get();
        // The speaker's escape command completes activation: the voice_text marker file stays, a
        // completion toast shows and the screen finishes into notification access.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_ESCAPE"));
        idle();
        assertTrue("the activation marker is kept",
                new SaltedKeyStore().getFile(app, "voice_text").exists());
        assertEquals(str(R.string.connection_check_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(NotificationAccessSettingActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saltedStoreKeepsAValueUnderAStableName() throws Exception {
        SaltedKeyStore store = new SaltedKeyStore();
        // save reports success, and the file name depends only on the key: a fresh store gives the
        // same file for "token" and a different one for "other".
        assertTrue(store.save(app, "token", "s3cret"));
        java.io.File file = store.getFile(app, "token");
        assertEquals(file, new SaltedKeyStore().getFile(app, "token"));
        assertNotEquals(file, store.getFile(app, "other"));
        // A fresh store decrypts the file back to the value, while the raw file bytes never
        // contain it in plain text.
        assertEquals("s3cret", new SaltedKeyStore().keyStore.decryptFile("token", file));
        assertFalse(new String(java.nio.file.Files.readAllBytes(file.toPath())).contains("s3cret"));
    }
}
