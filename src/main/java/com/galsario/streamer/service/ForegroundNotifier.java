package com.galsario.streamer.service;

import android.app.Notification;

public interface ForegroundNotifier {

    public void hideNotification();

    Notification createNotification(int friendlySessionCount);

    void dismiss();


    public void refreshNotification();


    public void clearAlert(SessionInfo sessionInfo);

    public void showForeground();

    public void updateAlert(SessionInfo sessionInfo);


    public void showAlert(SessionInfo sessionInfo);
}
