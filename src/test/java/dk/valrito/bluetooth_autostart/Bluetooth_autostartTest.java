/*
 * Drives the Bluetooth_autostart receiver with real broadcasts under Robolectric. Saved addresses
 * come from the NativeStorage shared preferences and from the web view's localStorage database. An
 * ACL connect of a saved device while A2DP is connected starts MainActivity with BLUETOOTH_START
 * after a delay. An ACL disconnect starts it with BLUETOOTH_END, but only while app_preferences
 * marks the app as running. The helpers write these stores, set the adapter's A2DP state, send a
 * broadcast, advance the main looper and read the next started activity.
 */
package dk.valrito.bluetooth_autostart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import nu.brimeno.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Bluetooth_autostartTest {
    private static final String SAVED = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences preferences(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Saves the addresses as the NativeStorage plugin does. */
    private void saveIds(String json) {
        // commit writes synchronously, so the receiver sees the JSON array as soon as the
        // broadcast is sent.
        preferences("NativeStorage").edit().putString("bluetooth_autostart_ids", json).commit();
    }

    /** Sends the broadcast as Android does and returns the activity it starts within the delay. */
    private Intent broadcast(String action, String address, long delayMillis) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Advancing the main looper by the delay runs any start the receiver posted within that
        // time; if nothing started, the next call returns null.
        ShadowLooper.idleMainLooper(delayMillis, TimeUnit.MILLISECONDS);
        // getNextStartedActivity consumes the intent it returns, so later calls see only
        // activities started after this one.
        return shadowOf(app).getNextStartedActivity();
    }

    private void a2dp(int state) {
        // The receiver reads this shadowed A2DP state to decide whether the speaker counts as
        // connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, state);
    }

    /** Jobs 5 and 8: a saved device with A2DP connected starts the app 5 s after it connects. */
    @Test
    public void connectStartsTheAppForASavedSpeaker() {
        saveIds("[\"" + SAVED + "\"]");
        a2dp(BluetoothProfile.STATE_CONNECTED);

        // At 4900 ms nothing has started yet; the extra 100 ms reaches 5000 ms, and the delayed
        // start fires.
        assertNull(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, SAVED, 4900));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("BLUETOOTH_START", false));
        assertTrue(ShadowLog.getLogsForTag("Bluetooth_autostart").stream().anyMatch(log -> log.msg.equals("Speaker is connected")));

        // An address that was never saved starts nothing, even with A2DP connected.
        assertNull(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "66:77:88:99:AA:BB", 5000));
        a2dp(BluetoothProfile.STATE_DISCONNECTED);
        // A saved address with A2DP disconnected also starts nothing.
        assertNull(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, SAVED, 5000));
    }

    /** Job 6: a saved device that disconnects while the app runs ends it. */
    @Test
    public void disconnectEndsTheAppOnlyWhileItRuns() {
        saveIds("[\"" + SAVED + "\"]");
        // With no app_running key the disconnect is ignored, and it is ignored again when the
        // value is 0.
        assertNull(broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, SAVED, 0));
        preferences("app_preferences").edit().putInt("app_running", 0).commit();
        assertNull(broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, SAVED, 0));

        preferences("app_preferences").edit().putInt("app_running", 1).commit();
        // With app_running set to 1 the end intent is sent at once, so a delay of 0 is enough.
        Intent started = broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, SAVED, 0);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("BLUETOOTH_END", false));
    }

    /** Job 7: the saved addresses of the NativeStorage plugin and of the web view's localStorage. */
    @Test
    public void savedIdsJoinBothStores() {
        // Builds the localStorage database file that the receiver reads, in the web view directory
        // next to the files directory.
        File file = new File(app.getFilesDir().getParent(), "app_webview/Local Storage/file__0.localstorage");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE ItemTable (key TEXT, value BLOB)");
        // The value is stored as UTF-16LE bytes holding a comma-separated list of addresses.
        db.execSQL("INSERT INTO ItemTable VALUES ('bluetooth_autostart_ids', ?)",
                new Object[] {"CC:CC:CC:CC:CC:CC,DD:DD:DD:DD:DD:DD".getBytes(StandardCharsets.UTF_16LE)});
        db.close();
        Bluetooth_autostart receiver = new Bluetooth_autostart();

        saveIds("[\"" + SAVED + "\"]");
        // NativeStorage addresses come first, followed by the localStorage ones in stored order.
        assertArrayEquals(new String[] {SAVED, "CC:CC:CC:CC:CC:CC", "DD:DD:DD:DD:DD:DD"}, receiver.saved_bluetooth_ids_get(app));

        // Unparsable JSON drops only the NativeStorage entries; the localStorage addresses are
        // still returned.
        saveIds("[\"" + SAVED);
        assertArrayEquals(new String[] {"CC:CC:CC:CC:CC:CC", "DD:DD:DD:DD:DD:DD"}, receiver.saved_bluetooth_ids_get(app));
    }
}
