/*
 * Exercises the app shell's Android integrations against Robolectric shadows: device queries,
 * settings, sharing, fragments, clipboard, location, camera, notifications, haptics, cookies,
 * speech, contacts, biometrics and the accessibility overlay. Each test gets a freshly launched
 * AppActivity, and the native-call recorder is cleared after launch, so checks see only the calls
 * the test itself causes. Most tests call a plugin, pump the main looper, and then read either a
 * shadow's state or the arguments of a recorded native callback. In most of the callbacks here,
 * the second argument holds the result.
 */
package org.cocos2dx.beldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;

import mx.welvavan.CameraAppImplAndroid;
import mx.welvavan.DeviceClipboardImplAndroid;
import mx.welvavan.NotificationManagerImplAndroid;
import nativeside.NativeSide;

import org.beldabex.device.Info;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Set up again before each test, so no fragments, overlays or permissions carry over from one
     * test to the next.
     */
    private AppActivity activity;

    @Before
    public void setUp() {
        // The first reset drops calls left by earlier tests. The second drops launch-time calls
        // such as the app-start event, so the exactly-once checks in argsOf count only this test's
        // own calls.
        NativeSide.reset();
        activity = AppActivityTest.launch(null, null).get();
        NativeSide.reset();
    }

    private static void idle() {
        AppActivityTest.idle();
    }

    private Intent nextStarted() {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call returns the
        // next intent in the order the activities were started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return intent;
    }

    @Test
    public void deviceAndScreenQueries() throws Exception {
        assertEquals("1.0", AppActivity.getAppVersion());
        assertEquals(1, AppActivity.getContentScaleFactor());
        assertTrue(AppActivity.getStatusBarHeightPixels() >= 0);
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The expected diagonal turns width and height into inches by dividing pixels by
        // densityDpi, then combines them with hypot. For example, 320x470 px at 160 dpi gives
        // hypot(2.0, 2.9375), about 3.55.
        double expected = Math.hypot((double) dm.widthPixels / dm.densityDpi, (double) dm.heightPixels / dm.densityDpi);
        assertEquals(expected, AppActivity.screenDiagonalInches(), 1e-9);

        // Locking pins the current orientation, while unlocking goes back to portrait rather than
        // leaving the orientation free.
        AppActivity.lockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        AppActivity.unlockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isKeyboardShowing());
        // 0 is the keypad location reported while no keyboard is showing.
        assertEquals(0, activity.getKeypadLocation());
        assertNotNull(Info.getFriendlyDeviceName());

        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        // The address is built from raw bytes; the cast is needed because 192 does not fit in a
        // signed byte.
        shadowOf(wifi).setInetAddress(java.net.InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 23}));
        shadowOf((android.net.wifi.WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The SSID is expected inside double quotes, the way WifiInfo reports a UTF-8 network
        // name.
        assertEquals("\"Home\"", Info.getSSID());
        assertEquals("192.168.1.23", Info.getIpAddress());
    }

    @Test
    public void settingsAndLocalizedStrings() {
        AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both flags are set, so refreshAccessibility sees touch exploration on and reports true
        // to the native side.
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        SettingsManager.refreshAccessibility();
        assertEquals(true, AppActivityTest.argsOf("SettingsManager.accessibilityStateChanged").get(0));
        assertTrue(SettingsManager.isAccessibilityEnabled());

        // With argument 0, gotoSettings opens this package's app-details screen, addressed as a
        // package: URI.
        SettingsManager.gotoSettings(0);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.cocos2dx.beldabex", settings.getData().toString());

        // canMakePhonecall follows the telephony feature flag in both directions.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertFalse(SettingsManager.canMakePhonecall());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(SettingsManager.canMakePhonecall());

        assertEquals("Notifications", LocalizedStrings.localize("notification_channel_name"));
        // An unknown key throws rather than falling back to the key text.
        assertThrows(IllegalArgumentException.class, () -> LocalizedStrings.localize("no_such_key"));
    }

    @Test
    public void shareFileShareUrlAndLaunchApp() throws Exception {
        // The file is written to the cache dir, so the check below can show that sharing copied it
        // somewhere else.
        File source = new File(activity.getCacheDir(), "statement.txt");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write("balance".getBytes());
        }
        // shareFile starts a chooser with the SEND intent inside it. The stream URI comes from the
        // app's FileProvider authority, and the file is copied into the external "tmp" files dir.
        AppActivity.shareFile(source.getPath(), "text/plain");
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("org.cocos2dx.beldabex.provider", uri.getAuthority());
        assertTrue(new File(activity.getExternalFilesDir("tmp"), "statement.txt").exists());

        AppActivity.shareURL("https://bank.test/offer", "Offer");
        Intent text = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Offer: https://bank.test/offer", text.getStringExtra(Intent.EXTRA_TEXT));

        AppActivity.launch_app("com.example.missing");
        assertEquals("market://details?id=com.example.missing", nextStarted().getData().toString());
    }

    @Test
    public void fragmentHostingByTag() {
        Fragment fragment = new Fragment();
        // Adding commits a fragment transaction that runs on the main looper, so isAdded is true
        // only after idle.
        activity.addFragmentWithTag(fragment, "PANEL", 0, 40, new FragmentTouchCallback() {
            @Override
            public Void call() {
                return null;
            }
        });
        idle();
        assertTrue(fragment.isAdded());
        FragmentContainer container = activity.getFragmentContainer("PANEL");
        // Hosting the fragment asks the native side for a new layout ID exactly once.
        AppActivityTest.argsOf("AppActivity.getNewLayoutID");
        // The container is in the activity's view tree under its own ID.
        assertEquals(container, activity.findViewById(container.getId()));

        // With these arguments, the second value, 60, becomes the container's top margin.
        activity.updateFragmentSize("PANEL", 5, 60, 100, 100);
        idle();
        assertEquals(60, ((android.widget.FrameLayout.LayoutParams) container.getLayoutParams()).topMargin);

        activity.hideFragmentWithTag("PANEL");
        idle();
        assertTrue(fragment.isHidden());
        activity.showFragmentWithTag("PANEL");
        idle();
        assertFalse(fragment.isHidden());

        // Removing with false detaches the fragment and the container, and forgets the tag, so
        // looking up the container by the tag gives null.
        activity.removeFragmentWithTag("PANEL", false);
        idle();
        assertFalse(fragment.isAdded());
        assertNull(container.getParent());
        assertNull(activity.getFragmentContainer("PANEL"));

        // The add and the remove with true happen before the looper runs. The fragment added next
        // under the same tag must still end up with an attached container.
        activity.addFragmentWithTag(new Fragment(), "PANEL", 0, 40, null);
        activity.removeFragmentWithTag("PANEL", true);
        Fragment again = new Fragment();
        activity.addFragmentWithTag(again, "PANEL", 0, 40, null);
        idle();
        assertTrue(again.isAdded());
        assertNotNull("a fragment added again under the tag keeps its container", activity.getFragmentContainer("PANEL").getParent());
    }

    @Test
    public void accessibilityViewIdsStayUniqueAfterARemoval() {
        // Three views are added and the first is removed before the third is added. The third must
        // not take the second's ID, and the focus chain must go from the second to the third.
        android.view.View first = new android.view.View(activity);
        android.view.View second = new android.view.View(activity);
        android.view.View third = new android.view.View(activity);
        activity.addAccessibilityView(first);
        activity.addAccessibilityView(second);
        activity.removeAccessibilityView(first);
        activity.addAccessibilityView(third);
        idle();
        assertFalse(second.getId() == third.getId());
        assertEquals(third.getId(), second.getNextFocusForwardId());
    }

    @Test
    public void clipboardCopy() {
        // The copy reaches the clipboard only after idle. The callback's second argument is true
        // when the copy succeeded.
        DeviceClipboardImplAndroid.getInstance().copyToClipboard(null, "IBAN 123");
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("IBAN 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(true, AppActivityTest.argsOf("DeviceClipboardImplAndroid.copy_to_clipboard_callback").get(1));
    }

    @Test
    public void locationPermissionFoundDeniedDisabledAndDirections() {
        Application app = RuntimeEnvironment.getApplication();
        // With the fine-location permission denied, one getLocation call reports both a denial and
        // a failure.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MXLocationManager.getInstance().getLocation();
        assertEquals(1, NativeSide.calls("MXLocationManager.locationDenied").size());
        assertEquals(1, NativeSide.calls("MXLocationManager.locationFailed").size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted but both providers off, getLocation reports "disabled" and a
        // second failure, which brings the failure count to 2.
        MXLocationManager.getInstance().requestPermission();
        assertEquals(1, NativeSide.calls("MXLocationManager.permissionGranted").size());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MXLocationManager.getInstance().getLocation();
        assertEquals(1, NativeSide.calls("MXLocationManager.locationDisabled").size());
        assertEquals(2, NativeSide.calls("MXLocationManager.locationFailed").size());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.3);
        fix.setLongitude(-157.8);
        // With GPS back on, the last known GPS fix is used. Its latitude is passed to the native
        // side as the string "21.3", and Info returns the same stored coordinates.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MXLocationManager.getInstance().getLocation();
        assertEquals("21.3", AppActivityTest.argsOf("MXLocationManager.locationFound").get(0));
        assertEquals("21.3", Info.getLatitude());
        assertEquals("-157.8", Info.getLongitude());

        MXLocationManager.getInstance().gotoMapsApp(21.5f, -157.5f);
        // The maps link writes coordinates with six decimals, so 21.5f becomes "21.500000" and
        // -157.5f becomes "-157.500000".
        assertEquals("https://maps.google.com/maps?daddr=21.500000,-157.500000", nextStarted().getData().toString());
    }

    @Test
    public void cameraPermissionAndPictures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the camera permission already granted, the request reports "granted" at once.
        activity.requestCameraPermission();
        assertEquals(1, NativeSide.calls("CameraManager.permissionGranted").size());
        // A result for request code 1337 that carries a denial is reported to the native side as
        // permissionDenied.
        activity.onRequestPermissionsResult(1337, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, NativeSide.calls("CameraManager.permissionDenied").size());

        CameraAppImplAndroid.getInstance().takePicture(null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().getAction());
        // A capture result carries an 8x6 thumbnail bitmap under "data", which the activity
        // encodes before passing it on.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        activity.onActivityResult(AppActivity.TAKE_PICTURE, android.app.Activity.RESULT_OK, result);
        byte[] jpeg = (byte[]) AppActivityTest.argsOf("CameraAppImplAndroid.take_picture_callback").get(1);
        // The two bytes checked are the JPEG start-of-image marker, FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        File picked = new File(activity.getCacheDir(), "picked.jpg");
        java.nio.file.Files.write(picked.toPath(), jpeg);
        // choosePicture starts a chooser wrapping GET_CONTENT. The bytes of the picked file are
        // passed back unchanged.
        CameraAppImplAndroid.getInstance().choosePicture(null);
        assertEquals(Intent.ACTION_GET_CONTENT, nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        activity.onActivityResult(AppActivity.PICK_IMAGE, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(java.util.Arrays.equals(jpeg, (byte[]) AppActivityTest.argsOf("CameraAppImplAndroid.choose_picture_callback").get(1)));

        // Cancelled results still produce a callback, each with an empty byte array, recorded as
        // the second call of each kind.
        activity.onActivityResult(AppActivity.TAKE_PICTURE, android.app.Activity.RESULT_CANCELED, null);
        activity.onActivityResult(AppActivity.PICK_IMAGE, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("a cancelled capture answers with no picture", 0, ((byte[]) NativeSide.calls("CameraAppImplAndroid.take_picture_callback").get(1).args.get(1)).length);
        assertEquals(0, ((byte[]) NativeSide.calls("CameraAppImplAndroid.choose_picture_callback").get(1).args.get(1)).length);
    }

    @Test
    public void localNotificationsScheduleDeliverCancel() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel already exists after launch, before any notification is
        // scheduled.
        assertNotNull(notifications.getNotificationChannel("notification_channel_01"));

        // A delay of 60 seconds sets the alarm at the current shadow time plus 60,000 ms.
        NotificationManagerImplAndroid.getInstance().scheduleNotification(null, "Bill due", "Pay today", "beldabex://bills", 60);
        assertEquals("a minute from now", org.robolectric.shadows.ShadowSystem.currentTimeMillis() + 60_000L,
                shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        Notification notification = NotificationManagerImplAndroid.getInstance().buildNotification("Bill due", "Pay today", null, activity);
        // The receiver posts the Notification from the extras under the ID from the extras, here
        // 7.
        Intent delivered = new Intent().putExtra(NotificationBroadcastReceiver.NOTIFICATION_EXTRA, notification)
                .putExtra(NotificationBroadcastReceiver.NOTIFICATION_ID_EXTRA, 7);
        new NotificationBroadcastReceiver().onReceive(activity, delivered);
        assertEquals("Bill due", shadowOf(notifications).getNotification(7).extras.getString(Notification.EXTRA_TITLE));

        // Cancelling removes the pending alarm, so no alarm is left scheduled.
        NotificationManagerImplAndroid.getInstance().cancelScheduledNotifications(null);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void fraudBlackboxAfterSetActivity() {
        MXIovation.setActivity(activity);
        String token = MXIovation.getInstance().get_blackbox_token();
        // The token is read after its first 4 characters as URL-safe Base64. The decoded text
        // begins with the subscriber key field and then the package name, separated by semicolons.
        String facts = new String(android.util.Base64.decode(token.substring(4), android.util.Base64.URL_SAFE));
        assertTrue(facts.startsWith("YOUR_SUBSCRIBER_KEY;org.cocos2dx.beldabex;"));
    }
    @Test
    public void hapticPatternsPulseAtTheirDelays() {
        long now = android.os.SystemClock.uptimeMillis();
        // Pattern 2 schedules its first pulse 300 ms after now on the main looper.
        mx.welvavan.HapticFeedbackImplAndroid.getInstance().doHapticFeedback(2);
        assertEquals(now + 300, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
        idle();
        // Each pulse is a VIRTUAL_KEY haptic performed on the GL surface view.
        assertEquals(android.view.HapticFeedbackConstants.VIRTUAL_KEY,
                shadowOf(activity.getGLSurfaceView()).lastHapticFeedbackPerformed());

        now = android.os.SystemClock.uptimeMillis();
        mx.welvavan.HapticFeedbackImplAndroid.getInstance().doHapticFeedback(1);
        // Pattern 1 schedules its first pulse 250 ms after now.
        assertEquals(now + 250, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
    }

    @Test
    public void cookiesSetAcceptThirdPartyAndClear() {
        mx.welvavan.CookieManagerImplAndroid cookies = mx.welvavan.CookieManagerImplAndroid.getInstance();
        // A cookie set for the /login URL can be read from the site root as name=value.
        cookies.setCookie(null, "", "https://bank.test/login", "session", "abc");
        assertEquals("session=abc", android.webkit.CookieManager.getInstance().getCookie("https://bank.test/"));
        assertEquals(true, AppActivityTest.argsOf("CookieManagerImplAndroid.set_cookie_callback").get(1));

        cookies.acceptThirdPartyCookies(null, false);
        // The callback for turning third-party cookies off reports success with true.
        assertEquals(true, AppActivityTest.argsOf("CookieManagerImplAndroid.accept_third_party_cookies_callback").get(1));
        MXWebView view = new MXWebView(activity, 3);
        MXWebView.setAcceptThirdPartyCookies(true);
        // The web view is created after the plugin turned third-party cookies off, and it still
        // refuses them after the static setter is called with true.
        assertFalse(android.webkit.CookieManager.getInstance().acceptThirdPartyCookies(view));

        cookies.clearCookies();
        // After clearing, no cookie is left for the site, so getCookie gives null.
        assertNull(android.webkit.CookieManager.getInstance().getCookie("https://bank.test/"));
    }

    @Test
    public void speechPermissionCaptureAndStop() {
        Application app = RuntimeEnvironment.getApplication();
        mx.welvavan.SpeechRecognitionImplAndroid speech = mx.welvavan.SpeechRecognitionImplAndroid.getInstance();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        speech.requestPermission(null);
        // A result for request code 1340 that carries a denied RECORD_AUDIO is reported to the
        // native side as false.
        activity.onRequestPermissionsResult(1340, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, AppActivityTest.argsOf("SpeechRecognitionImplAndroid.request_permission_callback").get(1));

        // Stopping before any capture has started must not produce a recognition result.
        speech.stopCapture(null);
        speech.captureSpeech(null);
        idle();
        android.speech.SpeechRecognizer recognizer = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer is started with a request for partial results.
        assertTrue(shadowOf(recognizer).getLastRecognizerIntent().getBooleanExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        shadowOf(recognizer).triggerOnPartialResults(recognition("pay"));
        shadowOf(recognizer).triggerOnResults(recognition("pay rent"));
        speech.stopCapture(null);
        idle();
        java.util.List<NativeSide.Call> results = NativeSide.calls("SpeechRecognitionImplAndroid.recognition_result");
        // Partial results are reported with the final flag false, and full results with true. The
        // first argument is the null passed as the first argument of captureSpeech.
        assertEquals(java.util.Arrays.asList(null, "pay", false), results.get(0).args);
        assertEquals(java.util.Arrays.asList(null, "pay rent", true), results.get(1).args);
    }

    /**
     * Builds a recognizer results bundle holding one candidate, as the recognizer reports it.
     */
    private static android.os.Bundle recognition(String text) {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(java.util.Collections.singletonList(text)));
        return bundle;
    }

    @Test
    public void contactsPermissionAndJson() throws Exception {
        // Registers the contacts provider with the sample rows used by the checks below.
        ContactsFixture.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        mx.welvavan.ContactsAccessImplAndroid contacts = mx.welvavan.ContactsAccessImplAndroid.getInstance();
        contacts.requestPermission(null);
        assertEquals(true, AppActivityTest.argsOf("ContactsAccessImplAndroid.request_permission_callback").get(1));

        contacts.getContacts(null);
        // The contacts callback is not delivered by pumping the main looper, so the test polls the
        // recorder instead.
        awaitContacts();
        org.json.JSONArray list = new org.json.JSONObject((String) AppActivityTest.argsOf("ContactsAccessImplAndroid.get_contacts_callback").get(1)).getJSONArray("contacts");
        // Both contacts come back in provider order. A missing middle name is left out rather than
        // sent empty, and phone and email types appear as uppercase labels.
        assertEquals(2, list.length());
        org.json.JSONObject ana = list.getJSONObject(0);
        assertEquals("Ana", ana.getString("name_first"));
        assertEquals("Ruiz", ana.getString("name_last"));
        assertEquals("Dr", ana.getString("name_prefix"));
        assertFalse(ana.has("name_middle"));
        assertEquals("HOME", ana.getJSONArray("emails").getJSONObject(0).getString("type"));
        assertEquals("ana@mail.test", ana.getJSONArray("emails").getJSONObject(0).getString("email"));
        assertEquals("MOBILE", ana.getJSONArray("phone_numbers").getJSONObject(0).getString("type"));
        org.json.JSONObject bo = list.getJSONObject(1);
        assertEquals("555-0202", bo.getJSONArray("phone_numbers").getJSONObject(0).getString("phone_number"));
        assertEquals("WORK", bo.getJSONArray("phone_numbers").getJSONObject(0).getString("type"));
        // A contact with no email still gets an "emails" array, but it is empty.
        assertEquals(0, bo.getJSONArray("emails").length());

        NativeSide.reset();
        // Swapping in the refusing provider shows that a failed read still answers, with an empty
        // contacts array.
        org.robolectric.Robolectric.setupContentProvider(ContactsFixture.Denied.class, android.provider.ContactsContract.AUTHORITY);
        contacts.getContacts(null);
        awaitContacts();
        assertEquals("a refused read answers with no contacts", "{\"contacts\":[]}", AppActivityTest.argsOf("ContactsAccessImplAndroid.get_contacts_callback").get(1));
    }

    /**
     * Waits up to five seconds without failing; the argsOf check that follows fails if the
     * callback never arrives.
     */
    private static void awaitContacts() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (NativeSide.calls("ContactsAccessImplAndroid.get_contacts_callback").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    @Test
    public void biometricsAvailabilityCredentialsUnlockAndDecrypt() throws Exception {
        // Installs the test key store whose keys need a user check before use.
        nativeside.DeviceKeyStore.install();
        mx.welvavan.BiometricAccessImplAndroid bio = mx.welvavan.BiometricAccessImplAndroid.getInstance();
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(activity.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);
        assertTrue(bio.hasBiometricAvailable(null));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, false);
        // Fingerprint alone maps to FINGERPRINT; fingerprint and face together map to BOTH.
        assertEquals(mx.welvavan.BiometricAccessImplAndroid.FINGERPRINT, bio.getBiometricType(null));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, true);
        assertEquals(mx.welvavan.BiometricAccessImplAndroid.BOTH, bio.getBiometricType(null));

        // Encrypting works without a user check, but decrypting with that key before any biometric
        // check throws.
        byte[] early = bio.encryptCredential("digest-0", "9".getBytes());
        assertThrows("no key without a biometric check", RuntimeException.class,
                () -> bio.promptForDecryptCallback(null, "digest-0", early, null, mx.welvavan.BiometricAccessImplAndroid.SUCCESS));

        // The callback's second argument reports success, and its third and fourth arguments hold
        // the sealed user and password, so the sealed user must differ from "ana".
        bio.encryptCredentials(null, "ana", "s3cret");
        java.util.List<Object> sealed = AppActivityTest.argsOf("BiometricAccessImplAndroid.encrypt_credentials_callback");
        assertEquals(true, sealed.get(1));
        assertFalse("ana".equals(sealed.get(2)));
        // The request starts on the GL thread. The key store is then unlocked and the prompt
        // succeeds, so the callback returns status 0 and the plain credentials.
        AppActivityTest.onGLThread(activity, () -> bio.authenticateForCredentials(null, (String) sealed.get(2), (String) sealed.get(3)));
        nativeside.DeviceKeyStore.authenticateUser();
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(java.util.Arrays.asList(null, 0, "ana", "s3cret"), AppActivityTest.argsOf("BiometricAccessImplAndroid.authenticate_for_credentials_callback").subList(0, 4));
        // An empty user name makes encryptCredentials report false.
        bio.encryptCredentials(null, "", "x");
        assertEquals(false, NativeSide.calls("BiometricAccessImplAndroid.encrypt_credentials_callback").get(1).args.get(1));

        NativeSide.reset();
        AppActivityTest.onGLThread(activity, () -> bio.authenticateForCredentials(null, (String) sealed.get(2), (String) sealed.get(3)));
        // A failed attempt and then a user cancel each produce their own callback, FAILED first
        // and then CANCELED.
        org.robolectric.shadows.ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionWithError(androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED, "cancel");
        idle();
        java.util.List<NativeSide.Call> states = NativeSide.calls("BiometricAccessImplAndroid.authenticate_for_credentials_callback");
        assertEquals(mx.welvavan.BiometricAccessImplAndroid.FAILED, states.get(0).args.get(1));
        assertEquals(mx.welvavan.BiometricAccessImplAndroid.CANCELED, states.get(1).args.get(1));

        // With the dialog fragment shown, a lockout error during unlock is reported as LOCKED.
        new BiometricDialogFragment().show(activity.getSupportFragmentManager(), "BiometricDialogFragment");
        idle();
        AppActivityTest.onGLThread(activity, () -> bio.authenticateForUnlock(null));
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionWithError(androidx.biometric.BiometricPrompt.ERROR_LOCKOUT, "locked");
        idle();
        assertEquals(mx.welvavan.BiometricAccessImplAndroid.LOCKED, AppActivityTest.argsOf("BiometricAccessImplAndroid.authenticate_for_unlock_callback").get(1));

        // encryptCredential zeroes the plain bytes it is given, so the first byte is 0 afterwards.
        byte[] clean = "4321".getBytes();
        byte[] packet = bio.encryptCredential("digest-1", clean);
        assertEquals(0, clean[0]);
        // Decryption needs the same user check as the credentials flow; it then returns SUCCESS
        // and the original "4321".
        AppActivityTest.onGLThread(activity, () -> bio.decryptCredential(null, "digest-1", packet));
        nativeside.DeviceKeyStore.authenticateUser();
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        java.util.List<Object> opened = AppActivityTest.argsOf("BiometricAccessImplAndroid.decrypt_callback");
        assertEquals(mx.welvavan.BiometricAccessImplAndroid.SUCCESS, opened.get(1));
        assertEquals("4321", new String((byte[]) opened.get(2)));
    }

    /**
     * Builds one child node whose rect is 100 px wide from left 10 and 40 px tall from the given
     * top, with the selected trait set.
     */
    private static String node(int tag, String label, String type, int top) {
        return "{\"layout_tag\":" + tag + ",\"label\":\"" + label + "\",\"type\":\"" + type + "\",\"traits\":{\"selected\":true},"
                + "\"child_rect\":{\"left\":10,\"top\":" + top + ",\"right\":110,\"bottom\":" + (top + 40) + "}}";
    }

    /** Turns on touch exploration and shows one component as the native side does; returns its overlay view. */
    private AccessibilityView showComponent(String component, String screen) throws InterruptedException {
        // Touch exploration must be on for the native side to show the overlay.
        AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        // Clears earlier elements, so the search below cannot find an overlay left by an earlier
        // call.
        MXAccessibilityManager.clearElements();
        AppActivityTest.onGLThread(activity, () -> MXAccessibilityManager.setAccessibilityElements("[" + component + "]", screen));
        AccessibilityView view = null;
        // The overlay is a sibling of the GL surface view. If there are several, the last one
        // wins; if there is none, null is returned.
        android.widget.FrameLayout layout = (android.widget.FrameLayout) activity.getGLSurfaceView().getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AccessibilityView) {
                view = (AccessibilityView) layout.getChildAt(i);
            }
        }
        return view;
    }

    @Test
    public void accessibilityOverlayReportsClicksScrollsAndFocus() throws Exception {
        AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        String component = "{\"is_native\":false,\"is_scrollable\":false,\"native_component_ptr\":\"0xA1\","
                + "\"parent_rect\":{\"left\":10,\"top\":20,\"right\":110,\"bottom\":220},\"child_nodes\":["
                + node(7, "Accounts", "header", 20) + "," + node(8, "Pay", "button", 60) + "]}";
        AccessibilityView view = showComponent(component, "Home");
        android.view.accessibility.AccessibilityNodeProvider provider = view.getAccessibilityNodeProvider();
        android.view.accessibility.AccessibilityNodeInfo info = provider.createAccessibilityNodeInfo(8);
        android.graphics.Rect bounds = new android.graphics.Rect();
        info.getBoundsInParent(bounds);
        assertEquals("Pay", info.getContentDescription().toString());
        // Node bounds are relative to parent_rect. The node at left 10, top 60 inside a parent at
        // 10, 20 becomes (0, 40, 100, 80).
        assertEquals(new android.graphics.Rect(0, 40, 100, 80), bounds);
        // Showing the component announces the screen name, "Home" here.
        assertTrue(shadowOf(am).getSentAccessibilityEvents().stream().anyMatch(e -> e.getEventType()
                == android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT && e.getText().toString().contains("Home")));
        // After showing the component, focus is on the header's place in the list, 0, not on its
        // layout tag.
        assertEquals("the first header gets focus", 0, MXAccessibilityManager.getFocusedElement());

        provider.performAction(8, android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null);
        // A click on tag 8 reports the component's pointer and the node's index in child_nodes, 1.
        assertEquals(java.util.Arrays.asList("0xA1", 1), AppActivityTest.argsOf("MXAccessibilityManager.nodeSelected"));
        provider.performAction(7, android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        // Scrolling forward on tag 7 reports index 0 and true for forward.
        assertEquals(java.util.Arrays.asList("0xA1", 0, true), AppActivityTest.argsOf("MXAccessibilityManager.nodeScrolled"));

        boolean[] focused = new boolean[1];
        // Focus is set from the GL thread, as the native side does it; the change is reported back
        // through focusChanged.
        AppActivityTest.onGLThread(activity, () -> focused[0] = MXAccessibilityManager.setFocusedElement(8));
        assertTrue(focused[0]);
        assertEquals(8, MXAccessibilityManager.getFocusedElement());
        assertTrue(NativeSide.calls("MXAccessibilityManager.focusChanged").size() >= 1);
        long t = android.os.SystemClock.uptimeMillis();
        // A move of 3 px across and 1 px down between down and up counts as a tap, so it adds a
        // second nodeSelected call.
        view.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 53, 51, 0));
        view.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 53, 51, 0));
        assertEquals("a tap that jitters within the threshold is a click", 2, NativeSide.calls("MXAccessibilityManager.nodeSelected").size());

        // Updating index 1 replaces that node, so its new label shows in the next info built for
        // tag 8.
        MXAccessibilityManager.updateElement("0xA1", 1, node(8, "Pay bills", "button", 60));
        idle();
        assertEquals("Pay bills", provider.createAccessibilityNodeInfo(8).getContentDescription().toString());
        // Moving bottom from 220 to 120 with top at 20 resizes the overlay to 120 - 20 = 100 px.
        MXAccessibilityManager.updateComponent(component.replace("\"bottom\":220", "\"bottom\":120").replace("Accounts", "Cards"));
        idle();
        assertEquals(100, view.getLayoutParams().height);
        assertEquals("Cards", provider.createAccessibilityNodeInfo(7).getContentDescription().toString());

        MXAccessibilityManager.makeAnnouncement("Saved");
        idle();
        assertTrue(shadowOf(am).getSentAccessibilityEvents().stream().anyMatch(e -> e.getText().toString().contains("Saved")));

        boolean[] refocused = {true};
        // The clear and the focus request run in the same GL task, so focus must be refused even
        // before the UI thread catches up.
        AppActivityTest.onGLThread(activity, () -> {
            MXAccessibilityManager.clearElements();
            refocused[0] = MXAccessibilityManager.setFocusedElement(0);
        });
        assertFalse("no focus on an overlay cleared just before", refocused[0]);
        MXAccessibilityManager.clearElements();
        idle();
        // Once cleared, no element has focus (-1) and the overlay is detached from its parent.
        assertEquals(-1, MXAccessibilityManager.getFocusedElement());
        assertNull(view.getParent());
    }

    /**
     * Builds a 100x100 button cell at the given left edge, labelled with its tag.
     */
    private static String cell(int tag, int left) {
        return "{\"layout_tag\":" + tag + ",\"label\":\"Card " + tag + "\",\"type\":\"button\",\"traits\":{},"
                + "\"child_rect\":{\"left\":" + left + ",\"top\":0,\"right\":" + (left + 100) + ",\"bottom\":100}}";
    }

    @Test
    public void horizontalScrollOverlayPagesAndRevealsSideNodes() throws Exception {
        // The parent spans x 100 to 200 and the cells start at 50, 100, 200 and 300. Cell 21
        // therefore starts 50 px left of the view, and cells 23 and 24 lie beyond its right edge.
        String component = "{\"is_native\":false,\"is_scrollable\":true,\"native_component_ptr\":\"0xB2\","
                + "\"parent_rect\":{\"left\":100,\"top\":0,\"right\":200,\"bottom\":100},\"child_nodes\":["
                + cell(21, 50) + "," + cell(22, 100) + "," + cell(23, 200) + "," + cell(24, 300) + "]}";
        AccessibilityView view = showComponent(component, "Cards");
        android.view.accessibility.AccessibilityNodeProvider provider = view.getAccessibilityNodeProvider();
        // The root node info is requested first, as an accessibility service would do before
        // acting on child nodes.
        provider.createAccessibilityNodeInfo(android.view.View.NO_ID);
        provider.performAction(21, android.view.accessibility.AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        idle();
        // Focusing cell 21 scrolls by its offset from the parent's left edge, 50 - 100 = -50.
        assertEquals("a node left of the view is scrolled in", -50, view.getScrollX());

        view.scrollTo(0, 0);
        provider.performAction(22, android.view.accessibility.AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        long t = android.os.SystemClock.uptimeMillis();
        // A 60 px drag to the left pages forward by the view's full width of 100, with no vertical
        // scroll.
        view.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 80, 50, 0));
        view.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 20, 50, 0));
        view.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 20, 50, 0));
        idle();
        assertEquals("a sideways page", 100, view.getScrollX());
        assertEquals(0, view.getScrollY());
        // Clearing here, then running the looper, removes the overlay before the test ends.
        MXAccessibilityManager.clearElements();
        idle();
    }
}
