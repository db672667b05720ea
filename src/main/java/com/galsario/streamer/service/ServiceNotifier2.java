/*
 * Turns service and session callbacks into foreground-notification updates through a
 * ForegroundNotifier and into app-wide broadcasts. A set of active session ids makes SESSION_START
 * fire only when the first session begins and SESSION_STOP only when the last one ends. The
 * previous server status is remembered, so SERVER_START and SERVER_STOP fire only on entering or
 * leaving STARTED. The callbacks that null-check the notifier skip it when it is null but still
 * send their broadcasts.
 */
package com.galsario.streamer.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.galsario.streamer.ExitActivity;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerService.ServerStatus;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNotifier2 implements ServiceListener {
    private final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    private final Context context;
    private final ForegroundNotifier callbacks;
    /**
     * Ids of the sessions currently running; being a Set, it counts a repeated start of the same
     * id once.
     */
    private final Set<Long> activeSessionIds = new HashSet<>();
    /**
     * Last status passed to onStatusChanged, compared with each new status to detect entering or
     * leaving STARTED.
     */
    private ServerStatus state = ServerStatus.STATUS_SERVER_UNINITED;

    private static final String ACTION_SESSION_START = "com.galsario.streamer.broadcast.SESSION_START";
    private static final String ACTION_SESSION_STOP = "com.galsario.streamer.broadcast.SESSION_STOP";
    private static final String ACTION_SERVER_START = "com.galsario.streamer.broadcast.SERVER_START";
    private static final String ACTION_SERVER_STOP = "com.galsario.streamer.broadcast.SERVER_STOP";

    public ServiceNotifier2(Context context, ForegroundNotifier callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    @Override
    public Notification createNotification(int id) {
        LOG.trace("notifyId:{}", id);
        return callbacks.createNotification(id);
    }

    @Override
    public void onStartup() {
        LOG.trace("");
        if (callbacks != null) {
            callbacks.hideNotification();
        }
    }

    @Override
    public void onSessionUpdate(final SessionInfo info) {
        LOG.trace("info:{}", info);
        if (callbacks != null) {
            callbacks.showAlert(info);
        }
    }

    @Override
    public void onSessionStop(final SessionInfo info) {
        LOG.trace("info:{}", info);
        if (callbacks != null) {
            callbacks.updateAlert(info);
        }
        // Broadcast only when the last active session stops
        if (activeSessionIds.remove(info.sessionId) && activeSessionIds.isEmpty()) {
            // remove returns false for an id that never started, so a stray stop cannot broadcast.
            // Example: with {1,2}, stopping 1 leaves {2} with no broadcast; stopping 2 empties the
            // set and broadcasts.
            Intent intent = new Intent().setAction(ACTION_SESSION_STOP);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onSessionStart(final SessionInfo info) {
        LOG.trace("info:{}", info);
        if (callbacks != null) {
            callbacks.clearAlert(info);
        }
        // Broadcast only when the first session starts
        if (activeSessionIds.isEmpty()) {
            // The emptiness check runs before add, so only a start into an empty set broadcasts; a
            // start while any other session is active stays silent.
            Intent intent = new Intent().setAction(ACTION_SESSION_START);
            context.sendBroadcast(intent);
        }
        activeSessionIds.add(info.sessionId);
    }

    @Override
    public void onServerStarted() {
        LOG.trace("");
    }

    @Override
    public void onQuitRequest(boolean userExit, boolean release) {
        LOG.trace("quitApp:{} forceLogout:{}", userExit, release);
        if (userExit) {
            // A user exit opens ExitActivity; otherwise the application object is told only when
            // release is set.
            ExitActivity.startExitActivity(context, false);
        } else {
            if (release) {
                ((StreamerApp) context.getApplicationContext()).onServiceStarted();
            }
        }
    }

    @Override
    public void onServerStopped() {
        LOG.trace("");
        if (callbacks != null) {
            callbacks.destroy();
        }
    }

    @Override
    public void onSessionIdle() {
        LOG.trace("");
        if (callbacks != null) {
            callbacks.refresh();
        }
    }

    @Override
    public void onStatusChanged(ServerStatus status) {
        LOG.trace("status:{}", status);
        // Example: INITED then STARTED sends SERVER_START once; STARTED then STARTED sends
        // nothing; STARTED then STOPPING refreshes the notification and sends SERVER_STOP.
        if (ServiceInfo2.isStartedState(status)) {
            if (!ServiceInfo2.isStartedState(state)) {
                if (callbacks != null) {
                    callbacks.onIdle();
                }
                Intent intent = new Intent().setAction(ACTION_SERVER_START);
                context.sendBroadcast(intent);
            }
        } else {
            if (ServiceInfo2.isStartedState(state)) {
                if (callbacks != null) {
                    callbacks.refresh();
                }
                Intent intent = new Intent().setAction(ACTION_SERVER_STOP);
                context.sendBroadcast(intent);
            }
        }
        // Stored after the comparison, so the next call treats this status as the previous one.
        state = status;
    }

    @Override
    public void onSessionNotify(SessionInfo info) {
        LOG.trace("info:{}", info);
    }
}
