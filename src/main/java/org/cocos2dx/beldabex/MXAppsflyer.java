/*
 * Connects the app to the AppsFlyer SDK for start-up, event logging and deep links. onCreate or
 * setActivity must store a context before initialize runs, because initialize reads it. onCreate
 * also registers the shared instance as an intent listener and subscribes a deep-link listener.
 * Each intent later passed to onIntent goes to the SDK, which reports any found link back to that
 * listener. The listener then turns the link's click-event data into a route string for
 * AppActivity.navigateDeepLinkRoute.
 */
package org.cocos2dx.beldabex;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MXAppsflyer implements IntentListener{

    private static final String LOG_TAG = "MXAppsflyer";

    /**
     * This is a pointer to an instance of AppActivity.
     */
    protected static AppActivity appActivity = null;

    protected CallbackGuard mCallbackGuard;

    /**
     * This is a pointer to an instance of this class.
     */
    protected static MXAppsflyer instance = null;

    /**
     * This is a pointer we need for many Android SDK functions to get permissions
     * and such.
     */
    protected static Context appContext = null;

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Creates the single instance on first call; synchronized so concurrent first calls share one
     * object, the same one onCreate registers as the intent listener.
     */
    public static synchronized MXAppsflyer getInstance(){
        if (instance == null)
            instance = new MXAppsflyer();

        return instance;
    }

    public static void onCreate(Context context){
        setContext(context)  ;

        AppActivity.addIntentListener(getInstance());

        AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener() {
             @Override
             public void onDeepLinking(DeepLinkResult deepLinkResult) {
                 DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
                 // Results with any status other than FOUND are ignored without logging.
                 if (dlStatus == DeepLinkResult.Status.FOUND) {
                     DeepLink deepLinkObj = deepLinkResult.getDeepLink();
                     try {
                         JSONObject clickEvent = deepLinkObj.getClickEvent();
                         Iterator<String> keys = clickEvent.keys();
                         StringBuilder sb = new StringBuilder();
                         sb.append("?");
                         String key;
                         while(keys.hasNext()) {
                             key = keys.next();
                             // Every click-event key, deep_link_value included, becomes a query
                             // pair in the JSON object's iteration order, each followed by '&', so
                             // the query always ends with a trailing '&'.
                             sb.append(key + "=" + clickEvent.get(key) + "&");
                         }
                         String deepLink = "scheme://" + clickEvent.get("deep_link_value")
                                 + sb.toString();
                         AppActivity.navigateDeepLinkRoute(deepLink);
                     } catch (Exception e) {
                         Log.d(LOG_TAG, "DeepLinkResult parse error", e);
                     }
                 }
             }
         });
    }

    private static void setContext(Context context)
    {
        appContext = context;
    }

    public static void setActivity(AppActivity activity)
    {
        appActivity = activity;
        setContext(activity);
    }

    /**
     * Initialize the plugin
     */
    public void initialize(CallbackGuard callbackGuard,String devkey) {
        // appContext must already be set by onCreate or setActivity, otherwise this line throws.
        Context context= appContext.getApplicationContext();
        AppsFlyerLib.getInstance().init(devkey,null, context);
        // Start success or failure is only logged, not reported back to the caller.
        AppsFlyerLib.getInstance().start(context,devkey,new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "Appsflyer started successfully");
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                Log.d(LOG_TAG, "Appsflyer failed to start:\nError code: " + errorCode + "\nError description: " + errorDesc);
            }
        });
    }


    /**
     * log the event using Appsflyer sdk
     * @param eventName
     * @param eventData
     */
    public void  logEvent(String eventName, String eventData) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        try {
            // eventData must be a JSON object string; each top-level key becomes one event
            // parameter with its parsed value.
            JSONObject json = new JSONObject(eventData);
            Iterator<String> it = json.keys();

            while (it.hasNext()) {
                String k = it.next();
                eventParams.put(k, json.get(k));
            }
        } catch (Exception e) {
            // On a parse error the event is still sent below, with whatever parameters were copied
            // before the failure, possibly none.
            Log.e(LOG_TAG, "Could not parse JSON event", e);
        }
        AppsFlyerLib.getInstance().logEvent(appContext, eventName, eventParams);
    }


    @Override
    public void onIntent(Intent intent) {
        // Null intents are skipped; otherwise deep-link results arrive later through the listener
        // subscribed in onCreate.
        if (intent == null) return;

        AppsFlyerLib.getInstance().performOnDeepLinking(intent, AppActivity.getContext());
    }


}
