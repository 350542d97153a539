/*
 * Checks under Robolectric that the KeepScreenOn plugin in MainActivity's web view sets and clears
 * the window's keep-screen-on flag, and that it rejects unknown actions with an error result. The
 * test fetches the plugin by service name from the Cordova plugin manager and captures results
 * through an anonymous CallbackContext. keepsScreenOn reads the flag bit after each call.
 */
package com.garsario.keepscreenon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import nu.brimeno.app.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the page's service "KeepScreenOn", as Cordova finds it through config.xml. */
@RunWith(RobolectricTestRunner.class)
public class KeepScreenOnTest {

    @Test
    public void switchesTheKeepScreenOnFlag() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SystemWebView webView = activity.findViewById(100);
        CordovaPlugin plugin = webView.getCordovaWebView().getPluginManager().getPlugin("KeepScreenOn");
        // A one-element array lets the anonymous callback hand the last result back, since the
        // local it writes to must be effectively final.
        final PluginResult[] result = new PluginResult[1];
        CallbackContext callback = new CallbackContext("KeepScreenOn1", webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        };

        // "Enable" and "disable" differ in case, so the plugin must accept both spellings for
        // these assertions to pass.
        assertTrue(plugin.execute("Enable", new JSONArray(), callback));
        assertTrue(keepsScreenOn(activity));
        assertTrue(plugin.execute("disable", new JSONArray(), callback));
        assertFalse(keepsScreenOn(activity));

        // An unknown action returns false and reports through the callback rather than throwing,
        // and the flag stays cleared.
        assertFalse(plugin.execute("toggle", new JSONArray(), callback));
        // getStatus returns an int, so it is compared against the enum's ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result[0].getStatus());
        assertEquals("Unknown Action: toggle", result[0].getStrMessage());
        assertFalse(keepsScreenOn(activity));
    }

    private boolean keepsScreenOn(MainActivity activity) {
        // Masks the single flag bit out of the window's layout flags; any nonzero result means it
        // is set.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
