/*
 * Keeps one voice-call notification in step with call callbacks by switching among three states:
 * dismissed, ringing and active. Each SetupCallback method either moves to a state through
 * changeState or forwards a mic or speaker flag to the current state; onError also stores the
 * SessionInfo whose peer names the ringing and active states read through stateHost. Both posting
 * states use the same notification ID, so each post replaces the last one. The active state reads
 * session fields, so onFinished expects an earlier onError to have stored a session.
 */
package com.galsario.streamer.voicechat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galsario.streamer.R;
import com.galsario.streamer.VoiceCallActivity;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.SetupCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.streamer.Constants;
import pending.PendingIntentCompat;

/**
 * state machine for voice-call notification
 */
public class VoiceCallNotifier implements SetupCallback {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final Context context;
    private final NotificationManagerCompat notificationManager;

    /**
     * Each state object is created once and reused, so its cached builder survives until
     * changeState clears it.
     */
    private final VoiceCallState dismissedState;
    private final VoiceCallState ringingState;
    private final VoiceCallState activeState;
    /**
     * Null until the first callback that changes state; onVerified and onReady do nothing while it
     * is null.
     */
    private VoiceCallState state;
    /**
     * Set only by onError with a non-null session and never cleared, so later states keep showing
     * the last peer.
     */
    private SessionInfo session;

    /**
     * The dismissed state gets no channel because it only cancels; ringing and active post to
     * their own channels. Nothing is shown until a callback arrives.
     */
    public VoiceCallNotifier(
            @NonNull Context context,
            @NonNull String ringingChannelId,
            @NonNull String voiceCallChannelId
    ) {
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);
        dismissedState = new DismissedState(notificationManager, null);
        ringingState = new RingingState(notificationManager, ringingChannelId);
        activeState = new ActiveState(notificationManager, voiceCallChannelId);
    }

    /**
     * The hang-up and reject helpers differ only by action, both with request code 0. setPackage
     * limits delivery to this app.
     */
    private static PendingIntent hangUpCallIntent(Context context) {
        Intent hangUpIntent = new Intent()
                .setPackage(context.getPackageName())
                .setAction("com.galsario.streamer.action.VOICE_HANGUP");
        return PendingIntentCompat.getBroadcast(context, 0, hangUpIntent);
    }

    private static PendingIntent rejectNotificationIntent(Context context) {
        Intent rejectIntent = new Intent()
                .setPackage(context.getPackageName())
                .setAction("com.galsario.streamer.action.VOICE_REJECT");
        return PendingIntentCompat.getBroadcast(context, 0, rejectIntent);
    }

    /**
     * Like the helpers above, distinct actions keep the mic, player and hang-up intents from
     * matching one another as the same PendingIntent.
     */
    private static PendingIntent updateMicIntent(Context context) {
        Intent updateMicIntent = new Intent()
                .setPackage(context.getPackageName())
                .setAction("com.galsario.streamer.action.VOICE_UPDATE_MIC");
        return PendingIntentCompat.getBroadcast(context, 0, updateMicIntent);
    }

    private static PendingIntent updatePlayerIntent(Context context) {
        Intent updatePlayerIntent = new Intent()
                .setPackage(context.getPackageName())
                .setAction("com.galsario.streamer.action.VOICE_UPDATE_PLAYER");
        return PendingIntentCompat.getBroadcast(context, 0, updatePlayerIntent);
    }

    /**
     * Targets VoiceCallActivity explicitly; NEW_TASK lets it start from outside an activity task,
     * and CLEAR_TOP reuses an instance already in the task by clearing activities above it.
     */
    private static PendingIntent callActivityIntent(Context context) {
        Intent callIntent = new Intent(context, VoiceCallActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntentCompat.getActivity(context, 0, callIntent);
    }

    /**
     * The builder is cleared only on a real transition, so re-entering the current state refreshes
     * and re-posts the cached notification instead of rebuilding it. Example: onFinished twice
     * builds the active notification once; the second call only updates its fields and timestamp.
     */
    private void changeState(VoiceCallState newState) {
        if (state != newState) {
            state = newState;
            LOG.trace("change to state:{}", state);
            // reset notification for new state
            if (newState != null) {
                newState.clearNotification();
            }
        }

        // always re-enter the state
        if (newState != null) {
            newState.onEnter(stateHost);
        }
    }

    @Override
    public void onStarted() {
        LOG.trace("");
        changeState(dismissedState);
    }

    @Override
    public void onFinished() {
        LOG.trace("");
        // Posts or refreshes the ongoing notification; a ringing notification is replaced because
        // both use VOICE_NOTIFY_ID.
        changeState(activeState);
    }


    @Override
    public void onVerified(boolean muted) {
        LOG.trace("");
        // Copies the field into a local so the null check and the call see the same state; muted
        // is inverted into allow for the mic icon, which only ActiveState changes.
        VoiceCallState state = this.state;
        if (state != null) {
            state.onMicToggle(!muted);
        }
    }

    @Override
    public void onReady(boolean muted) {
        LOG.trace("");
        VoiceCallState state = this.state;
        if (state != null) {
            // The service reports the speaker muted; the icon shows the sound on when not muted.
            state.onPlayerToggle(!muted);
        }
    }

    @Override
    public void onError(SessionInfo session) {
        // A null session is ignored entirely: no state change, and the previous session stays.
        if (session == null) {
            return;
        }
        this.session = session;
        changeState(ringingState);
    }

    @Override
    public void onCancel() {
        LOG.trace("");
        // Cancels directly without changing state, so a later toggle or re-entry of the current
        // state posts the notification again from its cached builder.
        notificationManager.cancel(Constants.VoiceCallConst.VOICE_NOTIFY_ID);
    }

    /**
     * Gives the static state classes read access to the outer session and context at the moment
     * they are entered.
     */
    private interface VoiceCallStateHost {
        SessionInfo getSession();

        Context getContext();
    }

    /**
     * Initialized as a field before the constructor body runs, despite appearing after it, so
     * stateHost is ready for the first changeState.
     */
    private final VoiceCallStateHost stateHost = new VoiceCallStateHost() {
        @Override
        public SessionInfo getSession() {
            return session;
        }

        @Override
        public Context getContext() {
            return context;
        }
    };

    /**
     * Base state whose three hooks do nothing, so a subclass overrides only the events it handles.
     * notification caches the builder between entries and is reset by clearNotification.
     */
    private static class VoiceCallState {
        @NonNull
        protected final NotificationManagerCompat manager;
        @Nullable
        protected final String channelId;

        @Nullable
        protected NotificationCompat.Builder notification;

        public VoiceCallState(@NonNull NotificationManagerCompat manager,
                              String channelId) {
            this.manager = manager;
            this.channelId = channelId;
        }

        public void onEnter(@NonNull VoiceCallStateHost host) {
        }

        public void onPlayerToggle(boolean allow) {
        }

        public void onMicToggle(boolean allow) {
        }

        public final void clearNotification() {
            notification = null;
        }
    }

    private static class RingingState extends VoiceCallState {
        public RingingState(@NonNull NotificationManagerCompat manager, String channelId) {
            super(manager, channelId);
        }

        @Override
        public void onEnter(@NonNull VoiceCallStateHost hostState) {
            super.onEnter(hostState);
            Context context = hostState.getContext();
            SessionInfo session = hostState.getSession();
            // The display name wins. An empty or null one falls back to peerName.
            final String peerDisplayName = TextUtils.isEmpty(session.peerDisplayName) ? session.peerName : session.peerDisplayName;
            // The builder and custom view are made only after a reset; on a re-entry without one,
            // the view keeps the peer name it was built with while the content text below takes
            // the current name.
            if (notification == null) {
                notification = new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(context.getString(R.string.voice_call_ringing))
                        .setSmallIcon(R.drawable.ic_voice_call_small)
                        .setAutoCancel(true);

                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_voice_ringing);
                notification
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(views);

                // The reject button sends the VOICE_REJECT broadcast; the same intent is also the
                // delete intent below, so swiping the notification away acts like reject.
                views.setOnClickPendingIntent(R.id.voice_ringing_reject, rejectNotificationIntent(context));
                views.setTextViewText(R.id.voice_peer_name, peerDisplayName);
                views.setTextViewText(R.id.voice_status, context.getString(R.string.voice_call_ringing));
            }

            notification
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_voice_call_large))
                    .setPriority(2)
                    .setCategory("call")
                    .setUsesChronometer(true)
                    .setVisibility(1);

            final PendingIntent contentIntent = callActivityIntent(context);
            notification.setFullScreenIntent(contentIntent, true)
                    .setContentIntent(contentIntent)
                    .setContentText(peerDisplayName)
                    .setDeleteIntent(rejectNotificationIntent(context));

            // Below API level 29 the activity is opened directly and nothing is posted; from 29
            // on, the notification with its full-screen intent is posted instead. Post failures
            // are only logged.
            if (Build.VERSION.SDK_INT < 29) {
                VoiceCallActivity.start(context);
            } else {
                try {
                    manager.notify(Constants.VoiceCallConst.VOICE_NOTIFY_ID, notification.build());
                } catch (Exception ex) {
                    LOG.warn("Failed to post notify - {}", ex.getMessage());
                }
            }
        }
    }

    /**
     * Only cancels the shared notification ID and never builds a notification, so its null channel
     * is never read.
     */
    private static class DismissedState extends VoiceCallState {
        public DismissedState(@NonNull NotificationManagerCompat manager, String channelId) {
            super(manager, channelId);
        }

        @Override
        public void onEnter(@NonNull VoiceCallStateHost hostState) {
            super.onEnter(hostState);
            manager.cancel(Constants.VoiceCallConst.VOICE_NOTIFY_ID);
        }
    }

    /**
     * Keeps the custom view in a field because the toggle hooks change its icons and re-post,
     * which relies on it being the same object passed to setCustomContentView.
     */
    private static class ActiveState extends VoiceCallState {
        private RemoteViews remoteViews;

        public ActiveState(@NonNull NotificationManagerCompat manager, String channelId) {
            super(manager, channelId);
        }

        @Override
        public void onEnter(@NonNull VoiceCallStateHost hostState) {
            super.onEnter(hostState);
            Context context = hostState.getContext();
            SessionInfo session = hostState.getSession();
            final String peerDisplayName = TextUtils.isEmpty(session.peerDisplayName) ? session.peerName : session.peerDisplayName;
            // Buttons are wired once per build: mic, player and hang-up each send their own
            // broadcast action.
            if (notification == null) {
                notification = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_voice_call_small)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setShowWhen(true);

                remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_voice_active);
                remoteViews.setTextViewText(R.id.voice_peer_name, peerDisplayName);
                remoteViews.setTextViewText(R.id.voice_status, context.getString(R.string.voice_call_in_progress));

                // set click listener
                PendingIntent updateMicIntent = updateMicIntent(context);
                remoteViews.setOnClickPendingIntent(R.id.voice_mic, updateMicIntent);

                PendingIntent updatePlayerIntent = updatePlayerIntent(context);
                remoteViews.setOnClickPendingIntent(R.id.voice_player, updatePlayerIntent);

                PendingIntent hungUpIntent = hangUpCallIntent(context);
                remoteViews.setOnClickPendingIntent(R.id.voice_hang_up, hungUpIntent);

                notification
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(remoteViews);
            }

            final PendingIntent contentIntent = callActivityIntent(context);
            // These setters run on every entry, so a re-entry refreshes title, icon and intent;
            // setOnlyAlertOnce stops re-posts, including toggle updates, from alerting again.
            notification.setContentTitle(peerDisplayName)
                    .setContentText(context.getString(R.string.voice_call_in_progress))
                    .setContentIntent(contentIntent)
                    .setOnlyAlertOnce(true)
                    .setUsesChronometer(true)
                    .setVisibility(1)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_voice_call_large))
                    .setPriority(1)
                    .setCategory("call");

            // Resetting the time on each entry restarts the chronometer from this moment.
            notification.setWhen(System.currentTimeMillis());

            try {
                manager.notify(Constants.VoiceCallConst.VOICE_NOTIFY_ID, notification.build());
            } catch (Exception ex) {
                LOG.warn("Failed to post notify - {}", ex.getMessage());
            }
        }

        /**
         * Assumes onEnter already built remoteViews and notification; changeState runs onEnter
         * before this state can receive toggles, as long as that entry completed.
         */
        @Override
        public void onPlayerToggle(boolean allow) {
            super.onPlayerToggle(allow);
            remoteViews.setImageViewResource(R.id.voice_player, allow ? R.drawable.ic_voice_player_on : R.drawable.ic_voice_player_off);
            try {
                manager.notify(Constants.VoiceCallConst.VOICE_NOTIFY_ID, notification.build());
            } catch (Exception ex) {
                LOG.warn("Failed to post notify - {}", ex.getMessage());
            }
        }

        /**
         * Same steps as onPlayerToggle for the mic icon; the shared ID makes the post replace the
         * current notification.
         */
        @Override
        public void onMicToggle(boolean allow) {
            super.onMicToggle(allow);
            remoteViews.setImageViewResource(R.id.voice_mic, allow ? R.drawable.ic_voice_mic_on : R.drawable.ic_voice_mic_off);
            try {
                manager.notify(Constants.VoiceCallConst.VOICE_NOTIFY_ID, notification.build());
            } catch (Exception ex) {
                LOG.warn("Failed to post notify - {}", ex.getMessage());
            }
        }
    }
}
