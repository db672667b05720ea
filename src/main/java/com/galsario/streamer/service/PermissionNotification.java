/*
 * Builds a heads-up notification that asks the user to accept a remote controller session, with
 * Reject and Accept buttons that broadcast action intents inside this package. The constructor
 * prepares the builder, start() posts it under the SESSION_PERMISSION id, and onResult takes it
 * down. On a TIMEOUT result, and through the delete intent when the notification is dismissed, the
 * caller's timeoutAction is broadcast. The system removes the notification after 15 seconds, the
 * same number that the countdown subtext shows.
 */
package com.galsario.streamer.service;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.galsario.streamer.Constants;
import com.galsario.streamer.MainActivity;
import com.galsario.streamer.R;
import com.galsario.streamer.SessionAuthActivity;
import com.galsario.utils.permission.ActivityRequest;

import pending.PendingIntentCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A notification that asks the user to accept a controller session, along with ACCEPT / REJECT action buttons.
 * The notification is dismissed after a timeout period.
 */
public class PermissionNotification extends ActivityRequest {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final NotificationCompat.Builder builder;
    private final NotificationManagerCompat notificationManager;
    /**
     * Action broadcast on timeout or dismissal; the same string also picks the label shown in the
     * expanded text.
     */
    private final String timeoutAction;
    private final String displayName;

    public PermissionNotification(@NonNull Context context, @NonNull String channelId, String timeoutAction, String displayName) {
        super(context);
        logger.trace("this:{} channelId:<{}> timeoutAction:<{}> displayName:<{}>", this, channelId, timeoutAction, displayName);

        this.timeoutAction = timeoutAction;
        this.displayName = displayName;

        notificationManager = NotificationManagerCompat.from(context);

        // An empty or null display name is replaced by a placeholder, so the text always names
        // someone.
        final String displayName2 = context.getString(
                R.string.screen_notification_remote_access,
                TextUtils.isEmpty(displayName) ? context.getString(R.string.notification_remote_user_placeholder) : displayName);

        String actionText = "";
        // TIMEOUT and CANCEL both show the reject label and ACCEPT shows the accept label. Any
        // other string leaves actionText empty, so the expanded text ends in a blank line.
        switch (timeoutAction) {
            case "com.galsario.streamer.action.PERMISSION_TIMEOUT":
            case "com.galsario.streamer.action.PERMISSION_CANCEL":
                actionText = context.getString(R.string.reject_caps);
                break;
            case "com.galsario.streamer.action.PERMISSION_ACCEPT":
                actionText = context.getString(R.string.accept_caps);
                break;
        }

        builder = new NotificationCompat.Builder(context, channelId)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(displayName2 + "\n" + actionText))
                .setContentTitle(context.getString(R.string.screen_notification_remote_title))
                .setContentText(context.getString(R.string.screen_notification_remote_access,
                        TextUtils.isEmpty(displayName) ? context.getString(R.string.notification_remote_user_placeholder) : displayName))
                .setSmallIcon(R.drawable.ic_stat_notify);

        // The 15 here is the number of seconds shown to the user, and it matches the 15000 ms
        // given to setTimeoutAfter.
        builder.setSubText(context.getString(R.string.notification_countdown, 15));

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo));

        // PRIORITY_MAX together with CATEGORY_CALL asks for heads-up display on systems that do
        // not use channel importance.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);

        builder.setUsesChronometer(true);

        builder.setTimeoutAfter(15000L);

        // The delete intent is added only when there is a timeout action, so dismissing the
        // notification sends the same broadcast as a timeout.
        if (!TextUtils.isEmpty(timeoutAction)) {
            builder.setDeleteIntent(PendingIntentCompat.getBroadcast(context, 0,
                    new Intent()
                            .setPackage(context.getPackageName())
                            .setAction(timeoutAction)));
        }

        // The full-screen intent opens SessionAuthActivity with the resolved display name, and the
        // true flag marks it as high priority.
        builder.setFullScreenIntent(PendingIntentCompat.getActivity(context, 0,
                new Intent(context, SessionAuthActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("displayName", displayName2)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)), true);

        final Intent launchIntent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntentCompat.getActivity(context, 0, launchIntent));

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // Each PendingIntent uses request code 0, so they are kept apart by their action or target
        // class. When timeoutAction is the CANCEL action, the delete intent and the Reject button
        // resolve to the same PendingIntent.
        final Intent rejectIntent = new Intent()
                .setPackage(context.getPackageName())
                .setAction("com.galsario.streamer.action.PERMISSION_CANCEL");
        builder.addAction(R.drawable.ic_cancel_white_24dp,
                context.getString(R.string.reject),
                PendingIntentCompat.getBroadcast(context, 0, rejectIntent));
        final Intent acceptIntent = new Intent()
                .setPackage(context.getPackageName())
                .setAction("com.galsario.streamer.action.PERMISSION_ACCEPT");
        builder.addAction(R.drawable.ic_check_white_24dp,
                context.getString(R.string.accept),
                PendingIntentCompat.getBroadcast(context, 0, acceptIntent));
    }

    /**
     * The notification is cancelled for every result. A broadcast is sent only on TIMEOUT with a
     * non-empty action, which tells listeners the same thing the delete intent would.
     */
    @Override
    public void onResult(ResultCode result) {
        super.onResult(result);
        logger.trace("this:{} reason:{}", this, result);
        notificationManager.cancel(Constants.Notifications.Ids.SESSION_PERMISSION);
        if (ResultCode.TIMEOUT.equals(result) && !TextUtils.isEmpty(timeoutAction)) {
            final Intent notify = new Intent()
                    .setPackage(getContext().getPackageName())
                    .setAction(timeoutAction);
            getContext().sendBroadcast(notify);
        }
    }

    public Notification getNotification() {
        return builder.build();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTimeoutAction() {
        return timeoutAction;
    }

    /**
     * When POST_NOTIFICATIONS is not granted nothing is posted, but this is still returned so
     * calls can be chained. Errors while posting are logged and not thrown.
     */
    @Override
    public PermissionNotification start() {
        logger.trace("this:{}", this);
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            try {
                notificationManager.notify(Constants.Notifications.Ids.SESSION_PERMISSION, builder.build());
            } catch (Exception e) {
                logger.warn("Failed to post session notify - {}", e.getMessage());
            }
        }
        return this;
    }

}
