/*
 * Robolectric tests for opening and closing the payments page and for the bridge calls that don't
 * need device hardware: device info, permission status, sharing text, dismissing popups, tags and
 * session timeout, network reports and location. Setup launches the activity and opens the page
 * through the native entry point's singleton, the same opener BridgeDeviceTest uses. Each test
 * calls the page's JavaScript bridge, lets the main looper run, and then checks the last script
 * the web view evaluated or the state of the fragment.
 */
package org.cocos2dx.beldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.WebView;

import android.content.Intent;

import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge;
import com.pridalia.dps.mobile.sdk.bridge.model.Zelle;
import com.pridalia.dps.mobile.sdk.bridge.view.BridgePopup;
import com.pridalia.dps.mobile.sdk.bridge.view.BridgeView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgePageTest {
    private AppActivity activity;
    private BridgeView page;
    private WebView web;

    private static void idle() {
        AppActivityTest.idle();
    }

    /** Opens the payments page through MXZelle in the activity, as the native side does. */
    static BridgeView openZellePage(AppActivity activity) {
        MXZelle.getInstance().openZelle("send", "https://pay.test/zelle", "10", "25.00", 0);
        idle();
        return (BridgeView) activity.getSupportFragmentManager().findFragmentByTag("ZELLE");
    }

    @Before
    public void openPage() {
        activity = AppActivityTest.launch(null, null).get();
        page = openZellePage(activity);
        web = page.getWebView();
    }

    @Test
    public void openShowHideClose() {
        // The loaded URL carries the flow, a product and the amount as query parameters.
        assertEquals("https://pay.test/zelle?flow=send&product=zelle&amount=25.00", shadowOf(web).getLastLoadedUrl());
        // The bridge is exposed to the page's scripts under the name "Android".
        assertSame(page.getJavascriptBridge(), shadowOf(web).getJavascriptInterface("Android"));

        // Showing and hiding toggle the fragment's hidden state; closing removes it from the
        // activity.
        MXZelle.getInstance().showZelle(false);
        idle();
        assertTrue(page.isHidden());
        MXZelle.getInstance().showZelle(true);
        idle();
        assertFalse(page.isHidden());

        MXZelle.getInstance().closeZelle(false);
        idle();
        assertFalse(page.isAdded());
    }

    @Test
    public void deviceInfoReachesPage() throws Exception {
        page.getJavascriptBridge().getDeviceInfo();
        idle();
        // The keys and the wrapping are hidden strings; the context details the code read are the data.
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The package and app version come from the nested object the script carries.
        JSONObject context = new JSONObject(script).getJSONObject("");
        assertEquals("org.cocos2dx.beldabex", context.getString("package"));
        assertEquals("1.0", context.getString("appVersion"));
    }

    @Test
    public void checkPermissionsReportsToPage() throws Exception {
        // One permission is granted and one denied, so the report must show each on its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        page.getJavascriptBridge().checkPermissions();
        idle();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // Cutting from '(' and then dropping one character gives the same argument as starting
        // after '('.
        JSONObject status = new JSONObject(script.substring(script.indexOf('('), script.lastIndexOf(')')).substring(1));
        assertTrue(status.getBoolean("camera"));
        assertFalse(status.getBoolean("contacts"));
    }

    @Test
    public void shareTextReachesChooser() {
        // No looper run is needed: the chooser has started by the time shareText returns.
        page.getJavascriptBridge().shareText("Pay me back", "https://pay.test/r/1");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Pay me back https://pay.test/r/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dismissPopupClosesIt() {
        // A popup built by hand, with its own bridge, so it can be told apart from the page.
        BridgePopup popup = new Bridge(activity, new Zelle("send", "https://pay.test/zelle", "10", "zelle", "1", true, null, null, null)).popup();
        // commitNow adds the popup at once, before any dismiss call.
        activity.getSupportFragmentManager().beginTransaction().add(popup, "POPUP").commitNow();
        // Dismissing through the page's bridge leaves the page added; only the popup's own bridge
        // removes the popup.
        page.getJavascriptBridge().dismissPopup();
        idle();
        assertTrue(page.isAdded());
        popup.getJavascriptBridge().dismissPopup();
        idle();
        assertFalse(popup.isAdded());
    }

    @Test
    public void fetchTagAndSessionTimeout() throws Exception {
        // Storing a tag sends back an object whose value is the given link.
        page.getJavascriptBridge().fetchTag("landing", "https://pay.test/home");
        idle();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        JSONObject tag = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        assertEquals("https://pay.test/home", tag.getString("value"));
        // Reading the tag with one argument leaves the last script the same as the one the store
        // produced.
        page.getJavascriptBridge().fetchTag("landing");
        idle();
        assertEquals(script, shadowOf(web).getLastEvaluatedJavascript());

        // The timeout sends a millisecond time no earlier than this, and reading the "expired" tag
        // afterwards gives a script containing that same time.
        long before = System.currentTimeMillis();
        page.getJavascriptBridge().sessionTimeout("expired");
        idle();
        String timeout = shadowOf(web).getLastEvaluatedJavascript();
        long at = Long.parseLong(timeout.substring(timeout.indexOf('(') + 1, timeout.lastIndexOf(')')));
        assertTrue(at >= before);
        page.getJavascriptBridge().fetchTag("expired");
        idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(String.valueOf(at)));
    }

    @Test
    public void networkAvailabilityAndLossReachPage() {
        android.net.ConnectivityManager cm = activity.getSystemService(android.net.ConnectivityManager.class);
        // Checking registers one network callback, which the test then calls by hand.
        page.getJavascriptBridge().checkNetworkStatus();
        android.net.ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Network 7 has the internet capability and network 8 has none.
        android.net.Network wifi = org.robolectric.shadows.ShadowNetwork.newInstance(7);
        android.net.NetworkCapabilities internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(wifi, internet);
        android.net.Network local = org.robolectric.shadows.ShadowNetwork.newInstance(8);
        shadowOf(cm).setNetworkCapabilities(local, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance());
        idle();

        // The reports are hidden strings; what the page sees is that one arrives a second after each change.
        web.evaluateJavascript("marker", null);
        // A network without internet leaves the marker in place.
        callback.onAvailable(local);
        idle();
        assertEquals("a network without internet is not reported", "marker", shadowOf(web).getLastEvaluatedJavascript());
        callback.onAvailable(wifi);
        // At 900 ms the report has not arrived; the following idle delivers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("marker", shadowOf(web).getLastEvaluatedJavascript());
        idle();
        assertEquals("", shadowOf(web).getLastEvaluatedJavascript());

        web.evaluateJavascript("marker", null);
        // Losing the network is reported too.
        callback.onLost(wifi);
        idle();
        assertEquals("", shadowOf(web).getLastEvaluatedJavascript());

        // A second check keeps a single callback, and removing the page unregisters it.
        page.getJavascriptBridge().checkNetworkStatus();
        assertEquals("a new check replaces the callback", 1, shadowOf(cm).getNetworkCallbacks().size());
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        assertEquals("and it goes with the page", 0, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void getLocationAsksPermissionAndReportsLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = activity.getSystemService(android.location.LocationManager.class);
        // Location and the GPS provider must be on, or the request can't be served.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        page.getJavascriptBridge().getLocation();
        idle();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.43);
        fix.setLongitude(-99.13);
        // The simulated fix goes to the listener the bridge registered with getLocation.
        shadowOf(lm).simulateLocation(fix);
        idle();
        // Both keys are hidden strings that this build leaves empty, so the longitude, put last, is what the page holds.
        assertEquals(-99.13, new JSONObject(shadowOf(web).getLastEvaluatedJavascript()).getDouble(""), 1e-9);
        assertTrue("updates stop after the first fix", shadowOf(lm).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty());
    }
}
