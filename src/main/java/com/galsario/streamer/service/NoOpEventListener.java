package com.galsario.streamer.service;

import com.galsario.fulong.FulongContext;

/**
 * Listener whose callbacks all do nothing. Extend it and override only the events of interest
 * instead of implementing every ServerEventSource.EventListener method.
 */
public class NoOpEventListener implements ServerEventSource.EventListener {

    @Override
    public void onOpenUrl(String url) {

    }

    @Override
    public void onTokenUpdate(String token) {

    }

    @Override
    public void onSessionLog(String sessionId, String log) {

    }

    @Override
    public void onSupportTicket(String teamCode, String card, String name, String issue) {

    }

    @Override
    public void onPermission(int permissionId, int permissionFlags) {

    }

    @Override
    public void onSessionCreated(String sessionId) {

    }

    @Override
    public void onRequest(int requestCode, int detail) {

    }

    @Override
    public void onSessionStatusDetail(String sessionId, int status, int detail) {

    }

    @Override
    public void onSessionEvent(String sessionId, int eventId) {

    }

    @Override
    public void onSessionStatus(String sessionId, int status) {

    }

    @Override
    public void onEnableChanged(boolean enable) {

    }

    @Override
    public void onTeamSession(String teamId, String sessionId, FulongContext context) {

    }

    @Override
    public void onSessionRemoved(String sessionId) {

    }
}
