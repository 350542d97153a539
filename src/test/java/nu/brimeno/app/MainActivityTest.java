/*
 * Covers MainActivity. It is the launcher entry and loads the bundled index page into the web view
 * with id 100. It keeps app_running at 1 in app_preferences while alive and sets it to 0 after
 * destroy. The Manifest permission constants resolve to permissions this package declares.
 * BLUETOOTH_START and BLUETOOTH_END extras become javascript: URLs loaded 2.5 s after the intent
 * arrives, through creation or a new intent, and they are not replayed on resume.
 */
package nu.brimeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private int appRunning(Context context) {
        // The default of -1 tells a missing key apart from a stored 0.
        return context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getInt("app_running", -1);
    }

    /** Job 1: Android launches MainActivity from its launcher entry; it loads the launch page. */
    @Test
    public void startsFromLauncherAndLoadsLaunchPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("nu.brimeno.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        WebView webView = controller.get().findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        // open throws when the asset is absent, so this fails the test if cordova.js is not
        // bundled.
        assertNotNull(context.getAssets().open("www/cordova.js"));
        assertEquals(1, appRunning(context));

        // Running the full teardown lifecycle is what resets app_running to 0.
        controller.pause().stop().destroy();
        assertEquals(0, appRunning(context));
    }

    /** Job 9: the permission names in Manifest.java are the ones the app's manifest declares. */
    @Test
    public void manifestDeclaresThePermissionNames() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // getPermissionInfo throws when the permission is not declared, so a wrong constant fails
        // here.
        assertEquals("nu.brimeno.app", packageManager.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
        assertEquals("nu.brimeno.app", packageManager.getPermissionInfo(Manifest.permission.PushHandlerActivity, 0).packageName);
    }

    /** Jobs 2 and 3: the Bluetooth extras become calls on the page 2.5 s later, once each. */
    @Test
    public void relaysBluetoothExtrasToThePage() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("BLUETOOTH_START", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        WebView webView = controller.get().findViewById(100);
        // At 2400 ms the index page is still the last URL; 100 ms more reaches 2500 ms, and the
        // start call replaces it.
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("javascript:app_started_by_bluetooth()", shadowOf(webView).getLastLoadedUrl());

        // Loading a blank page first shows whether a pause and resume replays the call; it does
        // not, so each extra is handled once.
        webView.loadUrl("about:blank");
        controller.pause().resume();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        // A new intent arriving through onNewIntent gets the same 2.5 s delay, and the end extra
        // produces the app_exit call.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("BLUETOOTH_END", true));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("javascript:app_exit('bluetooth')", shadowOf(webView).getLastLoadedUrl());
    }
}
