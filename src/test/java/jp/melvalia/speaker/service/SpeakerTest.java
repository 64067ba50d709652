/*
 * Drives GaiaService under Robolectric and checks what it produces. link() starts the service
 * against a fake connected speaker and returns it. speaker() posts a message through link.i as if
 * the speaker had sent it. Each test then checks the results: local broadcasts (captured by
 * listen()), global broadcasts (read back by broadcasts()), Limit events on EventBus, and the
 * command strings recorded in link.sent. Tests that call link() must call connectSpeaker first,
 * because without a paired speaker the start returns START_NOT_STICKY and the service reports
 * itself unsupported.
 */
package jp.melvalia.speaker.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.b.a.a.a.b_2;
import com.b.a.a.a.c_2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.event.Limit;

/** Speaker link, battery level, speaker buttons, connection broadcasts. */
public class SpeakerTest extends AppTestCase {
    /**
     * Address of the fake speaker that the tests hand to connectSpeaker.
     */
    static final String APLAY = "F4:0E:11:00:00:02";
    /**
     * Battery levels taken from Limit events, in arrival order.
     */
    private final List<Integer> levels = new ArrayList<>();
    /**
     * Local broadcast actions in the order received, with the shared action prefix removed.
     */
    private final List<String> local = new ArrayList<>();

    /**
     * Receives Limit events only after a test registers this instance on EventBus, which only the
     * battery test does.
     */
    @Subscribe
    public void on(Limit limit) {
        levels.add(limit.limit);
    }

    /** The speaker connected and its link opened, as the device and its link library report it. */
    public static GaiaService link(AppTestCase test, Context app) throws Exception {
        GaiaService service = Robolectric.buildService(GaiaService.class).create().get();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, GaiaService.class);
        // Lists GaiaService among the running services that the shadow ActivityManager reports,
        // before the start command is sent.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // START_STICKY is returned only when a speaker is present; the test without one expects
        // START_NOT_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(GaiaService.newIntent(app), 0, 1));
        // Joins link.h, then drains the main looper, so work queued by both has run before the
        // caller asserts.
        service.link.h.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return service;
    }

    /** A message from the speaker. */
    private static void speaker(GaiaService service, int command, int... payload) {
        // Each int is narrowed to a byte that keeps its low 8 bits, so callers split 16-bit values
        // high byte first. For example, 3650 is sent as 3650>>8 = 14 and 3650&0xff = 66.
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        // The message's what is the UNHANDLED ordinal and its obj carries the command and payload;
        // idle() then runs it so its effects are visible at once.
        service.link.i.obtainMessage(c_2.b_2.UNHANDLED.ordinal(), new b_2(command, bytes)).sendToTarget();
        idle();
    }

    /**
     * Each call registers a new receiver; every action gets the app's action namespace, which the
     * receiver strips again when it records into local.
     */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("jp.melvalia.speaker.aplay.action." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction().replace("jp.melvalia.speaker.aplay.action.", ""));
            }
        }, filter);
    }

    /**
     * Every global broadcast sent so far in the test, as full action strings.
     */
    private List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            out.add(i.getAction());
        }
        return out;
    }

    @Test
    public void linkConnectsRegistersAndDisconnects() throws Exception {
        listen("NA_STATE_CONNECTED", "NA_STATE_DISCONNECTED", "NA_STATE_UNSUPPORTED");
        BluetoothDevice speaker = connectSpeaker("APlay", APLAY);
        GaiaService service = link(this, app);
        assertTrue(GaiaService.isConnected());
        assertEquals(Arrays.asList("NA_STATE_CONNECTED"), local);
        assertTrue(broadcasts().contains("jp.melvalia.aplay.ACTION_CONNECTED_EVENT"));
        assertEquals(speaker, service.link.f);
        // Right after linking, exactly two event registrations and command 770 have been recorded,
        // in that order.
        assertEquals(Arrays.asList("register USER_ACTION", "register BATTERY_CHARGED", "command 770"), service.link.sent);

        // With no reply for 500 ms the recorded list has grown from three to six entries.
        idleFor(500);
        assertEquals("retried until acknowledged", 6, service.link.sent.size());
        // A 0x4001 reply with payload 0,1 acknowledges; after it, 2000 ms pass with nothing more
        // recorded.
        speaker(service, 0x4001, 0, 1);
        idleFor(2000);
        assertEquals(6, service.link.sent.size());

        // DISCONNECTED clears isConnected and appends NA_STATE_DISCONNECTED to the local
        // broadcasts.
        service.link.i.obtainMessage(c_2.b_2.DISCONNECTED.ordinal()).sendToTarget();
        idle();
        assertFalse(GaiaService.isConnected());
        assertEquals(Arrays.asList("NA_STATE_CONNECTED", "NA_STATE_DISCONNECTED"), local);
        assertTrue(broadcasts().contains("jp.melvalia.aplay.ACTION_DISCONNECTED_EVENT"));

        // UNSUPPORTED sets isUnsupported and ERROR clears it; the final check only requires that
        // the last recorded local action is still NA_STATE_DISCONNECTED.
        service.link.i.obtainMessage(c_2.b_2.UNSUPPORTED.ordinal()).sendToTarget();
        idle();
        assertTrue(GaiaService.isUnsupported());
        service.link.i.obtainMessage(c_2.b_2.ERROR.ordinal()).sendToTarget();
        idle();
        assertFalse(GaiaService.isUnsupported());
        assertEquals("NA_STATE_DISCONNECTED", local.get(local.size() - 1));
    }

    @Test
    public void withoutASpeakerTheLinkIsUnsupported() {
        listen("NA_STATE_UNSUPPORTED");
        GaiaService service = Robolectric.buildService(GaiaService.class).create().get();
        // No connectSpeaker call here, so no speaker exists; the start returns START_NOT_STICKY
        // and one NA_STATE_UNSUPPORTED broadcast follows.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(GaiaService.newIntent(app), 0, 1));
        idle();
        assertTrue(GaiaService.isUnsupported());
        assertEquals(Arrays.asList("NA_STATE_UNSUPPORTED"), local);
    }

    @Test
    public void aLinkThatFailsToOpenIsTriedAgainOnTheNextStart() throws Exception {
        connectSpeaker("APlay", APLAY);
        GaiaService service = Robolectric.buildService(GaiaService.class).create().get();
        service.link.e = null;                                   // Bluetooth not available
        service.onStartCommand(GaiaService.newIntent(app), 0, 1);
        // With link.e null the start leaves link.h unset; restoring the default adapter lets a
        // second start set it.
        assertNull(service.link.h);
        service.link.e = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        service.onStartCommand(GaiaService.newIntent(app), 0, 2);
        assertNotNull(service.link.h);
    }

    @Test
    public void batteryLevelFollowsMillivoltsAndTheFullCharge() throws Exception {
        EventBus.getDefault().register(this);
        connectSpeaker("APlay", APLAY);
        GaiaService service = link(this, app);
        // Cleared so that only what the battery-level intent sends is checked: a single command
        // 770.
        service.link.sent.clear();
        service.onStartCommand(GaiaService.createBatteryLevelIntent(app), 0, 2);
        assertEquals(Arrays.asList("command 770"), service.link.sent);

        speaker(service, 0x0302, 0, 3650 >> 8, 3650 & 0xff);   // against the 4000 mV default
        speaker(service, 0x4003, 2, 3299 >> 8, 3299 & 0xff);   // low threshold event
        speaker(service, 0x0302, 0, 4100 >> 8, 4100 & 0xff);   // above full: the new full
        // The three readings give 50, 1 and 100. 3643 and 3657 lie 7 mV either side of the 3650
        // reading, and the low-threshold registration is cancelled later in the sequence.
        assertEquals(Arrays.asList(50, 1, 100), levels);
        assertTrue(service.link.sent.containsAll(Arrays.asList("register BATTERY_LOW_THRESHOLD 3643",
                "register BATTERY_HIGH_THRESHOLD 3657", "cancel BATTERY_LOW_THRESHOLD")));

        // With full now at 4100, 3700 maps to 50 again; the charged event makes 3700 the full
        // level, so the same reading then maps to 100.
        speaker(service, 0x0302, 0, 3700 >> 8, 3700 & 0xff);
        speaker(service, 0x4003, 4, 0, 0);                      // charged: 3700 is full now
        speaker(service, 0x0302, 0, 3700 >> 8, 3700 & 0xff);
        assertEquals(Arrays.asList(50, 1, 100, 50, 100), levels);
    }

    @Test
    public void speakerButtonsBecomeLocalBroadcasts() throws Exception {
        listen("NA_COMMAND_PLAY_PAUSE", "NA_COMMAND_NEXT", "NA_COMMAND_PREV", "NA_COMMAND_ESCAPE",
                "NA_COMMAND_LAUNCH_APPS", "NA_COMMAND_RESERVED", "NA_COMMAND_RECENT_MESSAGES");
        connectSpeaker("APlay", APLAY);
        GaiaService service = link(this, app);
        // Each code goes out as a 0x4003 event whose first payload byte is 1. The first seven
        // codes map in order to the seven listened actions, and 12345 adds none of them, so local
        // ends with exactly seven entries.
        for (int code : new int[]{24723, 24725, 24726, 24768, 24769, 24770, 24771, 12345}) {
            speaker(service, 0x4003, 1, code >> 8, code & 0xff);
        }
        assertEquals(Arrays.asList("NA_COMMAND_PLAY_PAUSE", "NA_COMMAND_NEXT", "NA_COMMAND_PREV",
                "NA_COMMAND_ESCAPE", "NA_COMMAND_LAUNCH_APPS", "NA_COMMAND_RESERVED",
                "NA_COMMAND_RECENT_MESSAGES"), local);
    }
}
