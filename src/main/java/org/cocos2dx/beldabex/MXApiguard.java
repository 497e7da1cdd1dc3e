/*
 * Connects native code to the APIGuard SDK. initPlugin initializes the SDK's shared instance with
 * an API key and a raw certificate resource. The header methods serialize the SDK's header map to
 * JSON with Gson and pass it synchronously to the native get_headers_callback. The response
 * methods pass response data back to the SDK. setActivity must be called before initPlugin.
 */
package org.cocos2dx.beldabex;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.apiguard3.APIGuard;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MXApiguard implements
        APIGuard.InitializationCallback {

    protected static AppActivity appActivity;
    private static final String TAG = "MXApiguard";

    /**
     * Returns a new object on each call. All instances share the static activity and the SDK's
     * shared instance.
     */
    public static MXApiguard getInstance() {
        return new MXApiguard();
    }

    public static void setActivity(AppActivity activity) {
        appActivity = activity;
    }

    public void initPlugin(String apiKey, String certificateResourcePath) {
        Application applicationContext = appActivity.getApplication();
        // Strips the directory and the extension to get the raw resource name, so "certs/pin.der"
        // gives "pin". If the last dot is missing or comes before the last slash, substring
        // throws.
        String rawId = certificateResourcePath.substring(certificateResourcePath.lastIndexOf("/") + 1, certificateResourcePath.lastIndexOf("."));
        // getIdentifier returns 0 when no raw resource has that name.
        int certId = applicationContext.getResources().getIdentifier(rawId, "raw", applicationContext.getPackageName());
        APIGuard.getSharedInstance().initialize(applicationContext,
                this /*initialization callback*/,
                certId /*certificate resource id*/,
                apiKey);
    }

    public void generateAPIGuardHeaders(String endpoint, final CallbackGuard callbackObj) {
        // Headers are always generated for a POST with no body, whatever method the request really
        // uses.
        Map<String, String> headers = APIGuard.getSharedInstance().generateHeaders(endpoint, "POST", /* http method */
                null
                /* if body is set */,
                null
                /* specific handler */);

        Gson gson = new Gson();
        String jsonDic = gson.toJson(headers);

        get_headers_callback(callbackObj, jsonDic);
    }

    public void analyzeResponse(String endpoint, HashMap<String, List<String>> headers, String result, int responseCode) {
        // The response text is converted to bytes with the platform default charset, which is
        // UTF-8 on Android.
        APIGuard.getSharedInstance().analyzeResponse(endpoint, headers, result.getBytes(), responseCode);
    }

    public void getRequestHeaders(String endpoint, final CallbackGuard callbackObj) {
        Map<String, String> headers = APIGuard.getSharedInstance().getRequestHeaders(endpoint, null /* specific handler */);

        Gson gson = new Gson();
        String jsonDic = gson.toJson(headers);

        get_headers_callback(callbackObj, jsonDic);
    }

    public void parseResponseHeaders(String endpoint, HashMap<String, List<String>> headers, String response, int code) {
        // Each multi-valued header is flattened to one comma-joined string; for example, ["a",
        // "b"] becomes "a, b".
        Map<String, String> header = new HashMap<>(headers.size());
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            header.put(entry.getKey(), TextUtils.join(", ", entry.getValue()) );
        }
        APIGuard.getSharedInstance().parseResponseHeaders(header);
    }

    /**
     * The initialization result is only logged here.
     */
    @Override
    public void onInitializationSuccess() {
        Log.d(TAG, "API Guard Initialization Success");
    }

    @Override
    public void onInitializationFailure(String reason) {
        Log.d(TAG, "API Guard Initialization Failure");
    }

    @Override
    public void checkCertificates(List<Certificate> x509Certificates, String apiKey) throws IOException {

    }

    @Override
    public void log(String message) {
        Log.d(TAG, message);
    }

    native void get_headers_callback(CallbackGuard callbackObj, String response);
}
