/*
 * Forwards analytics calls to Firebase Analytics through one shared, static FirebaseAnalytics
 * handle. onCreate stores the context and initialize builds the handle from it. The setUserId and
 * log methods then use that handle, so they must not be called before initialize.
 */
package org.cocos2dx.beldabex;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MXFirebase extends Application {
    private static final String LOG_TAG = "MXFirebase";

    protected static Context context = null;

    protected CallbackGuard mCallbackGuard;

    /**
     * This is a pointer to an instance of this class.
     */
    protected static MXFirebase instance = null;

    protected static FirebaseAnalytics firebaseAnalytics;

    public static void onCreate(Context app) {
        context = app;
    }

    public static void setActivity(AppActivity activity) {

    }

    public static synchronized MXFirebase getInstance(){
        if (instance == null)
            instance = new MXFirebase();
        return instance;
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Initialize
     */
    public void initialize(CallbackGuard callbackGuard) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void setUserId(CallbackGuard callbackGuard, String userId) {
        firebaseAnalytics.setUserId(userId);
    }

    /**
     * Example: category chat, name messenger_engage and id 42 send category=chat, value=42 and
     * conversation_id=42; any other name sends only category and value.
     */
    public void logEvent(CallbackGuard callbackGuard, String category, String eventName, String eventId) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        // eventId must not be null; an empty string leaves out "value".
        if (!eventId.isEmpty()){
            bundle.putString("value",eventId);
        }
        if (eventName.equals("messenger_engage")) {
            if (!eventId.isEmpty()) {
                bundle.putString("conversation_id", eventId);
            }
        }
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    public void logScreenView(CallbackGuard callbackGuard, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        // Logged as a plain event named screen_view with a screen_name parameter.
        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    public void logTimedEvent(CallbackGuard callbackGuard, String category, String eventName, long interval) {
        Bundle bundle = new Bundle();
        // The interval travels as a long parameter next to category; nothing here measures time,
        // so the caller supplies the elapsed value.
        bundle.putLong("interval", interval);
        bundle.putString("category", category);
        firebaseAnalytics.logEvent(eventName, bundle);
    }
}
