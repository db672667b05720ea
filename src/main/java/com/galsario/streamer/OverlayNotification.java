/*
 * Builds, once at construction, a maximum-priority notification asking the user to grant the
 * overlay permission, and posts or removes it under the fixed OVERLAY_PERMISSION id. Tapping the
 * body or its single action opens the system overlay-permission settings screen. show() and
 * cancel() return this so calls chain, and repeated show() calls replace the posted copy rather
 * than stacking.
 */
package com.galsario.streamer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pending.PendingIntentCompat;

public class OverlayNotification {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    private final       NotificationManagerCompat  notificationManager;
    private final       NotificationCompat.Builder builder;

    public OverlayNotification(final Context context, String channelId) {
        notificationManager = NotificationManagerCompat.from(context);

        builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(AppResources.Strings.overlayPermissionTitle))
                .setContentText(context.getString(AppResources.Strings.overlayPermissionText, context.getString(AppResources.Strings.appName)))
                .setSmallIcon(AppResources.DrawableRes.notificationIcon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.MipmapRes.largeIcon));


        // Maximum priority and the call category mark this as urgent; on newer Android versions
        // the channel's own importance still governs how it is shown.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCategory((Notification.CATEGORY_CALL));


        Intent actionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        PendingIntent pendingIntent = PendingIntentCompat.getActivity(context, 0, actionIntent);
        builder.setContentIntent(pendingIntent);
        builder.addAction(AppResources.DrawableRes.permissionActionIcon, context.getString(AppResources.Strings.grantPermissionAction), pendingIntent);

        // Auto-cancel removes the notification once tapped, and public visibility shows its full
        // content on the lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
    }

    public OverlayNotification cancel() {
        notificationManager.cancel(Constants.Notifications.Ids.OVERLAY_PERMISSION);
        return this;
    }

    public OverlayNotification show() {
        try {
            notificationManager.notify(Constants.Notifications.Ids.OVERLAY_PERMISSION, builder.build());
        } catch (Exception e) {
            LOG.warn("Failed to post overlay notify - {}", e.getMessage());
        }
        return this;
    }
}
