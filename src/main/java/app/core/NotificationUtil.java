/*
 * Thin helpers around the system NotificationManager: posting and cancelling notifications by
 * integer id, and creating the app's notification channel once. Posting and cancelling both look
 * up the manager and first check that notifications are enabled for the app. When it cannot
 * notify, posting logs a readable label for the id, while cancelling silently does nothing.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import de.melledor.cop.zx1companion.R;

public abstract class NotificationUtil
{
    private static boolean areNotificationsEnabled(NotificationManager notificationManager)
    {
        // The per-app enabled switch can only be queried from API 24 (N); older versions are
        // treated as enabled.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled();
    }

    public static void cancelNotification(Context context, int id)
    {
        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager != null && areNotificationsEnabled(notificationManager))
            notificationManager.cancel(id);
    }

    private static NotificationManager getNotificationManager(Context context)
    {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationChannel createDefaultChannel(Context context)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = null;
        if (notificationManager != null)
        {
            String id = "de.melledor.cop.zx1companion.googleplay";
            // An existing channel with this fixed id is reused, so repeated calls create it only
            // once; without a manager the method returns null.
            channel = notificationManager.getNotificationChannel(id);
            if (channel == null)
            {
                CharSequence name = context.getString(R.string.app_name);
                channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
        }
        return channel;
    }

    private static String typeToName(int id)
    {
        // Labels serve only the log line in postNotification; unknown ids fall back to their
        // decimal value, so 7 is logged as 7.
        switch (id)
        {
            case 1: return "DOWNLOADING";
            case 2: return "GEOTAGGING";
            case 3: return "TRANSFER_ONGOING";
            case 4: return "TRANSFER_COMPLETED";
            default: return Integer.toString(id);
        }
    }

    public static void postNotification(Context context, int id, Notification notification)
    {
        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager != null && areNotificationsEnabled(notificationManager))
            notificationManager.notify(id, notification);
        else
            Logger.log("Notifications", "Failed to post notification: " + typeToName(id));
    }
}
