package com.galsario.streamer.session;

/**
 * Receives the messages a peer sends on a CMPT session.
 */
public interface CmptClient {
    void onMessage(long sessionId, String message);
}
