/*
 * Builds an ongoing high-priority notification showing the remain count passed in, with one action
 * that broadcasts CANCEL_REBOOT carrying the given actionId. A fresh notification is built on
 * every call, so the shown count changes only when the caller builds and posts again with a new
 * remain.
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

public class RebootNotification implements StreamerService.NotificationFactory {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    private final String channelId;

    public RebootNotification(Context context, String channelId) {
        this.channelId = channelId;
    }

    @Override
    public Notification createNotification(Context appContext, int remain, String actionId) {
        // setPackage limits the broadcast to receivers in this app, and the actionId extra carries
        // the caller's id back to that receiver.
        Intent intent = new Intent("com.galsario.streamer.action.CANCEL_REBOOT")
                .setPackage(appContext.getPackageName())
                .putExtra("actionId", actionId);
        PendingIntent pendingIntent = PendingIntentCompat.getBroadcast(appContext, 0,
                intent);

        // Ongoing keeps it from being swiped away, so the cancel action stays reachable while it
        // is posted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId)
                .setOngoing(true)
                .setWhen(0)
                .setShowWhen(true)
                .setSmallIcon(AppResources.DrawableRes.notificationIcon)
                .setContentTitle(appContext.getString(AppResources.Strings.notificationTitle))
                .setContentText(appContext.getString(AppResources.Strings.rebootCountdownText, remain))
                .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), AppResources.DrawableRes.notificationLargeIcon))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(AppResources.DrawableRes.closeActionIcon, appContext.getString(AppResources.Strings.cancelRebootAction), pendingIntent);

        return builder.build();
    }
}
