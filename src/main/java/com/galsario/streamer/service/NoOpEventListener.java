/*
 * Gives every SupportSession.EventListener callback an empty body, so any event a subclass does
 * not override is silently dropped.
 */
package com.galsario.streamer.service;

import com.galsario.fulong.FulongContext;

/**
 * Listener whose callbacks all do nothing. Extend it and override only the events of interest
 * instead of implementing every SupportSession.EventListener method.
 */
public class NoOpEventListener implements SupportSession.EventListener {

    /**
     * Each body is empty, so an override needs no call to super and gains nothing from making one.
     */
    @Override
    public void onUrl(String url) {

    }

    @Override
    public void onToken(String token) {

    }

    @Override
    public void onLogServerUrl(String sessionId, String log) {

    }

    @Override
    public void onCardInfo(String teamCode, String card, String name, String issue) {

    }

    @Override
    public void onPermissionRequest(int permissionId, int permissionFlags) {

    }

    @Override
    public void onSessionIdChanged(String sessionId) {

    }

    @Override
    public void onRequestResult(int requestCode, int detail) {

    }

    /**
     * The numeric status and detail values are received here without interpretation; their meaning
     * lies with the session that sends them.
     */
    @Override
    public void onSessionState(String sessionId, int status, int detail) {

    }

    @Override
    public void onSessionEvent(String sessionId, int eventId) {

    }

    @Override
    public void onSupportSessionStatus(String sessionId, int status) {

    }

    @Override
    public void onEnabled(boolean enable) {

    }

    /**
     * The FulongContext argument is received but not kept.
     */
    @Override
    public void onSessionInfo(String teamId, String sessionId, FulongContext context) {

    }

    @Override
    public void onMessage(String sessionId) {

    }
}
