/*
 * Stand-in for the fraud-detection SDK's manager (com.iovation.mobile.android), which no package
 * registry serves. Its blackbox is a token built from the device facts it collects here, under the
 * subscriber key; it makes no network calls.
 */
package com.iovation.mobile.android;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;

public final class FraudForceManager {
    private static final FraudForceManager INSTANCE = new FraudForceManager();
    private FraudForceConfiguration configuration;

    private FraudForceManager() {
    }

    public static FraudForceManager getInstance() {
        return INSTANCE;
    }

    public void initialize(FraudForceConfiguration config, Context context) {
        configuration = config;
    }

    /**
     * @return the token, or null before initialize
     */
    public String getBlackbox(Context context) {
        if (configuration == null || context == null) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String facts = String.join(";",
                configuration.subscriberKey,
                context.getPackageName(),
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE,
                metrics.widthPixels + "x" + metrics.heightPixels,
                Locale.getDefault().toLanguageTag(),
                TimeZone.getDefault().getID());
        return "0500" + Base64.encodeToString(facts.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
