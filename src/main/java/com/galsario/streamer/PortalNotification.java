/*
 * Implements StreamerService's ForegroundNotificationFactory by building, on each
 * createNotification call, a new high-priority, auto-cancelling notification whose tap opens
 * PortalActivity. Only the channel id is kept from construction; the context passed to
 * createNotification supplies the strings, icons and PendingIntent.
 */
package com.galsario.streamer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pending.PendingIntentCompat;

public class PortalNotification implements StreamerService.ForegroundNotificationFactory {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    private final String channelId;

    public PortalNotification(Context context, String channelId) {
        this.channelId = channelId;
    }

    @Override
    public Notification createNotification(Context c, StreamerService.LogoffReason logoffReason) {
        Intent intent = new Intent(c, PortalActivity.class);
        // NEW_TASK is required because the context passed in need not be an Activity; CLEAR_TOP
        // drops any activities above an existing PortalActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pi_launcher = PendingIntentCompat.getActivity(c, 0, intent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, channelId)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(c.getString(AppResources.Strings.notificationTitle))
                .setContentText(c.getString(AppResources.Strings.portalNotificationText))
                .setSmallIcon(AppResources.DrawableRes.notificationIcon)
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), AppResources.DrawableRes.notificationLargeIcon))
                .setContentIntent(pi_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        return builder.build();
    }
}
