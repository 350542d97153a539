/*
 * Reacts to Bluetooth link connect and disconnect broadcasts by launching the app when the
 * device's address is in a saved list. On connect, it waits five seconds, logs profile and routing
 * state, and launches the app with a start extra if an A2DP link is up and the address is saved.
 * On disconnect, it reads the running flag kept by MainActivity and, if that flag is 1, launches
 * the app with an end extra. Saved addresses are merged from a NativeStorage preference and the
 * web view's local storage database.
 */
package dk.valrito.bluetooth_autostart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOError;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class Bluetooth_autostart extends BroadcastReceiver {
    private static final String TAG = "Bluetooth_autostart";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The device is read before the action is checked, so both branches compare the same
        // address.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        final String device_address = device.getAddress();

        if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            Log.d(TAG, "Bluetooth_autostart triggered");

            Handler handler_speaker = new Handler();
            // The checks run 5000 ms after the link event rather than at once, so profile state is
            // read after the link has had time to settle.
            handler_speaker.postDelayed(new Runnable() {
                @Override
                public void run()
                {

                    // These three checks only produce log lines and do not affect whether the app
                    // is started.
                    if (isSpeakerConnected()) {
                        Log.d(TAG, "Speaker is connected");
                    } else {
                        Log.d(TAG, "Speaker is NOT connected");
                    }

                    if (isVoiceConnected()) {
                        Log.d(TAG, "Voice is connected");
                    } else {
                        Log.d(TAG, "Voice is NOT connected");
                    }

                    if (isAudioRoutedToBluetooth(context)) {
                        Log.d(TAG, "Audio is routed to bluetooth");
                    } else {
                        Log.d(TAG, "Audio is NOT routed to bluetooth");
                    }


                    // Only the A2DP state gates the launch; headset state and audio routing are
                    // logged but ignored.
                    if (isSpeakerConnected()) {
                        String[] saved_addresses = saved_bluetooth_ids_get(context);

                        Log.d(TAG, "Device address: " + device_address);
                        Log.d(TAG, "Saved addresses: " + Arrays.toString(saved_addresses));

                        // The match is exact and case-sensitive, so a saved entry that differs in
                        // letter case or has a stray space will not match.
                        if (Arrays.asList(saved_addresses).contains(device_address)) {
                            Log.d(TAG, "Starter app\'en");

                            Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage("nu.brimeno.app");

                            // MainActivity.check_intents looks for this extra and calls the page's
                            // bluetooth-start function.
                            launch_intent.putExtra("BLUETOOTH_START", true);
                            context.startActivity(launch_intent);
                        }
                    }
                }
            }, 5000);
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            // MainActivity writes app_running as 1 in onCreate and onResume and as 0 in onDestroy.
            SharedPreferences mSettings = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);

            Log.d(TAG, "Bluetooth_autoclose triggered");

            // A missing key yields -1, so no action is taken unless the activity has written 1.
            if (mSettings.getInt("app_running", -1) == 1) {
                String[] saved_addresses = saved_bluetooth_ids_get(context);

                Log.d(TAG, "Device address: " + device_address);
                Log.d(TAG, "Saved addresses: " + Arrays.toString(saved_addresses));

                if(Arrays.asList(saved_addresses).contains(device_address)) {
                    Log.d(TAG, "Slukker app\'en");

                    Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage("nu.brimeno.app");

                    // MainActivity.check_intents looks for this extra and calls the page's exit
                    // function with the argument 'bluetooth'.
                    launch_intent.putExtra("BLUETOOTH_END", true);
                    context.startActivity(launch_intent);
                }
            }
        }
    }

    /**
     * Collects saved device addresses from two sources, NativeStorage entries first and then local
     * storage entries. Duplicates are kept, and an empty array is returned when neither source has
     * data.
     */
    public String[] saved_bluetooth_ids_get(Context context) {


        String[] saved_addresses = {};
        ArrayList<String> temp_list = new ArrayList<String>();

        // The parent of the files directory is the app's data directory, and the web view's local
        // storage file lives under it.
        File app_folder = new File(context.getFilesDir().getParent());
        File app_webview_files = new File(app_folder, "app_webview/Local Storage/file__0.localstorage");

        SharedPreferences mSettings_nativestorage = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE); // bluetooth ids saved via the cordova NativeStorage plugin
        String nativestorage_json = mSettings_nativestorage.getString("bluetooth_autostart_ids", null);

        if (nativestorage_json != null) {
            try {
                // If this JSON fails to parse, only the NativeStorage entries are lost; the
                // database is still read.
                JSONArray nativestorage_ids = new JSONArray(nativestorage_json);
                for (int i = 0; i < nativestorage_ids.length(); i++) {
                    String device_address = nativestorage_ids.getString(i);

                    temp_list.add(device_address);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Also read the web view's local storage database
        if (app_webview_files.exists()) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = SQLiteDatabase.openDatabase(app_webview_files.toString(), null, SQLiteDatabase.OPEN_READONLY);

                cursor = db.rawQuery("SELECT `value` FROM ItemTable WHERE `key` = \'bluetooth_autostart_ids\'", new String[]{});

                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop body is skipped.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    byte[] valueByteArray = cursor.getBlob(0);
                    // The stored value is decoded as UTF-16LE text and split on commas. For
                    // example, a value of "A,B" adds two entries, while "A, B" adds "A" and " B",
                    // keeping the leading space.
                    String the_data_string = new String(valueByteArray, Charset.forName("UTF-16LE"));

                    temp_list.addAll(Arrays.asList(the_data_string.split(",")));

                    cursor.moveToNext();
                }
            } catch (IOError ex) {
                Log.e(TAG, "IO Error on getting email/password from previous version", ex);
            } catch (SQLiteException ex) {
                Log.e(TAG, "SQLite Execption", ex);
            } catch (Exception ex) {
                Log.e(TAG, "Execption", ex);
            } finally {
                // Both handles are closed in finally, so they are released even when a query or
                // decode error is logged.
                if (cursor != null) cursor.close();
                if (db != null) db.close();
            }
        }

        // Passing the zero-length array makes toArray allocate a String array of the list's size.
        return temp_list.toArray(saved_addresses);
    }

    public boolean isVoiceConnected() {
        // Starts as true, so if the adapter query throws (for example, when there is no default
        // adapter) the method reports connected.
        boolean return_value = true;

        try {
            // Any state other than disconnected, including connecting and disconnecting, counts as
            // connected.
            return_value = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothHeadset.HEADSET) != BluetoothHeadset.STATE_DISCONNECTED;
        } catch (Exception e) {

        }
        return return_value;
    }

    public boolean isSpeakerConnected() {
        // Like isVoiceConnected, this reports true when the query throws.
        boolean return_value = true;

        try {
            return_value = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_DISCONNECTED;
        } catch (Exception e) {

        }
        return return_value;
    }

    public boolean isAudioRoutedToBluetooth(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.isBluetoothA2dpOn();
    }
}
