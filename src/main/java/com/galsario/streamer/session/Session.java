package com.galsario.streamer.session;

/**
 * A live session that carries chat: text typed on this device goes to the controller through it.
 */
public interface Session {
    void sendChatMessage(String message);
}
