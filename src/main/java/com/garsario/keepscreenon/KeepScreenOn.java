/*
 * Exposes a Cordova plugin action that lets the web layer turn the window's keep-screen-on flag on
 * or off.
 */
package com.garsario.keepscreenon;

import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class KeepScreenOn extends CordovaPlugin {

  @Override
  public boolean execute(final String action, JSONArray args, CallbackContext callback)
      throws JSONException {
    if (action.equalsIgnoreCase("enable")) {
      // Window flags are changed on the UI thread, so the change is posted there, and execute
      // returns true before the flag is actually applied.
      cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {
            cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
      return true;
    } else if (action.equalsIgnoreCase("disable")) {
      cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
      return true;
    } else {
      // Any action other than "enable" or "disable" (compared without regard to case) is reported
      // as an error, and false is returned.
      callback.error("Unknown Action: " + action);
      return false;
    }
  }
}
