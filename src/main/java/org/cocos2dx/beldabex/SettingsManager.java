/*
 * Tracks whether accessibility with touch exploration is on and pushes each change to native code
 * through a callback. It also opens this app's system settings page, checks for telephony support
 * and reads the HTTP user agent. setActivity must be called first, because refreshAccessibility,
 * gotoSettings and canMakePhonecall all read the stored context.
 */
package org.cocos2dx.beldabex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

public class SettingsManager {

    static private Context context;
    /**
     * Because the flag starts false, the first refresh calls native code only if accessibility is
     * already on at startup.
     */
    static private boolean accessibilityEnabled = false; // always set by refreshAccessibility

    static void setActivity(final Context activityArg) {
        context = activityArg;

        // Reads the current state before the listeners are registered, so later events are
        // compared against a known value.
        refreshAccessibility();

        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        am.addAccessibilityStateChangeListener(new AccessibilityManager.AccessibilityStateChangeListener() {
            @Override
            public void onAccessibilityStateChanged(boolean accessibilityEnabled) {
                refreshAccessibility();
            }
        });

        am.addTouchExplorationStateChangeListener(new AccessibilityManager.TouchExplorationStateChangeListener() {
            @Override
            public void onTouchExplorationStateChanged(boolean touchExplorationEnabled) {
                refreshAccessibility();
            }
        });
    }

    public static void refreshAccessibility() {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both conditions must hold. For example, accessibility on with touch exploration off
        // yields false.
        boolean newAccessibilityEnabled = am.isEnabled() && am.isTouchExplorationEnabled();

        // Native code is told only on a real transition, so repeated events carrying the same
        // state are ignored.
        if (newAccessibilityEnabled != accessibilityEnabled) {
            accessibilityEnabled = newAccessibilityEnabled;
            accessibilityStateChanged(accessibilityEnabled);
        }
    }

    public static void gotoSettings(int value) {
        switch (value) {
            // Every value takes this branch, so the argument does not change the outcome.
            default:
                // Open application settings
                Intent appSettings = new Intent();
                appSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appSettings.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(appSettings);
                break;
        }
    }

    public static boolean canMakePhonecall() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static String getUserAgentHeader() {
        return System.getProperty("http.agent");
    }

    public static boolean isAccessibilityEnabled() {
        return accessibilityEnabled;
    }

    static protected native void accessibilityStateChanged(boolean value);
}
