/*
 * Shared launch and wait helpers for the Robolectric suite, and a check that a launch intent's
 * link and route reach the native side. launch builds AppActivity from a VIEW intent and then runs
 * the main looper. onGLThread runs work on the GL thread and keeps pumping the main looper until
 * that work ends. argsOf requires a native call to have happened exactly once and returns its
 * arguments. Other test classes use these helpers, so a change here affects the whole suite.
 */
package org.cocos2dx.beldabex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Before
    public void setUp() {
        // Clears the recorded native calls, so the exactly-once checks in argsOf count only this
        // test's calls.
        NativeSide.reset();
    }

    static ActivityController<AppActivity> launch(String url, String route) {
        // Robolectric gives each test new app directories, while FileProvider keeps the roots it
        // resolved first for the life of the process.
        try {
            // If the private field cannot be found or read, the launch fails at once through the
            // AssertionError below.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A null url gives an intent with no data, which other tests use for a plain launch.
        Intent intent = new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url));
        if (route != null) {
            intent.putExtra("route", route);
        }
        // setup takes the activity through create, start and resume, as a real launch does.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Moves the paused main looper's clock on by two seconds and runs every task due in that
        // time, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Runs a request as the native side makes it, from the GL thread, then lets the UI thread catch up. */
    static void onGLThread(AppActivity activity, Runnable request) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The latch is counted down only after the request returns, so the wait below covers the
        // whole request.
        activity.runOnGLThread(() -> {
            request.run();
            done.countDown();
        });
        // The wait is limited to five seconds of real time, and the main looper is pumped on each
        // 10 ms poll. That way any task the GL work posts to the UI thread can run while the test
        // waits.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.await(10, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            org.junit.Assert.assertTrue("GL thread request finished", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs anything the request scheduled with a delay.
        idle();
    }

    static List<Object> argsOf(String name) {
        List<NativeSide.Call> calls = NativeSide.calls(name);
        // Exactly one call is required, so both a missing callback and a repeated callback fail
        // here.
        assertEquals(name + " calls", 1, calls.size());
        return calls.get(0).args;
    }

    @Test
    public void launchHandsLinkLocationAndRouteToNativeSide() {
        // The link is given as the intent's data and the route as its "route" extra.
        launch("https://example.test/accounts?id=7", "plugins/Transfers");

        assertEquals("https://example.test/accounts?id=7", argsOf("AppActivity.handleUniversalLink").get(0));
        assertEquals("https://example.test/accounts?id=7", argsOf("AppActivity.setLaunchLocation").get(0));
        assertEquals("plugins/Transfers", argsOf("AppActivity.navigateDeepLinkRoute").get(0));
        // Only checks that the start event fired once; its arguments are not inspected.
        argsOf("AppActivity.fireAppStartEvent");
    }
}
