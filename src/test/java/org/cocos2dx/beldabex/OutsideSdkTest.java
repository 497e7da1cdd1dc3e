/*
 * Robolectric tests that drive the app's analytics, attribution and push wrappers (MXFirebase,
 * MXAppsflyer, FirebaseMessagingListenerService, NotificationManagerImplAndroid) and check what
 * each hands on: Firebase events land in AnalyticsRecorder, AppsFlyer sends show up in
 * Robolectric's captured log, native-bridge calls are read back from NativeSide, and posted
 * notifications from the shadow NotificationManager. Every test starts from a freshly launched
 * AppActivity. The tests run in name order, so the deep link test runs before the events test.
 */
package org.cocos2dx.beldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;

import mx.welvavan.NotificationManagerImplAndroid;
import nativeside.NativeSide;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * AppsFlyer follows the activities of the application it was first started with, for the life of
 * the process, so the deep link test, which needs that, starts it first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OutsideSdkTest {
    /**
     * Kept alongside the activity because the deep link test drives the lifecycle (pause, stop,
     * new intent, restart) through it.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        // The shared helper launches a fresh AppActivity for each test; both arguments are passed
        // as null here.
        controller = AppActivityTest.launch(null, null);
        activity = controller.get();
        // NativeSide is reset after the launch, so whatever the launch did to it does not carry
        // into the checks below.
        NativeSide.reset();
    }

    /**
     * Advances both clocks together: each round idles the paused main looper by 100 ms and then
     * sleeps 100 ms of real time, so posted main-thread work and work on other threads can both
     * progress; settle(2) is 20 rounds, about two seconds of each.
     */
    private void settle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** AppsFlyer sends on its own threads, and its debug log names each event it sends. */
    private boolean appsFlyerSent(String event) throws InterruptedException {
        // Polls at most five times with a one-second settle between misses, so an event that never
        // appears costs about five seconds before false is returned.
        for (int second = 0; second < 5; second++) {
            // Matches on the end of the message, so a line for a different event name does not
            // count.
            if (org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("sendTrackingWithEvent: " + event))) {
                return true;
            }
            settle(1);
        }
        return false;
    }

    @Test
    public void eventsReachFirebaseAndAppsFlyer() throws Exception {
        // The recorder's list is static and outlives each test, so it is cleared to make the
        // indices below start at this test's first event.
        AnalyticsRecorder.events.clear();
        MXFirebase firebase = MXFirebase.getInstance();
        firebase.initialize(null);
        firebase.setUserId(null, "user-7");
        firebase.logEvent(null, "messenger", "messenger_engage", "c-42");
        firebase.logEvent(null, "home", "open", "");
        firebase.logScreenView(null, "Accounts");
        firebase.logTimedEvent(null, "transfer", "transfer_done", 1500L);
        // Only the newest user id is checked, because that list is not cleared and may still hold
        // ids from earlier work.
        assertEquals("user-7", AnalyticsRecorder.userIds.get(AnalyticsRecorder.userIds.size() - 1));
        List<Object[]> events = AnalyticsRecorder.events;
        // Each recorded entry is {event name, Bundle}, in call order: 0 messenger_engage, 1 open,
        // 2 screen_view, 3 transfer_done.
        Bundle engage = (Bundle) events.get(0)[1];
        assertEquals("messenger_engage", events.get(0)[0]);
        assertEquals("c-42", engage.getString("value"));
        // The value "c-42" appears under both keys for this messenger event.
        assertEquals("c-42", engage.getString("conversation_id"));
        // An empty value string leaves no "value" key in the bundle at all.
        assertFalse(((Bundle) events.get(1)[1]).containsKey("value"));
        assertEquals("screen_view", events.get(2)[0]);
        assertEquals("Accounts", ((Bundle) events.get(2)[1]).getString("screen_name"));
        // The duration given to logTimedEvent arrives as a long under "interval".
        assertEquals(1500L, ((Bundle) events.get(3)[1]).getLong("interval"));

        MXAppsflyer.setActivity(activity);
        MXAppsflyer.getInstance().initialize(null, "DEV-KEY");
        // Debug logging is turned on so the send lines that appsFlyerSent searches for are
        // written.
        com.appsflyer.AppsFlyerLib.getInstance().setDebugLog(true);
        MXAppsflyer.getInstance().logEvent("transfer", "{\"amount\":5}");
        // A value that is not JSON must still produce a send for its event.
        MXAppsflyer.getInstance().logEvent("login", "not json");
        assertTrue(appsFlyerSent("transfer"));
        assertTrue(appsFlyerSent("login"));
    }

    @Test
    public void deepLinkReachesListenersUniversalLinkAndRoute() throws Exception {
        MXAppsflyer.setActivity(activity);
        MXAppsflyer.getInstance().initialize(null, "DEV-KEY");
        String link = "https://bank.test/open?deep_link_value=plugins/Transfers&campaign=spring";
        // Gives AppsFlyer time to start before the link arrives.
        settle(2);
        // Stopping, delivering a new VIEW intent and restarting mimics the app being brought back
        // from the background by a link.
        controller.pause().stop();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        controller.restart().start().resume();
        // Waits up to ten seconds, one settle at a time, for the route call to appear.
        long deadline = System.currentTimeMillis() + 10_000;
        while (NativeSide.calls("AppActivity.navigateDeepLinkRoute").isEmpty() && System.currentTimeMillis() < deadline) {
            settle(1);
        }

        // The universal link handler receives the link exactly as it came in.
        assertEquals(link, AppActivityTest.argsOf("AppActivity.handleUniversalLink").get(0));
        String route = (String) AppActivityTest.argsOf("AppActivity.navigateDeepLinkRoute").get(0);
        assertTrue(route, route.startsWith("scheme://plugins/Transfers?"));
        assertTrue(route, route.contains("campaign=spring&"));
    }

    @Test
    public void pushTokenMessageAndRegistration() {
        // Robolectric creates and attaches the service so its callbacks can be called directly.
        FirebaseMessagingListenerService service = Robolectric.setupService(FirebaseMessagingListenerService.class);
        service.onNewToken("fcm-token-1");
        // The token is the second argument of the refresh call to the native side.
        assertEquals("fcm-token-1", AppActivityTest.argsOf("NotificationManagerImplAndroid.token_refreshed").get(1));
        NotificationManagerImplAndroid push = NotificationManagerImplAndroid.getInstance();
        assertEquals("fcm-token-1", push.getToken(null));

        service.onMessageReceived(new RemoteMessage.Builder("bank@fcm.test")
                .addData("payload", "{\"conversationId\":\"9\"}").addData("message", "New reply").build());
        // A message with no data must post nothing, so the count below stays at one.
        service.onMessageReceived(new RemoteMessage.Builder("bank@fcm.test").build());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New reply", posted.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the app's own scheme at the Messenger screen.
        assertEquals("beldabex://navigate?screen=plugins/Messenger",
                shadowOf(posted.contentIntent).getSavedIntent().getData().toString());

        push.registerForRemoteNotification(null);
        // Registering asks for the notification permission with request code 1342, which the two
        // results below reuse.
        assertEquals(1342, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1342, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant passes the stored token on to the native side.
        assertEquals("fcm-token-1", AppActivityTest.argsOf("NotificationManagerImplAndroid.permissionWasGranted").get(0));
        activity.onRequestPermissionsResult(1342, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial is reported once, with no token.
        assertEquals(1, NativeSide.calls("NotificationManagerImplAndroid.permissionDenied").size());
    }
}
