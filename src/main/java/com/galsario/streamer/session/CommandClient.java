package com.galsario.streamer.session;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Receives the commands a peer sends on a session's command channel.
 */
public interface CommandClient {
    void onCommand(long sessionId, CommandMessage message);

    /**
     * One command as the engine decodes it; StreamerGlobal sends it back to the engine as JSON.
     */
    @Keep
    class CommandMessage {
        public String command;

        public CommandMessage(String command) {
            this.command = command;
        }

        @NonNull
        @Override
        public String toString() {
            return "<command:" + command + ">";
        }
    }
}
