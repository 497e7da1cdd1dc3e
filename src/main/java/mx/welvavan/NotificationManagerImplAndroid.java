/*
 * Handles local and push notifications for native code. A local notification is built up front and
 * handed, inside a broadcast intent, to an AlarmManager alarm that delivers it to
 * NotificationBroadcastReceiver. The push token lives in SharedPreferences under "FCMToken". The
 * static manager and activity fields are shared by all instances. setAppActivity and
 * createDefaultNotificationChannel have to run before registerForRemoteNotification gives a
 * meaningful answer.
 */
package mx.welvavan;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.security.SecureRandom;

import org.cocos2dx.beldabex.AppActivity;
import org.cocos2dx.beldabex.CallbackGuard;
import org.cocos2dx.beldabex.LocalizedStrings;
import org.cocos2dx.beldabex.NotificationBroadcastReceiver;

/**
 * We use this class for messages.
 */

@SuppressWarnings("unused")
public class NotificationManagerImplAndroid {
    /**
     * Used both to create the channel and in buildNotification; the two must match, or
     * notifications on Android 8 and later have no channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "notification_channel_01";
    /**
     * Scheduling and cancelling build the same receiver intent with this request code, so the
     * PendingIntent made when cancelling matches the scheduled one; PendingIntent matching ignores
     * extras.
     */
    private static int BROADCAST_REQUEST_CODE = 770270;
    /**
     * Set by createDefaultNotificationChannel, on every Android version. Until then
     * isDeviceRegisteredForRemoteNotifications returns false.
     */
    private static NotificationManager manager;

    public native void token_refreshed(CallbackGuard callback, String token);
    public native boolean isPushEnabled();
    protected native void permissionWasGranted(String token);
    public native void permissionDenied();
    protected native boolean areBadgesEnabled();

    /**
     * registerForRemoteNotification on Android 13 and later passes this activity to
     * requestPermissions, so it must be set first.
     */
    public static synchronized void setAppActivity(Activity activity) {
        NotificationManagerImplAndroid.activity = activity;
    }
    private static Activity activity;

    /**
     * Instances hold no state; all shared data sits in static fields, so every instance from
     * getInstance sees the same manager and activity.
     */
    private NotificationManagerImplAndroid() {
    }

    public static NotificationManagerImplAndroid getInstance() {
        return new NotificationManagerImplAndroid();
    }

    /**
     * Channels exist only from Android 8. Below that, only the manager is kept, for the enabled
     * check. For an existing channel, the system keeps its badge setting when the same ID is
     * created again.
     */
    public void createDefaultNotificationChannel(final Context ctx) {

        // Assigned before the version check, so devices below Android 8 can still answer the
        // enabled check.
        manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String name = LocalizedStrings.localize("notification_channel_name");
        String description = LocalizedStrings.localize("notification_channel_description");
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        // Whether the channel shows badges is decided by the native side.
        channel.setShowBadge(areBadgesEnabled());
        manager.createNotificationChannel(channel);
    }

    public void scheduleNotification(final CallbackGuard callback, String title, String description, String intent, long futureInSeconds) {

        Context context = AppActivity.getContext();

        ComponentName receiver = new ComponentName(context, NotificationBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();

        // Enables the receiver component at runtime, without killing the app, so that the alarm's
        // broadcast can be delivered to it.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        Notification notification = buildNotification(title, description, Uri.parse(intent), context);

        Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);
        notificationIntent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_EXTRA, notification);
        // A random notification ID is carried in the extras, so the ID is fixed at scheduling
        // time, not when the alarm fires.
        notificationIntent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_ID_EXTRA, new SecureRandom().nextInt());

        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so the new extras
        // replace the old notification. FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, BROADCAST_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // RTC_WAKEUP takes a wall-clock time in milliseconds since the epoch, so the delay is
        // added to now; for example, 60 becomes now plus 60,000.
        final long triggerAtMillis = System.currentTimeMillis() + futureInSeconds * 1000L;
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires near the trigger time and then about once a day until cancelled. Because the alarm
        // is inexact, the system may shift it to batch it with other alarms.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public void cancelScheduledNotifications(final CallbackGuard callback){

        Context context = AppActivity.getContext();

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        // Building a matching PendingIntent is enough to reach the scheduled alarm; no extras are
        // needed.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, BROADCAST_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        try {
            am.cancel(alarmIntent);
            // Cancels the PendingIntent itself as well as the alarm, so it is not left registered.
            alarmIntent.cancel();
        } catch (Exception e) {
            Log.e("moneymobilex", "AlarmManager update was not canceled. " + e.toString());
        }
    }

    public Notification buildNotification(final String contentTitle, final String contentText, final Uri uri, final Context context) {

        final Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(contentText)
                .setDefaults(Notification.DEFAULT_ALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        // Priority applies below Android 8; from Android 8 on, the channel's importance decides
        // instead.
        builder.setPriority(Notification.PRIORITY_HIGH);

        Resources res = context.getResources();
        // Resources are looked up by name at runtime. getIdentifier returns 0 for a missing name,
        // and getColor(0) then throws Resources.NotFoundException.
        int transparent = res.getIdentifier("transparent_icon", "drawable", context.getPackageName());
        int color = res.getIdentifier("client_notification_color", "color", context.getPackageName());
        builder.setColor(res.getColor(color));
        builder.setSmallIcon(transparent);

        builder.setAutoCancel(true);

        try {
            final Class<?> cls = Class.forName("org.cocos2dx.beldabex.AppActivity");

            Intent intent = new Intent(context, cls);
            if (uri != null) {
                intent.setData(uri);
            }

            // Request code 0 is shared, so PendingIntents differ only by the intent's data URI. A
            // URI seen before reuses the existing PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(pendingIntent);

        } catch (final ClassNotFoundException e) {
            // The checked ClassNotFoundException becomes the unchecked ActivityNotFoundException,
            // keeping the original as a suppressed exception, so callers need no throws clause.
            ActivityNotFoundException exception = new ActivityNotFoundException();
            exception.addSuppressed(e);
            throw  exception;
        }

        return builder.build();
    }

    public void saveToken(final Context context, final String token) {

        // The preference file name is the package name plus ".PREFERENCES"; getToken reads the
        // same file and key.
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".PREFERENCES", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FCMToken", token);
        // commit writes synchronously, so a getToken call that follows sees the new token.
        editor.commit();
    }

    public boolean isDeviceRegisteredForRemoteNotifications(final CallbackGuard callback) {
        // Returns false until createDefaultNotificationChannel has set the manager.
        return manager != null && manager.areNotificationsEnabled();
    }

    public String getToken(final CallbackGuard callback) {

        Context context = AppActivity.getContext();
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".PREFERENCES", Context.MODE_PRIVATE);

        // Returns an empty string when no token has been saved yet.
        return prefs.getString("FCMToken", "");
    }

    public void registerForRemoteNotification(final CallbackGuard callback) {
        try {
            // Above S_V2 means Android 13 or later, where POST_NOTIFICATIONS is a runtime
            // permission. The user's answer goes to the activity's permission-result handling, not
            // back here.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.POST_NOTIFICATIONS}, AppActivity.PERMISSION_REQUEST_PUSH_NOTIFICATION);
            } else {
                // Below Android 13 no prompt is shown; the current system setting decides, and a
                // manager that is not yet set counts as denied.
                boolean isNotificationsAllowed = isDeviceRegisteredForRemoteNotifications(callback);
                if (isNotificationsAllowed) {
                    permissionGranted();
                } else {
                    permissionDenied();
                }
            }
        } catch (Exception e) {}
    }

    public void permissionGranted() {
        // Passes the stored token, which is empty if none was saved.
        permissionWasGranted(this.getToken(null));
    }


}
