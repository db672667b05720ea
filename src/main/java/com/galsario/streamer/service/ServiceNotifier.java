/*
 * Keeps one foreground notification in step with the streaming sessions through a small state
 * machine. createNotification moves STOP to LOGOUT and remembers the id. clearAlert records a
 * started session and moves to BUSY, or to PAUSE while any session is paused; showAlert marks a
 * session paused; updateAlert drops an ended session and falls back to BUSY or IDLE;
 * hideNotification and destroy return to STOP. State changes go through buildAndPost, which picks
 * the subclass builder for the current state and reposts under the same id. desktopActive, derived
 * from session types, decides whether the pause and resume buttons are added.
 */
package com.galsario.streamer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pending.PendingIntentCompat;

public abstract class ServiceNotifier implements ForegroundNotifier {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    protected final Context context;
    private final NotificationManagerCompat notificationManager;
    /**
     * Set only on the STOP to LOGOUT transition. 0 counts as unset, so cancel is skipped before
     * the first createNotification.
     */
    private int notifyId;

    private NotifierState state = NotifierState.STOP;
    private boolean desktopActive = true;

    /**
     * Active sessions by id with their type; clearAlert fills this map and updateAlert removes
     * entries. pausedSessionIds holds the ids currently paused.
     */
    private final Map<Long, SessionInfo.SessionType> sessions = new HashMap<>();
    private final Set<Long> pausedSessionIds = new HashSet<>();

    private final PendingIntent closeIntent;
    private final PendingIntent pauseIntent;
    private final PendingIntent resumeIntent;

    public static final String ACTION_ALL_FILE_SESSION_STOP = "com.galsario.streamer.broadcast.ALL_FILE_SESSION_STOP";

    protected abstract NotificationCompat.Builder createLogoutBuilder(Context context);

    protected abstract NotificationCompat.Builder createIdleBuilder(Context context);

    protected abstract NotificationCompat.Builder createBusyBuilder(Context context);

    protected abstract NotificationCompat.Builder createPauseBuilder(Context context);

    private enum NotifierState {
        STOP,
        LOGOUT,
        IDLE,
        BUSY,
        PAUSE,
    }

    public ServiceNotifier(Context context) {
        logger.trace("");
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);
        // The three broadcasts share request code 0 but differ in action, so each yields its own
        // PendingIntent. setPackage limits delivery to this app's package.
        closeIntent = PendingIntentCompat.getBroadcast(context, 0,
                new Intent("com.galsario.streamer.action.CLOSE").setPackage(context.getPackageName()));
        pauseIntent = PendingIntentCompat.getBroadcast(context, 0,
                new Intent("com.galsario.streamer.action.PAUSE").setPackage(context.getPackageName()));
        resumeIntent = PendingIntentCompat.getBroadcast(context, 0,
                new Intent("com.galsario.streamer.action.RESUME").setPackage(context.getPackageName()));
    }


    /**
     * Returns true only on an actual transition, which callers use to avoid reposting an unchanged
     * notification.
     */
    private boolean setState(@NonNull NotifierState target) {
        boolean changed = false;
        if (this.state != target) {
            this.state = target;
            logger.debug("set notifier state:{}", target);
            changed = true;
        }
        return changed;
    }

    @Override
    public Notification createNotification(int notifyId) {
        logger.trace("notifyId:{}", notifyId);
        // A repeated call keeps the current state and the original id, but still rebuilds and
        // returns a notification for the present state.
        if (this.state == NotifierState.STOP) {
            setState(NotifierState.LOGOUT);
            this.notifyId = notifyId;
        } else {
            logger.warn("ServiceNotifier onCreate reentry, ignore to reset the state");
        }
        return buildAndPost();
    }

    @Override
    public void hideNotification() {
        logger.trace("");
        if (this.notifyId != 0) {
            notificationManager.cancel(notifyId);
        }
        setState(NotifierState.STOP);
    }

    @Override
    public void showAlert(SessionInfo info) {
        logger.trace("info:{}", info);
        // The state changes before the id is recorded, and only the first paused session triggers
        // a repost.
        if (setState(NotifierState.PAUSE)) {
            buildAndPost();
        }
        pausedSessionIds.add(info.sessionId);
    }

    @Override
    public void updateAlert(SessionInfo info) {
        logger.trace("info:{}", info);
        pausedSessionIds.remove(info.sessionId);

        boolean changed = false;
        if (this.state == NotifierState.PAUSE) {
            if (pausedSessionIds.isEmpty()) {
                changed = setState(NotifierState.BUSY);
            }
        }

        sessions.remove(info.sessionId);
        // Example: with sessions {1: DESKTOP, 2: FILE_TRANSFER} in BUSY, updateAlert for 2 leaves
        // a DESKTOP session. The state stays BUSY, no stop broadcast is sent and desktopActive
        // stays true, so nothing is reposted. A later updateAlert for 1 empties the map, moves to
        // IDLE, sends the broadcast and clears desktopActive.
        if (this.state != NotifierState.IDLE) {
            if (sessions.isEmpty()) {
                changed = setState(NotifierState.IDLE);
            }
        }

        boolean hasOtherSessions = false;
        for (SessionInfo.SessionType type : sessions.values()) {
            if (SessionInfo.SessionType.DESKTOP.equals(type) || SessionInfo.SessionType.FILE_TRANSFER.equals(type)) {
                hasOtherSessions = true;
                break;
            }
        }

        // Sent on every update that leaves no desktop or file-transfer session, including when the
        // map was already empty.
        if (!hasOtherSessions) {
            logger.trace("Send Local Broadcast:ACTION_ALL_FILE_SESSION_STOP");
            final LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(context);
            final Intent intent = new Intent().setAction(ACTION_ALL_FILE_SESSION_STOP);
            localManager.sendBroadcast(intent);
        }

        boolean hasDesktopSession = false;
        for (SessionInfo.SessionType type : sessions.values()) {
            if (SessionInfo.SessionType.DESKTOP.equals(type)) {
                hasDesktopSession = true;
                break;
            }
        }
        if (desktopActive != hasDesktopSession) {
            desktopActive = hasDesktopSession;
            changed = true;
        }

        if (changed) {
            buildAndPost();
        }
    }

    @Override
    public void clearAlert(SessionInfo info) {
        logger.trace("info:{}", info);
        NotifierState target = NotifierState.BUSY;
        sessions.put(info.sessionId, info.sessionType);
        pausedSessionIds.remove(info.sessionId);
        if (!pausedSessionIds.isEmpty()) {
            target = NotifierState.PAUSE;
        }

        // Here desktopActive can only turn true; only updateAlert turns it false. This change
        // alone causes no repost, so new buttons appear with the next state change or refresh.
        boolean acitve = SessionInfo.SessionType.DESKTOP.equals(info.sessionType);
        if (desktopActive != acitve && acitve) {
            desktopActive = acitve;
        }

        if (setState(target)) {
            buildAndPost();
        }
    }

    @Override
    public void onIdle() {
        logger.trace("");
        if (setState(NotifierState.IDLE)) {
            buildAndPost();
        }
    }

    @Override
    public void refresh() {
        logger.trace("");
        buildAndPost();
    }

    @Override
    public void destroy() {
        logger.trace("");
        // After STOP, buildAndPost falls to its default case and posts nothing until
        // createNotification runs again.
        if (notifyId != 0) {
            notificationManager.cancel(notifyId);
        }
        setState(NotifierState.STOP);
    }

    protected void addCloseAction(NotificationCompat.Builder builder, int icon, String title) {
        builder.addAction(icon, title, closeIntent);
    }

    protected void addPauseAction(NotificationCompat.Builder builder, int icon, String title) {
        // Without an active desktop session the pause and resume buttons are left out.
        if (!desktopActive)
            return;
        builder.addAction(icon, title, pauseIntent);
    }

    protected void addResumeAction(NotificationCompat.Builder builder, int icon, String title) {
        if (!desktopActive)
            return;
        builder.addAction(icon, title, resumeIntent);
    }

    protected Notification buildAndPost() {
        logger.debug("Notification in state:{}", state);

        Notification notification = null;
        // Any Throwable from a subclass builder is logged and leaves notification null. Nothing is
        // then posted, and callers such as createNotification receive null.
        try {
            switch (state) {
                case BUSY:
                    notification = createBusyBuilder(context).build();
                    break;
                case IDLE:
                    notification = createIdleBuilder(context).build();
                    break;
                case PAUSE:
                    notification = createPauseBuilder(context).build();
                    break;
                case LOGOUT:
                    notification = createLogoutBuilder(context).build();
                    break;
                default:
                    /* skip */
                    break;
            }
        } catch (Throwable t) {
            logger.warn("Failed to create notification - {}", t.getMessage());
        }

        if (notification != null) {
            try {
                notificationManager.notify(notifyId, notification);
            } catch (Exception e) {
                logger.warn("Failed to post notify - {}", e.getMessage());
            }
        }
        return notification;
    }
}
