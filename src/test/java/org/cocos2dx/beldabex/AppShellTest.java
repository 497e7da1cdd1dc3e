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
import java.time.Duration;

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
    private AppActivity activity;

    @Before
    public void setUp() {
        NativeSide.reset();
        activity = AppActivityTest.launch(null, null).get();
        NativeSide.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private Intent nextStarted() {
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
        double expected = Math.hypot((double) dm.widthPixels / dm.densityDpi, (double) dm.heightPixels / dm.densityDpi);
        assertEquals(expected, AppActivity.screenDiagonalInches(), 1e-9);

        AppActivity.lockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        AppActivity.unlockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isKeyboardShowing());
        assertEquals(0, activity.getKeypadLocation());
        assertNotNull(Info.getFriendlyDeviceName());
    }

    @Test
    public void settingsAndLocalizedStrings() {
        AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        SettingsManager.refreshAccessibility();
        assertEquals(true, AppActivityTest.argsOf("SettingsManager.accessibilityStateChanged").get(0));
        assertTrue(SettingsManager.isAccessibilityEnabled());

        SettingsManager.gotoSettings(0);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.cocos2dx.beldabex", settings.getData().toString());

        assertEquals("Notifications", LocalizedStrings.localize("notification_channel_name"));
        assertThrows(IllegalArgumentException.class, () -> LocalizedStrings.localize("no_such_key"));
    }

    @Test
    public void shareFileShareUrlAndLaunchApp() throws Exception {
        File source = new File(activity.getCacheDir(), "statement.txt");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write("balance".getBytes());
        }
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
        activity.addFragmentWithTag(fragment, "PANEL", 0, 40, new FragmentTouchCallback() {
            @Override
            public Void call() {
                return null;
            }
        });
        idle();
        assertTrue(fragment.isAdded());
        FragmentContainer container = activity.getFragmentContainer("PANEL");
        AppActivityTest.argsOf("AppActivity.getNewLayoutID");
        assertEquals(container, activity.findViewById(container.getId()));

        activity.updateFragmentSize("PANEL", 5, 60, 100, 100);
        idle();
        assertEquals(60, ((android.widget.FrameLayout.LayoutParams) container.getLayoutParams()).topMargin);

        activity.hideFragmentWithTag("PANEL");
        idle();
        assertTrue(fragment.isHidden());
        activity.showFragmentWithTag("PANEL");
        idle();
        assertFalse(fragment.isHidden());

        activity.removeFragmentWithTag("PANEL", false);
        idle();
        assertFalse(fragment.isAdded());
        assertNull(container.getParent());
        assertNull(activity.getFragmentContainer("PANEL"));
    }

    @Test
    public void clipboardCopy() {
        DeviceClipboardImplAndroid.getInstance().copyToClipboard(null, "IBAN 123");
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("IBAN 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(true, AppActivityTest.argsOf("DeviceClipboardImplAndroid.copy_to_clipboard_callback").get(1));
    }

    @Test
    public void locationFoundDeniedAndDirections() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MXLocationManager.getInstance().getLocation();
        assertEquals(1, NativeSide.calls("MXLocationManager.locationDenied").size());
        assertEquals(1, NativeSide.calls("MXLocationManager.locationFailed").size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.3);
        fix.setLongitude(-157.8);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MXLocationManager.getInstance().getLocation();
        assertEquals("21.3", AppActivityTest.argsOf("MXLocationManager.locationFound").get(0));
        assertEquals("21.3", Info.getLatitude());
        assertEquals("-157.8", Info.getLongitude());

        MXLocationManager.getInstance().gotoMapsApp(21.5f, -157.5f);
        assertEquals("https://maps.google.com/maps?daddr=21.500000,-157.500000", nextStarted().getData().toString());
    }

    @Test
    public void cameraPermissionAndPictures() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.requestCameraPermission();
        assertEquals(1, NativeSide.calls("CameraManager.permissionGranted").size());
        activity.onRequestPermissionsResult(1337, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, NativeSide.calls("CameraManager.permissionDenied").size());

        CameraAppImplAndroid.getInstance().takePicture(null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().getAction());
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        activity.onActivityResult(AppActivity.TAKE_PICTURE, android.app.Activity.RESULT_OK, result);
        byte[] jpeg = (byte[]) AppActivityTest.argsOf("CameraAppImplAndroid.take_picture_callback").get(1);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void localNotificationsScheduleDeliverCancel() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("notification_channel_01"));

        NotificationManagerImplAndroid.getInstance().scheduleNotification(null, "Bill due", "Pay today", "beldabex://bills", 60);
        assertEquals(60_000L, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        Notification notification = NotificationManagerImplAndroid.getInstance().buildNotification("Bill due", "Pay today", null, activity);
        Intent delivered = new Intent().putExtra(NotificationBroadcastReceiver.NOTIFICATION_EXTRA, notification)
                .putExtra(NotificationBroadcastReceiver.NOTIFICATION_ID_EXTRA, 7);
        new NotificationBroadcastReceiver().onReceive(activity, delivered);
        assertEquals("Bill due", shadowOf(notifications).getNotification(7).extras.getString(Notification.EXTRA_TITLE));

        NotificationManagerImplAndroid.getInstance().cancelScheduledNotifications(null);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void fraudBlackboxAfterSetActivity() {
        MXIovation.setActivity(activity);
        String token = MXIovation.getInstance().get_blackbox_token();
        String facts = new String(android.util.Base64.decode(token.substring(4), android.util.Base64.URL_SAFE));
        assertTrue(facts.startsWith("YOUR_SUBSCRIBER_KEY;org.cocos2dx.beldabex;"));
    }
}
