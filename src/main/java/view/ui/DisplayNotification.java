/*
 * Posts a notification that opens MainActivity when tapped and disappears once tapped, with the
 * title also used as ticker text. All the work happens in the constructor, so creating an instance
 * is what shows a notification.
 */
package view.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import no.bjarte.telefonterror.android.R;

import view.MainActivity;

public class DisplayNotification {

    /**
     * Static and incremented before each notify, so ids run 1, 2, 3 and no notification replaces
     * an earlier one while the process lives.
     */
    private static int notificationId = 0;

    public DisplayNotification(Context context, String title, String text){

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_action_settings)
                .setLargeIcon(BitmapFactory.decodeResource(
                        context.getResources(), R.mipmap.icon_launcher))
                .build();

        notificationId++;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);

    }
}
