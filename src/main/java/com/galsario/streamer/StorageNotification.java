/*
 * Builds, once at construction, a maximum-priority notification asking for all-files access, and
 * posts or removes it under the fixed STORAGE_PERMISSION id. Tapping it or its action opens the
 * system all-files-access settings screen. @RequiresApi(R) is needed because that settings action
 * only exists from Android 11. No auto-cancel is set, so a tap leaves it posted until cancel()
 * runs or the user dismisses it.
 */
package com.galsario.streamer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pending.PendingIntentCompat;

@RequiresApi(Build.VERSION_CODES.R)
public class StorageNotification {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final NotificationManagerCompat  notificationManager;
    private final NotificationCompat.Builder builder;

    public StorageNotification(Context context, String channelId) {

        notificationManager = NotificationManagerCompat.from(context);
        // The same formatted text feeds the big-text style, so the full message shows when
        // expanded instead of a truncated single line.
        String labelOrg = context.getString(AppResources.Strings.storagePermissionText, context.getString(AppResources.Strings.appName));

        builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(AppResources.Strings.storagePermissionTitle))
                .setContentText(context.getString(AppResources.Strings.storagePermissionText, context.getString(AppResources.Strings.appName)))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(labelOrg))
                .setSmallIcon(AppResources.DrawableRes.notificationIcon);

        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCategory((Notification.CATEGORY_CALL));


        Intent action = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        PendingIntent pendingIntent = PendingIntentCompat.getActivity(context, 0, action);
        builder.setContentIntent(pendingIntent);
        builder.addAction(AppResources.DrawableRes.permissionActionIcon, context.getString(AppResources.Strings.grantPermissionAction), pendingIntent);

        // Public visibility shows the full text on the lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    public StorageNotification cancel() {
        notificationManager.cancel(Constants.Notifications.Ids.STORAGE_PERMISSION);
        return this;
    }

    public StorageNotification show() {
        try {
            notificationManager.notify(Constants.Notifications.Ids.STORAGE_PERMISSION, builder.build());
        } catch (Exception e) {
            LOG.warn("Failed to post storage notify - {}", e.getMessage());
        }
        return this;
    }
}
