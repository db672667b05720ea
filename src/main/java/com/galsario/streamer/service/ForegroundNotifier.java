/*
 * Contract for the foreground notification: build it from a session count, show, update and clear
 * per-session alerts, react to idling, refresh, hide and tear down.
 */
package com.galsario.streamer.service;

import android.app.Notification;

public interface ForegroundNotifier {

    public void hideNotification();

    Notification createNotification(int friendlySessionCount);

    void destroy();


    public void refresh();


    public void clearAlert(SessionInfo sessionInfo);

    public void onIdle();

    public void updateAlert(SessionInfo sessionInfo);


    public void showAlert(SessionInfo sessionInfo);
}
