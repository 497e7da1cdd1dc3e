/*
 * Application subclass that passes itself to Plugin.onCreate after the framework's own onCreate.
 */
package org.cocos2dx.beldabex;

import android.app.Application;

public class MXApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Plugin.onCreate(this);
    }
}
