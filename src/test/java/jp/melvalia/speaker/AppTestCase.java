package jp.melvalia.speaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.melvalia.speaker.feature.bluetooth2.BluetoothController;
import jp.melvalia.speaker.ui.ControlNotification;
import jp.melvalia.speaker.util.AudioDevices;

/**
 * Base of the tests. Robolectric keeps one class loader for all tests, so the app's process-wide
 * singletons are reset after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();

    /** The install-time permissions of the manifest, which the device grants, and its key store. */
    @Before
    public void grantNormalPermissions() {
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new androidkeystore.AndroidKeyStoreProvider());
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.INTERNET,
                android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    @After
    public void resetProcess() throws Exception {
        Object db = get("jp.melvalia.speaker.data.db.DatabaseHelper", "instance");
        if (db != null) {
            ((android.database.sqlite.SQLiteOpenHelper) db).close();
        }
        set("jp.melvalia.speaker.data.db.DatabaseHelper", "instance", null);
        set("jp.melvalia.speaker.feature.bluetooth2.BluetoothController", "instance", null);
        set("jp.melvalia.speaker.service.GaiaService", "state", 1);
        set("jp.melvalia.speaker.ui.ControlNotification", "batteryLevel", null);
        set("android.support.v4.app.NotificationManagerCompat", "sEnabledNotificationListeners", null);
        set("android.support.v4.app.NotificationManagerCompat", "sEnabledNotificationListenerPackages", new java.util.HashSet<String>());
        set("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
        ControlNotification.playbackInfo = null;
        AudioDevices.becameNoisy = false;
        set("org.greenrobot.eventbus.EventBus", "defaultInstance", null);
        EventBus.getDefault().register(ControlNotification.INSTANCE);
    }

    private static Field field(String type, String name) throws Exception {
        Field f = Class.forName(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    protected String str(int id, Object... args) {
        return app.getString(id, args);
    }

    protected void pref(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
    }

    protected void pref(int key, int value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(key), value).commit();
    }

    /** An app installed on the device, with its label. */
    protected void installApp(String packageName, String label) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame of a tall screen after the pending work, so every row of the list is laid out. */
    protected static android.support.v7.widget.RecyclerView laidOut(android.support.v7.widget.RecyclerView list) {
        idle();
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The speaker (a supported model) bonded and connected over A2DP, as the host reports it. */
    protected BluetoothDevice connectSpeaker(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Collections.singletonList(device)));
        ((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        BluetoothController.getInstance().bindProfiles();
        app.sendBroadcast(new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra("android.bluetooth.profile.extra.STATE", 2)
                .putExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 1));
        idle();
        return device;
    }

    /** The speaker as setup saved it, at the given integration level. */
    protected static void saveSpeaker(int level) {
        jp.melvalia.speaker.feature.bluetooth.DeviceRecord record = new jp.melvalia.speaker.feature.bluetooth.DeviceRecord();
        record.address = "F4:0E:11:00:00:01";
        record.integrationLevel = level;
        jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper.saveDevice(record);
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }
}
