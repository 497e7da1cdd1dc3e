/*
 * Forwards the startup context to MXAppsflyer and then to MXFirebase.
 */
package org.cocos2dx.beldabex;

import android.content.Context;

public class Plugin {
    public static void onCreate(Context context){
        MXAppsflyer.onCreate(context);
        MXFirebase.onCreate(context);
    }
}
