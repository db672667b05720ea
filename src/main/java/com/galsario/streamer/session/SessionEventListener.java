package com.galsario.streamer.session;

/**
 * Hears the chat messages the controller sends into a session.
 */
public interface SessionEventListener {
    void onMessage(long sessionId, String message);
}
