package com.galsario.streamer.service;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.f0_2;
import androidx.core.app.s0_2;

import com.galsario.streamer.MainActivity;
import com.galsario.streamer.R;
import com.galsario.streamer.SessionAuthActivity;
import com.galsario.utils.permission.ActivityRequest;

import common.AppConstants;
import pending.PendingIntentCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A notification that asks the user to accept a controller session, along with ACCEPT / REJECT action buttons.
 * The notification is dismissed after a timeout period.
 */
public class PermissionNotification extends ActivityRequest {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final f0_2.n_2 builder;
    private final s0_2 notificationManager;
    private final String timeoutAction;
    private final String displayName;

    /**
     * timeoutAction must not be null, because the switch on it throws NullPointerException. An
     * empty string is accepted and disables the timeout broadcast.
     */
    public PermissionNotification(@NonNull Context context, @NonNull String channelId, String timeoutAction, String displayName) {
        super(context);
        logger.trace("this:{} channelId:<{}> timeoutAction:<{}> displayName:<{}>", this, channelId, timeoutAction, displayName);

        this.timeoutAction = timeoutAction;
        this.displayName = displayName;

        notificationManager = s0_2.q(context);

        // A null or empty display name is replaced by the placeholder user text.
        final String displayName2 = context.getString(
                R.string.screen_notification_remote_access,
                TextUtils.isEmpty(displayName) ? context.getString(R.string.notification_remote_user_placeholder) : displayName);

        // Only the three known actions get a label. Any other action leaves this empty, so the big
        // text ends in a bare newline.
        String actionText = "";
        switch (timeoutAction) {
            case "com.galsario.streamer.action.PERMISSION_TIMEOUT":
            case "com.galsario.streamer.action.PERMISSION_CANCEL":
                actionText = context.getString(R.string.reject_caps);
                break;
            case "com.galsario.streamer.action.PERMISSION_ACCEPT":
                actionText = context.getString(R.string.accept_caps);
                break;
        }

        builder = new f0_2.n_2(context, channelId)
                .z0(new f0_2.l_2().A(displayName2 + "\n" + actionText))
                .O(context.getString(R.string.screen_notification_remote_title))
                .N(context.getString(R.string.screen_notification_remote_access,
                        TextUtils.isEmpty(displayName) ? context.getString(R.string.notification_remote_user_placeholder) : displayName))
                .t0(R.drawable.ic_stat_notify);

        builder.A0(context.getString(R.string.notification_countdown, 15));

        builder.b0(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo));

        builder.k0(Notification.PRIORITY_MAX);
        builder.F("call");

        builder.E0(true);

        // 15000 ms is 15 seconds, the same figure shown in the countdown text above. Keep the two
        // in step.
        builder.D0(15000L);

        // With an empty timeoutAction, no broadcast is attached here.
        if (!TextUtils.isEmpty(timeoutAction)) {
            builder.T(PendingIntentCompat.getBroadcast(context, 0,
                    new Intent()
                            .setPackage(context.getPackageName())
                            .setAction(timeoutAction)));
        }

        // The extra carries the formatted access text, not the raw display name.
        builder.X(PendingIntentCompat.getActivity(context, 0,
                new Intent(context, SessionAuthActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("displayName", displayName2)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)), true);

        final Intent launchIntent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.M(PendingIntentCompat.getActivity(context, 0, launchIntent));

        builder.G0(Notification.VISIBILITY_PUBLIC);

        // setPackage limits these broadcasts to this app's own receivers.
        final Intent local = new Intent()
                .setPackage(context.getPackageName())
                .setAction("com.galsario.streamer.action.PERMISSION_CANCEL");
        // Both buttons use request code 0 yet remain distinct PendingIntents, because their
        // actions differ.
        builder.a(R.drawable.ic_cancel_white_24dp,
                context.getString(R.string.reject),
                PendingIntentCompat.getBroadcast(context, 0, local));
        final Intent local2 = new Intent()
                .setPackage(context.getPackageName())
                .setAction("com.galsario.streamer.action.PERMISSION_ACCEPT");
        builder.a(R.drawable.ic_check_white_24dp,
                context.getString(R.string.accept),
                PendingIntentCompat.getBroadcast(context, 0, local2));
    }

    /**
     * The notification is cancelled for every result. Only TIMEOUT with a non-empty timeoutAction
     * also broadcasts that action.
     */
    @Override
    public void onResult(ResultCode result) {
        super.onResult(result);
        logger.trace("this:{} reason:{}", this, result);
        notificationManager.c(AppConstants.NotifyId.SESSION_PERMISSION);
        if (ResultCode.TIMEOUT.equals(result) && !TextUtils.isEmpty(timeoutAction)) {
            final Intent notify = new Intent()
                    .setPackage(getContext().getPackageName())
                    .setAction(timeoutAction);
            getContext().sendBroadcast(notify);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTimeoutAction() {
        return timeoutAction;
    }

    @Override
    public PermissionNotification start() {
        logger.trace("this:{}", this);
        // Without POST_NOTIFICATIONS granted, nothing is shown and no error is raised, but this
        // object is still returned.
        if (androidx.core.content.d_2.a(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            try {
                notificationManager.F(AppConstants.NotifyId.SESSION_PERMISSION, builder.h());
            } catch (Exception e) {
                logger.warn("Failed to post session notify - {}", e.getMessage());
            }
        }
        return this;
    }

}
