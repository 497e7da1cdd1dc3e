package org.cocos2dx.beldabex;

import android.content.Context;

import com.iovation.mobile.android.FraudForceConfiguration;
import com.iovation.mobile.android.FraudForceManager;

public class MXIovation {

    /**
     * This is a pointer to an instance of AppActivity.
     */
    protected static AppActivity appActivity = null;

    /**
     * This is a pointer to an instance of this class.
     */
    protected static MXIovation instance = null;

    /**
     * This is a pointer we need for many Android SDK functions to get permissions
     * and such.
     */
    protected static Context appContext = null;

    public static MXIovation getInstance(){
        if (instance == null)
            instance = new MXIovation();

        return instance;
    }

    private static void setContext(Context context)
    {
        appContext = context;
        // Network calls are off. Each setActivity call builds the configuration and initializes
        // the manager again.
        FraudForceConfiguration fraudForceConfig = new FraudForceConfiguration.Builder()
                .subscriberKey("YOUR_SUBSCRIBER_KEY")
                .enableNetworkCalls(false)
                .build();
        FraudForceManager.getInstance().initialize(fraudForceConfig, appContext);
    }

    public static void setActivity(AppActivity activity)
    {
        appActivity = activity;
        setContext(activity);
    }

    /**
     * Requires setActivity first, since appContext starts out null.
     */
    public String get_blackbox_token() {
        return FraudForceManager.getInstance().getBlackbox(appContext);
    }
}
