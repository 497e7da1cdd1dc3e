/*
 * Firebase Cloud Messaging service that stores refreshed push tokens and turns incoming data
 * messages into system notifications. onNewToken hands the token to the
 * NotificationManagerImplAndroid singleton, which saves it and receives the token_refreshed call.
 * onMessageReceived reads the "message" and "payload" data fields, asks the same singleton to
 * build a notification, and posts it under an increasing process-wide id.
 */
package org.cocos2dx.beldabex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mx.welvavan.NotificationManagerImplAndroid;

public class FirebaseMessagingListenerService extends FirebaseMessagingService {
    private static final String TAG = FirebaseMessagingListenerService.class.getSimpleName();
    /**
     * Incremented on each posted notification, so each one gets its own id instead of replacing
     * the previous one. It starts again at 0 when the process restarts.
     */
    private static int notificationId = 0;

    @Override
    public void onNewToken(String token) {
        // Only the first four characters are logged, so the full token is kept out of the log.
        if (token.length() > 4) {
            Log.d(TAG, "onNewToken: " + token.substring(0, 4));
        } else {
            Log.d(TAG, "onNewToken");
        }

        NotificationManagerImplAndroid notificationManager = NotificationManagerImplAndroid.getInstance();
        notificationManager.saveToken(this, token);

        notificationManager.token_refreshed(null, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived");

        // A message with no data fields posts nothing.
        if (message.getData().isEmpty()) {
            return;
        }

        Log.d(TAG, String.format("Notification Data: %s", message.getData()));

        Object payload = message.getData().get("payload");
        Uri landingUri = null;
        // Any payload whose text contains conversationId opens the Messenger screen through a deep
        // link. Otherwise landingUri stays null.
        if (payload != null && payload.toString().contains("conversationId")) {
            landingUri = Uri.parse("beldabex://navigate?screen=plugins/Messenger");
        }

        String messageData = message.getData().get("message");
        String appName = getApplicationName(FirebaseMessagingListenerService.this);
        Notification notification = NotificationManagerImplAndroid.getInstance().buildNotification(appName, messageData, landingUri, FirebaseMessagingListenerService.this);
        NotificationManager notificationManager = (NotificationManager) FirebaseMessagingListenerService.this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId++, notification);
    }

    private String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

}
