/*
 * Hosts the Cordova web view, keeps a shared-preference flag recording whether the activity is
 * alive, and forwards Bluetooth launch extras to the page. The Bluetooth receiver reads that flag
 * and launches this activity with a start or end extra. onNewIntent and onResume both pass intents
 * to check_intents, which calls a page function after a delay and removes the extra.
 */
package nu.brimeno.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);

        // We use Shared Preferences on native side to save if the app is running or not


        SharedPreferences mSettings = getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSettings.edit();
        // The Bluetooth receiver's disconnect branch acts only when this value is 1.
        mEditor.putInt("app_running", 1); // 1 means "running"
        mEditor.apply();


    }

    @Override
    protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // A new intent does not replace getIntent() here, so its extras are handled directly rather
      // than in onResume.
      check_intents(intent);
    }

    @Override
    protected void onResume() {
      super.onResume();

        // Handle bluetooth extras on the current intent
        check_intents(getIntent());

        SharedPreferences mSettings = getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSettings.edit();
        mEditor.putInt("app_running", 1); // 1 means "running"
        mEditor.apply();

    }
  
    @Override
    public void onDestroy() {
      super.onDestroy();


      SharedPreferences mSettings = getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
      SharedPreferences.Editor mEditor = mSettings.edit();
      // With 0 stored, later disconnect broadcasts no longer relaunch the app.
      mEditor.putInt("app_running", 0); // 0 means "not running"
      mEditor.apply();

    }

    private void check_intents(Intent the_intent) {
        if (the_intent.getBooleanExtra("BLUETOOTH_START", false)) {
            Handler handler = new Handler();
            // The 2500 ms delay gives the page loaded in onCreate time to define the JavaScript
            // function before it is called.
            handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    loadUrl("javascript:app_started_by_bluetooth()");
                }
            }, 2500);

            // onResume checks getIntent() on every resume, so removing the extra keeps the start
            // call from repeating.
            the_intent.removeExtra("BLUETOOTH_START");

            // If both extras are present, only the start extra is handled.
            return;
        }

        if (the_intent.getBooleanExtra("BLUETOOTH_END", false)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    loadUrl("javascript:app_exit('bluetooth')");
                }
            }, 2500);

            the_intent.removeExtra("BLUETOOTH_END");

            return;
        }
    }


}
