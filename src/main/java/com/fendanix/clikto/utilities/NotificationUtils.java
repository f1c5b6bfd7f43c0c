/*
 * Posts one notification on the "CHANNEL_ID" channel and creates that channel on every call. Only
 * content that exactly matches the inactive-service string resource gets a tap action, which opens
 * HomeActivity.
 */
package com.fendanix.clikto.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fendanix.clikto.R;
import com.fendanix.clikto.activities.HomeActivity;

public class NotificationUtils {

    private static final String TAG = "NotificationUtils";

    public static void sendNotification(Context context,String title, String content){
        Log.d(TAG,"Executing sendNotification() method");
        LogUtils.logEvent(TAG,FileLogger.INFO,"Executing sendNotification() method");

        // On Android 8.0 and later, the channel's sound applies instead of the one set on the
        // builder.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "CHANNEL_ID")
                        .setSmallIcon(R.drawable.clikdial_icon_5)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content));

        // This is an exact text match; MyFirebaseMessagingService passes this same resource when
        // DialerService is not running.
        if (content.equals(context.getString(R.string.inactive_service_notification_message)))
        {
            Intent intent = new Intent(context, HomeActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front instead of
            // stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is
            // required when targeting Android 12 or later.
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pi);
        }


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        NotificationChannel channel = new NotificationChannel("CHANNEL_ID",
                "Channel Name",
                NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel that already exists leaves the user's settings for it unchanged, so
        // calling this each time works.
        notificationManager.createNotificationChannel(channel);
        notificationBuilder.setChannelId("CHANNEL_ID");

        // The fixed id 0 means each new notification replaces the one before, so at most one is
        // shown.
        notificationManager.notify(0, notificationBuilder.build());

    }
}
