package com.galsario.streamer;

import com.galsario.streamer.service.EventRegistration;
import com.galsario.streamer.service.ServiceInfo;

/**
 * Control surface obtained from the service's LocalBinder. StreamerConnector registers its
 * observer with addCallback on connect and removes it on release or disconnect.
 */
public interface StreamerControl {
    com.galsario.streamer.session.SessionManager getSessionManager();

    void stop();

    void pause();

    void reset();

    void start();

    ServiceInfo getInfo();

    void clearState();

    NotificationScheduler getSettings();

    com.galsario.streamer.log.LogProvider getLog();

    EventRegistration registerCallback(EventRegistration.EventListener eventListener);

    void setMuteWithChannel(long sessionId, boolean flag, StreamerGlobal.Channel dstSideVol);

    void setSessionActive(long sessionId, boolean flag);

    void setSessionLocked(long sessionId, boolean flag);

    void addCallback(StreamerService.Observer callback);

    void removeCallback(StreamerService.Observer callback);

    void setAccount(com.galsario.streamer.account.AccountInfo account, com.galsario.streamer.portal.PortalOption option);
}
