/*
 * Stand-in for the app's native side (the C++ game code behind libbeldabex), which is not in this
 * project. Robolectric instruments the app's packages (robolectric.properties), so loading the
 * library is a no-op, and these shadows implement every native method: each call is printed as it
 * happens and kept in one log that code can read back. A method that returns something answers
 * what a test set with setAnswer, else a plain value (false, 0, ""); getNewLayoutID answers a fresh
 * view id each call.
 */
package nativeside;

import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each shadow method passes its qualified name and arguments to call, which appends one Call to
 * the shared log and returns that name, so a shadow that must return something chains it straight
 * into answer, which looks the name up among the values set with setAnswer. answer casts
 * unchecked, so a value set with the wrong type fails only in the caller. calls gives a copy of
 * the log, and calls(name) filters it in the order the calls were made. Every method that reads or
 * writes the log or the answers is synchronized. Only decrypt_callback logs a clone of its byte
 * array; the other array arguments are logged as the same array the caller passed. The log and the
 * answers stay until reset clears both.
 */
public final class NativeSide {
    private static final List<Call> CALLS = new ArrayList<>();
    private static final Map<String, Object> ANSWERS = new HashMap<>();

    private NativeSide() {
    }

    /**
     * One native call: the class and method ("AppActivity.setLaunchLocation") and its arguments.
     */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    public static synchronized String call(String name, Object... args) {
        Call call = new Call(name, args);
        CALLS.add(call);
        System.out.println("native <- " + call);
        return name;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T answer(String name, T fallback) {
        return ANSWERS.containsKey(name) ? (T) ANSWERS.get(name) : fallback;
    }

    public static synchronized void setAnswer(String name, Object value) {
        ANSWERS.put(name, value);
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(CALLS);
    }

    /**
     * The calls of one method, oldest first.
     */
    public static synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : CALLS) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    public static synchronized void reset() {
        CALLS.clear();
        ANSWERS.clear();
    }

    @Implements(org.cocos2dx.beldabex.AppActivity.class)
    public static class ShadowAppActivity extends org.robolectric.shadows.ShadowActivity {
        @Implementation
        protected void handleUniversalLink(String url) {
            NativeSide.call("AppActivity.handleUniversalLink", url);
        }

        @Implementation
        protected void markTime() {
            NativeSide.call("AppActivity.markTime");
        }

        @Implementation
        protected int getNewLayoutID() {
            NativeSide.call("AppActivity.getNewLayoutID");
            return View.generateViewId();
        }

        @Implementation
        protected void setLaunchLocation(String location) {
            NativeSide.call("AppActivity.setLaunchLocation", location);
        }

        @Implementation
        protected void setProxy(String host, String port) {
            NativeSide.call("AppActivity.setProxy", host, port);
        }

        @Implementation
        protected void setAppiumxServer(String host) {
            NativeSide.call("AppActivity.setAppiumxServer", host);
        }

        @Implementation
        protected void fireAppStartEvent() {
            NativeSide.call("AppActivity.fireAppStartEvent");
        }

        @Implementation
        protected static void navigateDeepLinkRoute(String deepLinkRoute) {
            NativeSide.call("AppActivity.navigateDeepLinkRoute", deepLinkRoute);
        }
    }

    @Implements(org.cocos2dx.beldabex.SettingsManager.class)
    public static class ShadowSettingsManager {
        @Implementation
        protected static void accessibilityStateChanged(boolean value) {
            NativeSide.call("SettingsManager.accessibilityStateChanged", value);
        }
    }

    @Implements(org.cocos2dx.beldabex.MXLocationManager.class)
    public static class ShadowMXLocationManager {
        @Implementation
        protected void permissionGranted() {
            NativeSide.call("MXLocationManager.permissionGranted");
        }

        @Implementation
        protected void permissionDenied() {
            NativeSide.call("MXLocationManager.permissionDenied");
        }

        @Implementation
        protected void locationFound(String latitude, String longitude) {
            NativeSide.call("MXLocationManager.locationFound", latitude, longitude);
        }

        @Implementation
        protected void locationDenied() {
            NativeSide.call("MXLocationManager.locationDenied");
        }

        @Implementation
        protected void locationDisabled() {
            NativeSide.call("MXLocationManager.locationDisabled");
        }

        @Implementation
        protected void locationFailed() {
            NativeSide.call("MXLocationManager.locationFailed");
        }
    }

    @Implements(org.cocos2dx.beldabex.MXApiguard.class)
    public static class ShadowMXApiguard {
        @Implementation
        protected void get_headers_callback(org.cocos2dx.beldabex.CallbackGuard callbackObj, String response) {
            NativeSide.call("MXApiguard.get_headers_callback", callbackObj, response);
        }
    }

    @Implements(org.cocos2dx.beldabex.MXAccessibilityManager.class)
    public static class ShadowMXAccessibilityManager {
        @Implementation
        protected static void focusChanged() {
            NativeSide.call("MXAccessibilityManager.focusChanged");
        }

        @Implementation
        protected static void nodeSelected(String nativeComponentPtr, int index) {
            NativeSide.call("MXAccessibilityManager.nodeSelected", nativeComponentPtr, index);
        }

        @Implementation
        protected static String nodeScrolled(String nativeComponentPtr, int index, boolean forwardDirection) {
            return NativeSide.answer(NativeSide.call("MXAccessibilityManager.nodeScrolled", nativeComponentPtr, index, forwardDirection), "");
        }

        @Implementation
        protected static void viewScrolled(String nativeComponentPtr, int scrollX, int scrollY) {
            NativeSide.call("MXAccessibilityManager.viewScrolled", nativeComponentPtr, scrollX, scrollY);
        }
    }

    @Implements(org.cocos2dx.beldabex.CameraManager.class)
    public static class ShadowCameraManager {
        @Implementation
        protected void permissionGranted() {
            NativeSide.call("CameraManager.permissionGranted");
        }

        @Implementation
        protected void permissionDenied() {
            NativeSide.call("CameraManager.permissionDenied");
        }
    }

    @Implements(org.cocos2dx.beldabex.MXWebViewHelper.class)
    public static class ShadowMXWebViewHelper {
        @Implementation
        protected static boolean shouldStartLoading(int index, String url) {
            return NativeSide.answer(NativeSide.call("MXWebViewHelper.shouldStartLoading", index, url), false);
        }

        @Implementation
        protected static void didFinishLoading(int index, String url) {
            NativeSide.call("MXWebViewHelper.didFinishLoading", index, url);
        }

        @Implementation
        protected static void didFailLoading(int index, String url) {
            NativeSide.call("MXWebViewHelper.didFailLoading", index, url);
        }

        @Implementation
        protected static void onJsCallback(int index, String message) {
            NativeSide.call("MXWebViewHelper.onJsCallback", index, message);
        }

        @Implementation
        protected static void didReceiveTitle(int index, String title) {
            NativeSide.call("MXWebViewHelper.didReceiveTitle", index, title);
        }
    }

    @Implements(mx.welvavan.BiometricAccessImplAndroid.class)
    public static class ShadowBiometricAccessImplAndroid {
        @Implementation
        protected void encrypt_credentials_callback(org.cocos2dx.beldabex.CallbackGuard callbackGuard, boolean result, String login, String password) {
            NativeSide.call("BiometricAccessImplAndroid.encrypt_credentials_callback", callbackGuard, result, login, password);
        }

        @Implementation
        protected void authenticate_for_credentials_callback(org.cocos2dx.beldabex.CallbackGuard callbackGuard, int authenticationState, String login, String password) {
            NativeSide.call("BiometricAccessImplAndroid.authenticate_for_credentials_callback", callbackGuard, authenticationState, login, password);
        }

        @Implementation
        protected void authenticate_for_unlock_callback(org.cocos2dx.beldabex.CallbackGuard callbackGuard, int authenticationState) {
            NativeSide.call("BiometricAccessImplAndroid.authenticate_for_unlock_callback", callbackGuard, authenticationState);
        }

        @Implementation
        protected void decrypt_callback(org.cocos2dx.beldabex.CallbackGuard callbackGuard, int authenticationState, byte[] data) {
            NativeSide.call("BiometricAccessImplAndroid.decrypt_callback", callbackGuard, authenticationState, data == null ? null : data.clone());
        }
    }

    @Implements(mx.welvavan.CameraAppImplAndroid.class)
    public static class ShadowCameraAppImplAndroid {
        @Implementation
        protected void take_picture_callback(org.cocos2dx.beldabex.CallbackGuard callbackGuard, byte[] pictureBuffer, long size) {
            NativeSide.call("CameraAppImplAndroid.take_picture_callback", callbackGuard, pictureBuffer, size);
        }

        @Implementation
        protected void choose_picture_callback(org.cocos2dx.beldabex.CallbackGuard callbackGuard, byte[] pictureBuffer, long size) {
            NativeSide.call("CameraAppImplAndroid.choose_picture_callback", callbackGuard, pictureBuffer, size);
        }
    }

    @Implements(mx.welvavan.ContactsAccessImplAndroid.class)
    public static class ShadowContactsAccessImplAndroid {
        @Implementation
        protected void get_contacts_callback(org.cocos2dx.beldabex.CallbackGuard callback, String serialized_contacts) {
            NativeSide.call("ContactsAccessImplAndroid.get_contacts_callback", callback, serialized_contacts);
        }

        @Implementation
        protected void request_permission_callback(org.cocos2dx.beldabex.CallbackGuard callback, boolean is_permission_granted) {
            NativeSide.call("ContactsAccessImplAndroid.request_permission_callback", callback, is_permission_granted);
        }
    }

    @Implements(mx.welvavan.CookieManagerImplAndroid.class)
    public static class ShadowCookieManagerImplAndroid {
        @Implementation
        protected void set_cookie_callback(org.cocos2dx.beldabex.CallbackGuard callback, boolean success) {
            NativeSide.call("CookieManagerImplAndroid.set_cookie_callback", callback, success);
        }

        @Implementation
        protected void accept_third_party_cookies_callback(org.cocos2dx.beldabex.CallbackGuard callback, boolean success) {
            NativeSide.call("CookieManagerImplAndroid.accept_third_party_cookies_callback", callback, success);
        }
    }

    @Implements(mx.welvavan.DeviceClipboardImplAndroid.class)
    public static class ShadowDeviceClipboardImplAndroid {
        @Implementation
        protected void copy_to_clipboard_callback(org.cocos2dx.beldabex.CallbackGuard callback, boolean success) {
            NativeSide.call("DeviceClipboardImplAndroid.copy_to_clipboard_callback", callback, success);
        }
    }

    @Implements(mx.welvavan.SpeechRecognitionImplAndroid.class)
    public static class ShadowSpeechRecognitionImplAndroid {
        @Implementation
        protected void recognition_result(org.cocos2dx.beldabex.CallbackGuard callback, String values, boolean isFinal) {
            NativeSide.call("SpeechRecognitionImplAndroid.recognition_result", callback, values, isFinal);
        }

        @Implementation
        protected void request_permission_callback(org.cocos2dx.beldabex.CallbackGuard callback, boolean isGranted) {
            NativeSide.call("SpeechRecognitionImplAndroid.request_permission_callback", callback, isGranted);
        }
    }

    @Implements(mx.welvavan.NotificationManagerImplAndroid.class)
    public static class ShadowNotificationManagerImplAndroid {
        @Implementation
        protected void token_refreshed(org.cocos2dx.beldabex.CallbackGuard callback, String token) {
            NativeSide.call("NotificationManagerImplAndroid.token_refreshed", callback, token);
        }

        @Implementation
        protected boolean isPushEnabled() {
            return NativeSide.answer(NativeSide.call("NotificationManagerImplAndroid.isPushEnabled"), false);
        }

        @Implementation
        protected void permissionWasGranted(String token) {
            NativeSide.call("NotificationManagerImplAndroid.permissionWasGranted", token);
        }

        @Implementation
        protected void permissionDenied() {
            NativeSide.call("NotificationManagerImplAndroid.permissionDenied");
        }

        @Implementation
        protected boolean areBadgesEnabled() {
            return NativeSide.answer(NativeSide.call("NotificationManagerImplAndroid.areBadgesEnabled"), false);
        }
    }
}
