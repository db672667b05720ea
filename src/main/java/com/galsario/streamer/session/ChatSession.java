/*
 * Adds a ChatLog on top of BaseSession's state handling. Messages sent through sendChatMessage and
 * received through onMessage are recorded in the log, a URL triggers a report of the log, and
 * finish closes it. The log is created once from the factory in the constructor, and every log
 * step is skipped when no factory was supplied.
 */
package com.galsario.streamer.session;

import android.text.TextUtils;

import com.galsario.fulong.task.FulongTask;
import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.service.DeviceInfo;
import com.galsario.streamer.service.SessionInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatSession extends BaseSession implements BaseSession.UrlListener,
        Session,
        SessionEventListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final ChatLog.ChatLogFactory chatLogFactory;
    private ChatLog chatLog;

    public ChatSession(StreamerGlobal jni, SessionCallback callback, SessionInfo info, ChatLog.ChatLogFactory factory) {
        super(jni, callback, info);
        this.chatLogFactory = factory;
        if (factory != null) {
            this.chatLog = factory.create();
        }
    }

    @Override
    public boolean updateTracking(DeviceInfo deviceInfo) {
        // The peer name is refreshed after every call, even when super reports no change; a null
        // or empty display name falls back to the account.
        boolean updated = super.updateTracking(deviceInfo);
        SessionInfo info = getInfo();
        if (chatLog != null) {
            chatLog.setPeerName(TextUtils.isEmpty(info.peerDisplayName) ? info.peerAccount : info.peerDisplayName);
        }

        return updated;
    }

    @Override
    public void start() {
        super.start();
        LOG.trace("");
    }

    @Override
    public void onMessage(long id, String m) {
        LOG.trace("id:{} message:<{}>", id, m);
        if (chatLog != null) {
            chatLog.addReceived(id, m);
        }
    }

    @Override
    public void onUrl(String url) {
        LOG.trace("url:{}", url);
        if (chatLog != null) {
            // onReported reads the info field when the report completes, not when onUrl ran, so it
            // sees the latest snapshot. No result task starts when the factory is unset or logId
            // is null.
            chatLog.report(url, new ChatLog.ChatLogCallback() {
                @Override
                public void onReported(ChatLog chatLog, boolean success) {
                    LOG.debug("ChatTranscript report result:{}", success);

                    FulongTask resultTask = null;
                    TaskFactory factory = getFactory();
                    if (factory != null) {
                        resultTask = factory.createResultTask(info, info.logId, success);
                    }
                    if (resultTask != null) {
                        resultTask.start();
                    }
                }
            });
        }
        // Sent right after report() is called, whether or not a chat log exists, and without
        // depending on the report's outcome.
        streamer.sendSessionRequest(info.sessionId, 10);
    }

    @Override
    public void finish(StopReason reason) {
        // The state and stop reason are recorded before the log is closed.
        super.finish(reason);
        LOG.trace("");

        if (chatLog != null) {
            chatLog.close();
        }
    }

    @Override
    public void sendChatMessage(String text) {
        LOG.trace("id:{} message:{}", info.sessionId, text);
        // The message is handed to the streamer before it is recorded as sent.
        streamer.sendChatMessage(info.sessionId, text);
        if (chatLog != null) {
            chatLog.addSent(text);
        }
    }
}
