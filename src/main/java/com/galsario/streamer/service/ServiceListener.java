package com.galsario.streamer.service;

import android.app.Notification;

import com.galsario.streamer.StreamerService.ServerStatus;

/**
 * Interface that receives callbacks for changes to the state of the streamer service
 */
public interface ServiceListener {

    /**
     * Send when service status changed
     */
    void onStatusChanged(ServerStatus status);

    /**
     * Called when the service starts up; ServiceNotifier2 hides its foreground notification here.
     */
    void onStartup();

    /**
     * Send when session state changed
     */
    void onSessionUpdate(SessionInfo info);

    /**
     * Send when a session stopped
     */
    void onSessionStop(SessionInfo info);

    /**
     * Send when a session started
     */
    void onSessionStart(SessionInfo info);

    /**
     * Send when session status updated
     */
    void onSessionNotify(SessionInfo info);

    void onServerStarted();

    /**
     * Send when application requests to quit or to log out
     */
    void onQuitRequest(boolean quit, boolean logout);

    void onServerStopped();

    /**
     * Sent when the foreground notification may be posted again, e.g. once notifications are
     * allowed; the listener reposts it in its current state.
     */
    void onSessionIdle();

    /**
     * ServiceNotifier2 hands the id straight to its ForegroundNotifier and returns that
     * notification.
     */
    Notification createNotification(final int id);
}
