package com.galsario.streamer.session;

/**
 * A session that takes the messages a peer sends on its CMPT channel.
 */
public interface MessageSession {
    void sendMessage(long sessionId, String message);
}
