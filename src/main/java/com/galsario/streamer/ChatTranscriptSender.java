/*
 * Turns service callbacks into system chat entries that record a session starting or ending, and
 * passes them to a SessionCallback sink. Only chat, desktop and file-transfer sessions with a peer
 * account are reported. A set of session ids makes each start and each stop produce at most one
 * entry: a start is dropped if its id is already in the set, and a stop is dropped if its id is
 * not. The entry text is a localized string chosen from the session type and state, and the
 * message, device and user beans are built from the peer fields of SessionInfo.
 */
package com.galsario.streamer;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import com.google.common.base.Strings;
import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatUserBean;
import com.galsario.streamer.service.SessionCallback;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.ServiceInfo2;

import java.util.HashSet;
import java.util.Set;

import messages.MessageResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatTranscriptSender implements StreamerService.RemoteCallback {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /**
     * A plain local Binder is returned from asBinder(), so the callback has a binder identity
     * without any remote interface of its own.
     */
    private final Binder binder = new Binder();
    private final Context context;
    private final SessionCallback chatSink;
    /**
     * Holds the ids of sessions whose start has been reported and whose stop has not. It is only
     * touched from onSessionInfo.
     */
    private final Set<Long> activeSessions = new HashSet<>();

    public ChatTranscriptSender(Context context, SessionCallback chatSessionSink) {
        this.context = context;
        this.chatSink = chatSessionSink;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void onServiceStatus(ServiceInfo2 serviceInfo2) {
        // An idle service calls onStart() on the sink; other statuses are ignored.
        if(serviceInfo2.isIdle()) {
            chatSink.onStart();
        }
    }

    @Override
    public void onSessionInfo(SessionInfo sessionInfo) {
        // A null SessionInfo is ignored without logging.
        if (sessionInfo != null) {
            if (SessionInfo.SessionType.CHAT != sessionInfo.sessionType
                    && SessionInfo.SessionType.DESKTOP != sessionInfo.sessionType
                    && SessionInfo.SessionType.FILE_TRANSFER != sessionInfo.sessionType
            ) {
                LOG.trace("Skip transcript for uninterested session");
                return;
            }
            // The peer account becomes the user id of the message, so a session without one cannot
            // be attributed and is skipped.
            if (sessionInfo.peerAccount == null) {
                LOG.trace("Skip transcript for no userId");
                return;
            }
            switch (sessionInfo.sessionState) {
                // Example: two START callbacks for session 7 yield one entry, and a later STOP for
                // 7 yields one more and removes 7 from the set.
                case STATUS_SESSION_START:
                    if (activeSessions.contains(sessionInfo.sessionId)) {
                        LOG.trace("Skip transcript for session already start");
                        return;
                    }
                    activeSessions.add(sessionInfo.sessionId);
                    break;
                case STATUS_SESSION_STOP:
                    if (!activeSessions.contains(sessionInfo.sessionId)) {
                        LOG.trace("Skip transcript for session already stop");
                        return;
                    }
                    activeSessions.remove(sessionInfo.sessionId);
                    break;
                // States other than start and stop leave the set unchanged, and they still go on
                // to build a transcript.
                default:
                    break;
            }
            // Any state other than start selects the "ended" string for the session type.
            String transcript = buildTranscriptText(sessionInfo.sessionType, sessionInfo.sessionState);
            if(Strings.isNullOrEmpty(transcript)) {
                LOG.warn("Skip transcript for no content");
                return;
            }
            // Bean building and the sink call are wrapped so that a failure only logs a warning
            // and does not escape into the service callback.
            try {
                ChatDeviceBean remote = new ChatDeviceBean.Builder().setId(sessionInfo.peerUuid).setName(sessionInfo.peerName).build();
                ChatUserBean user = new ChatUserBean.Builder().setId(sessionInfo.peerAccount).setName(sessionInfo.peerDisplayName).build();
                // The message refers to the user and device by the ids from the beans just built,
                // and is marked as a system message that is already read, using the ordinals of
                // those enums.
                ChatMessageBean message = new ChatMessageBean.Builder().setUserId(user.getId()).setDeviceId(remote.getId())
                    .setContent(transcript)
                    .setType(ChatMessageBean.MessageOrigin.Message_System.ordinal())
                    .setStatus(ChatMessageBean.MessageReadState.Message_Read.ordinal())
                    .build();

                SessionCallback sink = chatSink;
                if (sink != null) {
                    sink.onMessage(message, remote, user);
                }
            } catch (Exception e) {
                LOG.warn("Failed to add new chat message - {}", e.toString());
            }
        }
    }

    /**
     * Maps session type and state to a string resource. It returns an empty string for any type
     * other than the three handled, and the caller treats empty as "nothing to record".
     */
    private String buildTranscriptText(SessionInfo.SessionType sessionType, StreamerService.SessionStatus sessionState) {
        String transcript = "";
        boolean bStart = sessionState == StreamerService.SessionStatus.STATUS_SESSION_START;

        switch (sessionType) {
            case CHAT:
                transcript = context.getString(bStart ? MessageResources.StringIds.chatSessionStarted : MessageResources.StringIds.chatSessionEnded);
                break;
            case DESKTOP:
                transcript = context.getString(bStart ? MessageResources.StringIds.desktopSessionStarted : MessageResources.StringIds.desktopSessionEnded);
                break;
            case FILE_TRANSFER:
                transcript = context.getString(bStart ? MessageResources.StringIds.fileTransferSessionStarted : MessageResources.StringIds.fileTransferSessionEnded);
                break;
            default:
                break;
        }

        return transcript;
    }
}
