/*
 * Posts and cancels app notifications on one channel, notify_001. buildNotification sets the
 * shared look: icon, title, text, default notification sound, vibration, auto-cancel and the
 * current time. Both notifyThis overloads create the channel on Android 8 and later and then post
 * under the caller's id. The second overload can also make the notification ongoing, and opens the
 * given intent with its parent stack when tapped. Posting again with the same id replaces the
 * earlier notification.
 */
package com.zaltara.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zaltara.consumanrequest.R;

public class NotificationHelper
{
    private static NotificationCompat.Builder buildNotification(Context context, String title, String message, int id)
    {
        // Must match the channel id created in notifyThis. On Android 8 and later, a notification
        // whose channel does not exist is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "notify_001");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setVibrate(new long[] {1000, 1000, 1000 })
                .setSound(alarmSound)
                .setStyle(bigTextStyle)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis()); // Añadida fecha en curso.
        return notificationBuilder;

    }

    public static void notifyThis(Context context, String title, String message, int id)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = buildNotification(context, title, message, id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating a channel that already exists changes nothing, so this runs before every
            // post.
            NotificationChannel notificationChannel = new NotificationChannel("notify_001", "consuman channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(id, notificationBuilder.build());
    }

    public static void notifyThis(Context context, String title, String message, int id, boolean progress, Intent notify_intent)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = buildNotification(context, title, message, id);

        // Progress notifications get maximum priority and stay until cancelled in code, since
        // ongoing blocks user dismissal and auto-cancel is off.
        if (progress) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setAutoCancel(false).setOngoing(true);
        }

        // The id also serves as the number shown with the notification.
        notificationBuilder.setNumber(id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel =
                    new NotificationChannel("notify_001", "consuman channel",
                                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(notify_intent);
        // The request code is the id, so each notification gets its own PendingIntent;
        // FLAG_CANCEL_CURRENT replaces earlier extras. On Android 12 and later a mutability flag
        // is also required, and nothing fills this intent in, so it is immutable.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(id, notificationBuilder.build());
    }

    public static void cancelNotification(Context context, int id)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public static void cancellAll(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, whatever its id.
        notificationManager.cancelAll();
    }
}
