/*
 * Turns a chat user selection into a high-priority notification that, when tapped, opens
 * MainActivity with the VIEW_CHAT action and the selected user's id, name and device name as
 * extras. The notification always uses the single CHAT id, so each new selection replaces the
 * previous one, and cancel() removes whichever one is showing.
 */
package com.galsario.streamer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galsario.android.chat.view.ui.ChatSelectionListener;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;

import pending.PendingIntentCompat;

public class ChatNotifier implements ChatSelectionListener {
    private final Context                   context;
    private final String                    channelId;
    private final NotificationManagerCompat notificationManager;

    public ChatNotifier(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        this.notificationManager = NotificationManagerCompat.from(context);
    }

    @Override
    public void onUserSelected(ChatMessageWithExtra msg) {
        // A null selection posts nothing; after this check the message, user and device fields are
        // read directly.
        if (msg == null) {
            return;
        }

        // Send notification to show chat view
        Bundle      args     = new Bundle();
        args.putString("KEY_CLIENT_USER_ID", msg.message.getUserId());
        args.putString("KEY_CLIENT_USER_NAME", msg.user.getName());
        args.putString("KEY_CLIENT_DEVICE_NAME", msg.device.getName());

        Intent i = new Intent(context, MainActivity.class);
        i.setAction("com.galsario.streamer.action.VIEW_CHAT");
        // NEW_TASK is required because the stored context need not be an Activity; CLEAR_TOP drops
        // any activities above an existing MainActivity in its task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtras(args);

        PendingIntent pi = PendingIntentCompat.getActivity(context, 0, i);

        // Falls back to the user id when the name is null or empty, e.g. a name of "" makes the id
        // the title.
        String titleStr = !TextUtils.isEmpty(msg.user.getName()) ? msg.user.getName() : msg.message.getUserId();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(AppResources.DrawableRes.notificationIcon)
                .setContentTitle(titleStr)
                .setContentText(msg.message.getText())
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Posting failures are swallowed, so a selection never throws from here.
        try {
            notificationManager.notify(Constants.Notifications.Ids.CHAT, builder.build());
        } catch (Exception ignored) {
        }
    }

    public void cancel() {
        notificationManager.cancel(Constants.Notifications.Ids.CHAT);
    }
}
