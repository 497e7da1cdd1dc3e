package org.cocos2dx.beldabex;

/**
 * Helper class for setting up the Android SDK plugins.
 */
public class MXPluginHelper {

    /**
     * Call to setup the activities inside each plugin.
     *
     * @param activity a pointer to the AppActivity instance to use.
     */
    public static void initPlugins(AppActivity activity) {
        // Every plugin keeps its own static reference. MXIovation initializes its fraud manager
        // here, so this must run before get_blackbox_token.
        MXApiguard.setActivity(activity);
        MXAppsflyer.setActivity(activity);
        MXFirebase.setActivity(activity);
        MXIovation.setActivity(activity);
        MXZelle.setActivity(activity);
    }
}
