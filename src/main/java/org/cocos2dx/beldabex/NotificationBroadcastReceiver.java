/*
 * Receives a broadcast whose intent carries a ready-built Notification and an id, and posts that
 * notification through the system NotificationManager. The two public key constants let the sender
 * put the extras under the same names.
 */
package org.cocos2dx.beldabex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public static String NOTIFICATION_ID_EXTRA = "notification-id";
    public static String NOTIFICATION_EXTRA = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BroadcastReceiver", "onReceive");
        Notification notification = intent.getParcelableExtra(NOTIFICATION_EXTRA);
        // A missing id defaults to 0, so notifications sent without an id replace one another.
        int id = intent.getIntExtra(NOTIFICATION_ID_EXTRA, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }
}
