/*
 * Posts a high-priority notification that opens MainActivity when tapped. The NotificationManager
 * is fetched once and cached in a static field. On API 26 and later the "pfChannel" channel is
 * created on first use, and its settings govern sound, vibration and importance. On older versions
 * the same builder is used, with priority set directly on the notification.
 */
package com.altarix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melretix.R;

import java.util.Random;

public class PFNotification {
    private static NotificationManager notifManager;
    static Random rnd = new Random();

    public static void showNotification(String title, String msg, Context context) {
        // nextInt(255) gives 0 to 254, so the id falls in 1 to 255; a later notification that
        // draws the same id replaces the earlier one.
        showNotification(title, msg, context, rnd.nextInt(255) + 1);
    }

    public static void showNotification(String title, String msg, Context context, int notifyID) {
        NotificationCompat.Builder builder;


        // Cached from the first caller's context and reused for every later call.
        if (notifManager == null) {
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;

            // The channel is created only when it does not exist yet; once created, the system
            // keeps its importance and vibration settings, so changing these lines will not affect
            // an already-installed channel.
            if (notifManager.getNotificationChannel("pfChannel") == null) {
                NotificationChannel channel = new NotificationChannel("pfChannel", "pro-Forms Channel", importance);
                channel.enableVibration(true);
                // The pattern alternates off and on durations in milliseconds, starting with a 100
                // ms delay, and runs 2800 ms in total.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notifManager.createNotificationChannel(channel);
            }

            builder = new NotificationCompat.Builder(context, "pfChannel");


            Intent intent = new Intent(context, MainActivity.class);
            // Brings an existing MainActivity to the front and clears any activities above it,
            // instead of stacking a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 and no flags, so every notification shares the same PendingIntent to
            // the same MainActivity intent.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context,
                    0, intent, 0);
            builder.setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(msg)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setLights(Color.YELLOW, 500, 500)
                    .setGroup("com.melretix.NOTIFY_GROUP")
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setContentIntent(pendingNotificationIntent);

            Notification notif = builder.build();

            Log.v("PFNotify","notification id="+notifyID);
            notifManager.notify(notifyID, notif);

        } else {
            // The channel id is ignored below API 26, where channels do not exist.
            builder = new NotificationCompat.Builder(context, "pfChannel");

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context,
                    0, intent, 0);
            // Below API 26 there is no channel importance, so setPriority here makes the
            // notification high priority.
            builder.setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(msg)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setLights(Color.YELLOW, 500, 500)
                    .setGroup("com.melretix.NOTIFY_GROUP")
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingNotificationIntent);
            Notification note = builder.build();
            Log.v("PFNotify","notification id="+notifyID);
            notifManager.notify(notifyID, note);
        }


    }
}
