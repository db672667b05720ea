/*
 * Supplies the four ongoing status notifications (busy, idle, logout, paused) that the inherited
 * ServiceNotifier asks for. Each builder starts from a shared low-priority base and adds its own
 * text, small icon and pause, resume or close actions. A static liteMode flag, read from
 * preferences at construction and changed through setLiteMode, strips the tap intent and every
 * action button; changing it reposts through the inherited buildAndPost. Logout taps lead to
 * FirstActivity, the other states to MainActivity.
 */
package com.galsario.streamer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.galsario.streamer.oobe.FirstActivity;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.service.ServiceNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pending.PendingIntentCompat;

public class LiteNotification extends ServiceNotifier {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /**
     * Static, so it is shared by every instance; each constructor overwrites it from the saved
     * deploy-mode preference.
     */
    private static boolean liteMode = false;

    private final String channelId;

    private final PendingIntent mainIntent;
    private final PendingIntent oobeIntent;

    public LiteNotification(Context context, String channelId) {
        super(context);
        this.channelId = channelId;

        liteMode = new StreamerPreferences(context).isDeployModeSet();

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Copies the MainActivity intent and only swaps its target class, so both keep the same
        // action and flags; because the components differ, the two request-code-0 PendingIntents
        // stay distinct.
        oobeIntent = PendingIntentCompat.getActivity(context, 0,
                new Intent(intent).setClass(context, FirstActivity.class));

        mainIntent = PendingIntentCompat.getActivity(context, 0, intent);
    }

    private NotificationCompat.Builder buildBaseNotification(Context context,
                                                         PendingIntent pi) {
        // Ongoing keeps the user from swiping it away, and setWhen(0) keeps the same timestamp
        // each time the notification is rebuilt.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setOngoing(true)
                .setWhen(0)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentTitle(context.getString(AppResources.Strings.notificationTitle))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableRes.notificationLargeIcon));
        // In lite mode the notification has no tap target.
        if (!liteMode)
            builder.setContentIntent(pi);

        return builder;
    }

    @Override
    protected NotificationCompat.Builder createBusyBuilder(Context context) {
        NotificationCompat.Builder builder = buildBaseNotification(context, mainIntent);
        builder.setContentText(context.getString(AppResources.Strings.activeNotificationText));
        builder.setSmallIcon(AppResources.DrawableRes.busyNotificationIcon);
        // The busy state offers pause and close; the paused state below offers resume and close
        // instead, with the same text but the normal small icon.
        if (!liteMode)
            addPauseAction(builder, AppResources.DrawableRes.pauseActionIcon, context.getString(AppResources.Strings.pauseAction));
        if (!liteMode)
            addCloseAction(builder, AppResources.DrawableRes.closeActionIcon, context.getString(com.galsario.streamer.AppResources.Strings.closeAction));

        return builder;
    }

    @Override
    protected NotificationCompat.Builder createIdleBuilder(Context context) {
        NotificationCompat.Builder builder = buildBaseNotification(context, mainIntent);
        builder.setContentText(context.getString(AppResources.Strings.idleNotificationText));
        builder.setSmallIcon(AppResources.DrawableRes.notificationIcon);
        if (!liteMode)
            addCloseAction(builder, AppResources.DrawableRes.closeActionIcon, context.getString(com.galsario.streamer.AppResources.Strings.closeAction));

        return builder;
    }

    @Override
    protected NotificationCompat.Builder createLogoutBuilder(Context context) {
        NotificationCompat.Builder builder = buildBaseNotification(context, oobeIntent);
        builder.setContentText(context.getString(AppResources.Strings.logoutNotificationText));
        builder.setSmallIcon(AppResources.DrawableRes.notificationIcon);
        if (!liteMode)
            addCloseAction(builder, AppResources.DrawableRes.closeActionIcon, context.getString(com.galsario.streamer.AppResources.Strings.closeAction));

        return builder;
    }

    @Override
    protected NotificationCompat.Builder createPauseBuilder(Context context) {
        NotificationCompat.Builder builder = buildBaseNotification(context, mainIntent);
        builder.setContentText(context.getString(AppResources.Strings.activeNotificationText));
        builder.setSmallIcon(AppResources.DrawableRes.notificationIcon);
        if (!liteMode)
            addResumeAction(builder, AppResources.DrawableRes.resumeActionIcon, context.getString(AppResources.Strings.resumeAction));
        if (!liteMode)
            addCloseAction(builder, AppResources.DrawableRes.closeActionIcon, context.getString(com.galsario.streamer.AppResources.Strings.closeAction));

        return builder;
    }

    public void setLiteMode(boolean flag) {
        // Reposting only on an actual change avoids rebuilding the notification when the same
        // value is set again.
        if (liteMode != flag) {
            liteMode = flag;
            LOG.info("Notifier lite mode:{}", liteMode);
            buildAndPost();
        }
    }
}
