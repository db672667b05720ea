package com.galsario.streamer.session;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.galsario.streamer.clipboard.ClipSessionHandler;
import com.galsario.streamer.clipboard.SessionClipData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session-side clients the native engine calls into for every session: chat, CMPT messages,
 * commands and the clipboard. StreamerGlobal creates one and keeps it in mSessionImpl, where the
 * engine reads it; a message for a client that is not set is dropped.
 */
@Keep
public class SessionImpl {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private volatile CmptClient cmptClient;
    private volatile SessionEventListener chatClient;
    private volatile ClipSessionHandler clipboardClient;
    private volatile CommandClient commandClient;

    public void setCmptClient(CmptClient client) {
        this.cmptClient = client;
    }

    public void setChatClient(SessionEventListener client) {
        this.chatClient = client;
    }

    public void setClipboardClient(ClipSessionHandler client) {
        this.clipboardClient = client;
    }

    public void setCommandClient(CommandClient client) {
        this.commandClient = client;
    }

    @Keep
    private void onChatMessage(long sessionId, String message) {
        final SessionEventListener client = chatClient;
        if (client != null) {
            client.onMessage(sessionId, message);
        } else {
            LOG.warn("Session {} chat message dropped, no chat client", sessionId);
        }
    }

    @Keep
    private void onCmptMessage(long sessionId, String message) {
        final CmptClient client = cmptClient;
        if (client != null) {
            client.onMessage(sessionId, message);
        }
    }

    @Keep
    private void onCommand(long sessionId, @NonNull String command) {
        final CommandClient client = commandClient;
        if (client != null) {
            client.onCommand(sessionId, new CommandClient.CommandMessage(command));
        }
    }

    /**
     * Where a clip of the given format lands; CLIP_DESCRIPTOR_NOT_SUPPORTED without a clipboard
     * client.
     */
    @Keep
    private int createClipDescriptor(long sessionId, long timestamp, int format) {
        final ClipSessionHandler client = clipboardClient;
        return client != null ? client.createDescriptor(sessionId, timestamp, format)
                : SessionClipData.CLIP_DESCRIPTOR_NOT_SUPPORTED;
    }

    @Keep
    private void onClipStatus(long sessionId, long timestamp, int format, int status) {
        final ClipSessionHandler client = clipboardClient;
        if (client != null) {
            client.onClipStatus(sessionId, timestamp, format, status);
        }
    }

    @Keep
    private void onClipsReceived(long sessionId, long timestamp, @NonNull SessionClipData[] clips) {
        final ClipSessionHandler client = clipboardClient;
        if (client != null) {
            client.onClipsReceived(sessionId, timestamp, clips);
        }
    }
}
