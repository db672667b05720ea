/*
 * Declares the operations StreamerService exposes to in-process clients; StreamerConnector obtains
 * it from the service's local binder and drives stop, start, pause, account, mute and callback
 * registration through it.
 */
package com.galsario.streamer;

import com.galsario.streamer.log.LogUploader;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.SupportSession;

public interface StreamerControl {
    com.galsario.streamer.session.SessionManager getSessionManager();

    void stop();

    void pause();

    void reset();

    void start();

    ServiceInfo2 getInfo();

    void clearState();

    NotificationScheduler getNotificationScheduler();

    LogUploader getLog();

    SupportSession registerCallback(SupportSession.EventListener eventListener);

    void setMuteWithChannel(long sessionId, boolean flag, StreamerGlobal.ChannelType dstSideVol);

    void pauseCapture(long sessionId, boolean flag);

    void pauseVideoEncoder(long sessionId, boolean flag);

    /**
     * StreamerConnector registers its connection handler here on connect and removes the same
     * object on release or disconnect.
     */
    void addCallback(StreamerService.RemoteCallback callback);

    void removeCallback(StreamerService.RemoteCallback callback);

    void setAccount(com.galsario.streamer.account.AccountInfo account, com.galsario.streamer.portal.AuthOption option);
}
