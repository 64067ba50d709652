/*
 * Runs a started service that opens a link to a device found by AplayDeviceHelper and keeps its
 * connection state in a static field that the static query methods also read. Start intents either
 * request a connection, which is tried only from the inactive state, or ask for a battery level,
 * which is sent only while connected. Link messages reach EventHandler, which moves the state on
 * connect, disconnect, error or unsupported, sends matching local broadcasts, and on connect
 * starts up to five attempts to register for button and battery-charged notifications. Each
 * battery reading is turned into a percentage against a per-device stored full-charge value and
 * posted as a Limit event, and new low and high thresholds around the reading are registered each
 * time.
 */
package jp.melvalia.speaker.service;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.a.a.a.k;
import com.b.a.a.a.a_2;
import com.b.a.a.a.b_2;
import com.b.a.a.a.c_2;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.melvalia.speaker.event.Limit;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.feature.bluetooth.ConnectionEvents;
import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.DevelopUtil;

public class GaiaService extends Service {

    static final String TAG = AppLog.getTag(GaiaService.class);
    // 1: inactive, 2: opening, 3: connected, 4: unsupported
    private static int state = 1;

    /**
     * A new link is made in each onCreate; its f field holds the remote device chosen at connect
     * time, and that device's address keys the battery preferences.
     */
    c_2 link;
    /**
     * Created in onCreate, so it runs on the main thread; it carries only the delayed
     * registerNotification retries, so clearing it ends that chain.
     */
    Handler handler;
    /**
     * Last reading from the device, -1 until the first battery packet; a BATTERY_CHARGED event
     * stores it as the full-charge value.
     */
    private int batteryLevel = -1;

    public GaiaService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();

        // Initialize
        state = 1;
        // state is static and outlives any instance, so it is reset together with the new link.
        // The handler holds this service only through a weak reference, so pending link messages
        // do not keep a destroyed service alive.
        link = new c_2();
        link.i = new EventHandler(this);

        // suppress log output
        link.c = false;
        link.d_3 = false;
    }

    @Override
    public void onDestroy() {
        try {
            // Any state other than inactive closes the link. The state is then forced back to
            // inactive, because the static field would otherwise carry over into the next
            // instance.
            if (state != 1) {
                link.a();
            }
        } catch (IOException e) {
            AppLog.logThrowable(TAG, e, "GaiaLink disconnect error");
        }
        state = 1;
        super.onDestroy();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, GaiaService.class);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Work is skipped only for a null intent, as on a sticky restart, once the device has been
        // marked unsupported; that case returns START_NOT_STICKY so the system stops restarting
        // the service. A non-null intent is always handled.
        if (intent != null || state != 4) {
            // receive battery level requests
            if (intent != null && "jp.melvalia.speaker.ACTION_GET_BATTERY_LEVEL".equals(intent.getAction())) {
                // Battery requests are ignored unless connected; the answer arrives later as a
                // 0x0302 packet handled in handleGaiaMessage.
                if (state == 3) {
                    requestBatteryLevel();
                }
            } else {
                // receive connection requests
                if (state == 1) {
                    // A connection is attempted only from the inactive state, so repeated starts
                    // while opening or connected do nothing. A connected device is preferred over a
                    // paired one.
                    BluetoothDevice device = AplayDeviceHelper.findConnectedAplayDevice();
                    if (device == null) {
                        device = AplayDeviceHelper.findPairedAplayDevice();
                    }
                    if (device != null) {
                        try {
                            // Set before opening so another start request during the attempt does
                            // nothing; connected is reached only when EventHandler receives
                            // CONNECTED.
                            state = 2;
                            // open the GAIA link to the device
                            String address = device.getAddress();
                            // Opening is refused while either of the link's k or l flags is set;
                            // the IOException lands in the catch below and returns the state to
                            // inactive.
                            if (link.k || link.l) {
                                throw new IOException("Incorrect state");
                            }
                            switch (link.j) {
                                case BT_SPP:
                                case BT_GAIA: {
                                    // BluetoothAdapter.checkBluetoothAddress accepts only
                                    // upper-case hex digits, so the address is upper-cased before
                                    // both the check and the device lookup.
                                    String upperAddress = address.toUpperCase();
                                    if (link.e == null) {
                                        throw new IOException("Bluetooth is not available");
                                    }
                                    if (!BluetoothAdapter.checkBluetoothAddress(upperAddress)) {
                                        throw new IOException("Illegal Bluetooth address");
                                    }
                                    if (link.c) {
                                        Log.i("GaiaLink", "connect BT " + address);
                                    }
                                    // saveBatteryThresholdFull and getBatteryThresholdFull later
                                    // read the address from the device stored here.
                                    link.f = link.e.getRemoteDevice(upperAddress);
                                    switch (link.j) {
                                        case BT_SPP:
                                            link.g = link.a(c_2.a);
                                            break;
                                        case BT_GAIA:
                                            link.g = link.a(c_2.b);
                                            break;
                                        default:
                                            throw new IOException("Unsupported Transport " + link.j.toString());
                                    }
                                    // h is created and started only after f and g have been set
                                    // for this connection.
                                    link.h = link.new a_2((byte) 0);
                                    link.h.start();
                                    break;
                                }
                                case INET_UDP:
                                    // For INET_UDP the address string goes straight to link.a
                                    // without the Bluetooth checks.
                                    link.a(address);
                                    break;
                                default:
                                    break;
                            }
                        } catch (IOException e) {
                            AppLog.logThrowable(TAG, e, "GaiaLink connect error");
                            // Back to inactive, so the next start tries to connect again.
                            state = 1;
                        }
                    } else {
                        // no target device
                        state = 4;
                        // The state stays unsupported, so later null-intent restarts stop at the
                        // first check, and the not-sticky result lets the service end.
                        Intent sendIntent = new Intent("jp.melvalia.speaker.aplay.action.NA_STATE_UNSUPPORTED");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
                        return START_NOT_STICKY;
                    }
                }
            }
            // Every request handled in this branch keeps the service sticky, so the system
            // restarts it if it is killed.
            return START_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This also repairs the static state: if the system no longer lists the service as running, a
     * stale value left in the field is reset to inactive before the test.
     */
    public static boolean isConnected() {
        if (!isServiceRunning(AppContext.getApplicationContext())) {
            state = 1;
        }
        return state == 3;
    }

    public static boolean isUnsupported() {
        return state == 4;
    }

    /**
     * Running services are matched by class name; the list is requested with Integer.MAX_VALUE
     * entries so none are cut off.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GaiaService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static Intent createBatteryLevelIntent(Context context) {
        Intent intent = new Intent(context, GaiaService.class);
        // onStartCommand checks for this action to send the request to requestBatteryLevel instead
        // of trying to connect.
        intent.setAction("jp.melvalia.speaker.ACTION_GET_BATTERY_LEVEL");
        return intent;
    }

    /**
     * Sends command 770 with no payload and returns at once; the reply comes back through the
     * 0x0302 case of handleGaiaMessage into handleBatteryEvent. A send failure is only logged.
     */
    final void requestBatteryLevel() {
        try {
            // 0x0302: get battery level command
            link.a(770, new int[0]);
        } catch (IOException e) {
            AppLog.logThrowable(TAG, e, "getBatteryLevel error");
        }
    }

    private void handleBatteryEvent(b_2 packet) {
        AppLog.println(TAG, Log.INFO, null, "handleBatteryEvent");
        byte[] bytes = packet.c;
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b)).append(" ");
        }

        // The stored full value only moves up here: a reading above it becomes the new full value
        // before the thresholds and percentage are worked out.
        batteryLevel = packet.c();
        if (getBatteryThresholdFull() < batteryLevel) {
            saveBatteryThresholdFull(batteryLevel);
        }

        final int battery = batteryLevel;
        // step is one hundredth of the span between 3300 and the full value. With the default full
        // value of 4000, step is 7, so a reading of 3650 registers a low threshold of 3643 and a
        // high threshold of 3657.
        final int step = (getBatteryThresholdFull() - 3300) / 100;
        final int lowThreshold = battery - step;
        final int highThreshold = step + battery;

        // re-register threshold value
        try {
            // Both thresholds are cleared with b before they are set again with a; an IOException
            // stops the sequence and is only logged, and the percentage below is still posted.
            link.b(a_2.a_3.BATTERY_LOW_THRESHOLD);
            link.b(a_2.a_3.BATTERY_HIGH_THRESHOLD);
            link.a(a_2.a_3.BATTERY_LOW_THRESHOLD, lowThreshold);
            link.a(a_2.a_3.BATTERY_HIGH_THRESHOLD, highThreshold);
        } catch (IOException e) {
            AppLog.logThrowable(TAG, e, "registerBatteryNotification error");
        }

        // The integer division runs before the float cast, so the result is truncated: 3650
        // against a full value of 4000 gives 100*350/700 = 50. Values above 99 become 100 and
        // values below 1 become 1, so a reading at or under 3300 still reports 1.
        float percentage = (float)(100 * (batteryLevel - 3300) /
                                    (getBatteryThresholdFull() - 3300));
        int level;
        if (percentage > 99) {
            level = 100;
        } else if (percentage < 1) {
            level = 1;
        } else {
            level = (int) percentage;
        }
        AppLog.println(TAG, Log.INFO, null, "level(%): " + level);
        // notify a level (percentage) to the others
        EventBus.getDefault().post(new Limit(level));
    }

    /**
     * The value is kept in a SharedPreferences file named after the device address, so each device
     * keeps its own full value.
     */
    private void saveBatteryThresholdFull(int threshold) {
        if (link != null) {
            String address = link.f.getAddress();
            if (address != null) {
                SharedPreferences prefs = getApplicationContext()
                        .getSharedPreferences(address, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.putInt("BatteryThresholdFull", threshold);
                e.apply();
            }
        }
    }

    /**
     * Falls back to 4000 when there is no link or no address, and for a device that has never
     * stored a value.
     */
    private int getBatteryThresholdFull() {
        int defaultFull = 4000;// 4.0V
        if (link != null) {
            String address = link.f.getAddress();
            if (address != null) {
                SharedPreferences prefs = getApplicationContext()
                        .getSharedPreferences(address, Context.MODE_PRIVATE);
                return prefs.getInt("BatteryThresholdFull", defaultFull);
            }
        }
        return defaultFull;
    }

    /**
     * Runs up to count times, 500 ms apart, on the service's handler; each pass registers
     * USER_ACTION and BATTERY_CHARGED notifications and requests the battery level. The chain
     * stops early when the service is gone, when isConnected() turns false, or when
     * handleGaiaMessage sees the USER_ACTION acknowledgement and clears the handler.
     */
    private static void registerNotification(final WeakReference<GaiaService> reference,
                                            final int count) {
        if (count > 0) {
            GaiaService service = reference.get();
            if (service != null) {
                if (isConnected()) {
                    try {
                        service.link.a(a_2.a_3.USER_ACTION);
                        service.link.a(a_2.a_3.BATTERY_CHARGED);
                    } catch (IOException e) {
                        AppLog.logThrowable(TAG, e, "Register notification error");
                    }
                    service.requestBatteryLevel();
                    service.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerNotification(reference, count - 1);
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Packets are dispatched by command ID to acknowledgements, event notifications or
     * battery-level replies; any other ID is dropped without effect.
     */
    private static void handleGaiaMessage(GaiaService service, Message msg) {
        String toast = null;
        b_2 packet = (b_2) msg.obj;

        final int commandId = packet.d();
        switch (commandId) {
            case 0x4001: // acknowledgement
                if (a_2.a_3.a(packet.b()) == a_2.a_3.USER_ACTION) {
                    // Clears every pending callback on the plain handler, which ends the
                    // registerNotification retries once the USER_ACTION registration is
                    // acknowledged.
                    service.handler.removeCallbacksAndMessages(null);
                }
                break;
            case 0x4003: // event notification
                final a_2.a_3 event = packet.a();

                if (event == a_2.a_3.USER_ACTION) {
                    final int userAction = packet.c();
                    Intent intent = null;
                    // Each known user-action code maps to one local broadcast action. An unknown
                    // code sets only the toast text and sends nothing.
                    switch (userAction) {
                        case 24723:
                            toast = "[o] ShortPress: " + userAction;
                            intent = new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_PLAY_PAUSE");
                            break;
                        case 24725:
                            toast = "[+] LongPress: " + userAction;
                            intent = new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_NEXT");
                            break;
                        case 24726:
                            toast = "[-] LongPress: " + userAction;
                            intent = new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_PREV");
                            break;
                        case 24768:
                            toast = "Special Command1: " + userAction;
                            intent = new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_ESCAPE");
                            break;
                        case 24769:
                            toast = "Special Command2: " + userAction;
                            intent = new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_LAUNCH_APPS");
                            break;
                        case 24770:
                            toast = "Special Command3: " + userAction;
                            intent = new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_RESERVED");
                            break;
                        case 24771:
                            toast = "Special Command4: " + userAction;
                            intent = new Intent("jp.melvalia.speaker.aplay.action.NA_COMMAND_RECENT_MESSAGES");
                            break;
                        default:
                            toast = "Undefined Command: " + userAction;
                            break;
                    }
                    if (intent != null) {
                        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                    }
                    // The toast is shown only when the developer preference is on, and then it
                    // also appears for unknown codes.
                    if (DevelopUtil.isDevelopPrefEnabled()) {
                        Toast.makeText(service, toast, Toast.LENGTH_SHORT).show();
                    }
                } else if (event == a_2.a_3.BATTERY_LOW_THRESHOLD) {
                    // BATTERY_LOW_THRESHOLD
                    service.handleBatteryEvent(packet);
                } else if (event == a_2.a_3.BATTERY_HIGH_THRESHOLD) {
                    // BATTERY_HIGH_THRESHOLD
                    service.handleBatteryEvent(packet);
                } else if (event == a_2.a_3.BATTERY_CHARGED) {
                    AppLog.println(TAG, Log.INFO, null, "BATTERY_CHARGED");
                    // The last reading becomes the full value even if it is lower than the stored
                    // one, and the level request that follows reports against it.
                    service.saveBatteryThresholdFull(service.batteryLevel);
                    service.requestBatteryLevel();
                }
                break;
            case 0x0302: // get battery level
                service.handleBatteryEvent(packet);
                break;
        }
    }

    /**
     * Receives link messages on the main thread, because it is created in onCreate. It keeps the
     * service only weakly and drops messages once the service has been collected.
     */
    private static final class EventHandler extends Handler {
        private final WeakReference<GaiaService> serviceRef;
        private FirebaseAnalytics analytics;

        private EventHandler(GaiaService service) {
            serviceRef = new WeakReference<>(service);
            analytics = FirebaseAnalytics.getInstance(service);
        }

        @Override
        public final void handleMessage(Message msg) {
            Intent intent;
            GaiaService service = serviceRef.get();
            if (service == null) {
                return;
            }

            // msg.what is mapped to a c_2.b_2 value; UNHANDLED carries a packet in msg.obj for
            // handleGaiaMessage, and DEBUG is ignored.
            c_2.b_2 what = c_2.b_2.a(msg.what);
            switch (what) {
                case DEBUG:
                    break;

                case UNHANDLED:
                    handleGaiaMessage(service, msg);
                    break;

                case CONNECTED:
                    com.a.a.a.a_2.c().a(new k("APlay Connected"));
                    analytics.logEvent("aplay_connected", null);
                    // Connected is set only here; from now on battery requests are served, and
                    // notification registration starts with five attempts.
                    state = 3;
                    intent = new Intent("jp.melvalia.speaker.aplay.action.NA_STATE_CONNECTED");
                    LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                    ConnectionEvents.sendConnectedBroadcast(service);
                    registerNotification(serviceRef, 5);
                    break;

                case DISCONNECTED:
                    com.a.a.a.a_2.c().a(new k("APlay Disconnected"));
                    analytics.logEvent("aplay_disconnected", null);
                    // close the link
                    try {
                        // The link is closed here, and the state then returns to inactive so that
                        // the next start request attempts a new connection.
                        service.link.a();
                    } catch (IOException e) {
                        AppLog.logThrowable(TAG, e, "GaiaLink disconnect error");
                    }
                    state = 1;
                    intent = new Intent("jp.melvalia.speaker.aplay.action.NA_STATE_DISCONNECTED");
                    LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                    ConnectionEvents.sendDisconnectedBroadcast(service);
                    break;

                case UNSUPPORTED:
                    // Unsupported stops null-intent restarts in onStartCommand, and isUnsupported
                    // reports it.
                    state = 4;
                    intent = new Intent("jp.melvalia.speaker.aplay.action.NA_STATE_UNSUPPORTED");
                    LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                    break;

                case ERROR:
                    AppLog.logError(TAG, "error");
                    // Unlike DISCONNECTED, this case does not call link.a(); only the state and
                    // the broadcasts change.
                    state = 1;
                    intent = new Intent("jp.melvalia.speaker.aplay.action.NA_STATE_DISCONNECTED");
                    LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                    ConnectionEvents.sendDisconnectedBroadcast(service);
                    break;
            }
        }
    }
}
