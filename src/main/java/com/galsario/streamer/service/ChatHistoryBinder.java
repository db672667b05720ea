/*
 * Keeps an in-memory chat history, handed to bound clients as a Binder, and relays chat between a
 * client and its sessions. Outbound text from sendMessage is recorded at once on the calling
 * thread, sent to the session found through the SessionLookup, and reported to both listeners.
 * Inbound text arrives through onMessage and is appended later on the looper given to the
 * constructor. Both directions draw from one sequence counter and share one message list, one chat
 * listener slot and one sent listener.
 */
package com.galsario.streamer.service;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.UiThread;

import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.session.Session;
import com.galsario.streamer.session.SessionEventListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatHistoryBinder extends Binder implements ChatHistoryService, SessionEventListener {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private ChatHistoryListener listener;

    private ChatSentListener sentListener;

    private SessionLookup sessionLookup;

    private final List<ChatMessage> messages = new ArrayList<>();

    private final Handler handler;

    /**
     * A single counter serves both directions, so sequence numbers order sent and received
     * messages together: a send followed by a receive gets 0 and then 1.
     */
    private int sequence = 0;

    /**
     * Inbound messages are appended and reported on this looper, not on the thread that calls
     * onMessage.
     */
    public ChatHistoryBinder(Looper looper) {
        handler = new Handler(looper);
    }

    @UiThread
    @Override
    public int getCount() {
        return messages.size();
    }

    /**
     * The message is appended before any delivery, so it stays in the history even when no lookup
     * is set or the lookup returns no session for the id. The outbound text goes to the chat
     * listener through onReceived and to the sent listener tagged with the Message_Sent ordinal.
     */
    @Override
    public void sendMessage(long sessionId, String content) {
        logger.trace("id:{} content:<{}>", sessionId, content);
        final ChatMessage msg = new ChatMessage.ChatMessageBuilder()
                .setSessionId(sessionId)
                .setSequence(sequence++)
                .setContent(content)
                .setTimestamp(SystemClock.elapsedRealtime())
                .setOutbound(true)
                .build();
        messages.add(msg);
        // Each field is copied to a local before its null check, so a setter running in between
        // cannot leave a null for the call.
        final SessionLookup lookup = sessionLookup;
        final Session session = lookup != null ? lookup.get(sessionId) : null;
        if (session != null) {
            session.sendChatMessage(content);
        }
        final ChatHistoryListener cb = listener;
        if (cb != null) {
            cb.onReceived(sessionId, content);
        }
        final ChatSentListener sent = sentListener;
        if (sent != null) {
            sent.onSent(msg.sessionId, msg.content, ChatMessageBean.MessageOrigin.Message_Sent.ordinal());
        }
    }

    /**
     * The slot is cleared only when the same instance is passed, so an older client cannot remove
     * a listener that a newer one has added.
     */
    @Override
    public void removeListener(ChatHistoryListener listener) {
        logger.trace("");
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * There is one slot, so adding a listener replaces any earlier one.
     */
    @Override
    public void addListener(ChatHistoryListener listener) {
        logger.trace("");
        this.listener = listener;
    }

    /**
     * The position must lie in 0 to getCount() minus 1; anything else makes the list throw
     * IndexOutOfBoundsException.
     */
    @Override
    public ChatMessage getMessage(int position) {
        return messages.get(position);
    }

    public void release() {

    }

    /**
     * Only the list is emptied; the sequence counter keeps counting from where it was.
     */
    public void clearMessages() {
        messages.clear();
    }

    /**
     * Set the specified {@code sentListener}
     *
     * @param listener  The listener notified on sent and received messages
     */
    public ChatHistoryBinder setSentListener(ChatSentListener listener) {
        this.sentListener = listener;
        return this;
    }

    /**
     * Receive the incoming message from controller
     *
     * @param id  The session id for which the message is received
     * @param content  The message received from controller
     */
    @Override
    public void onMessage(long id, String content) {
        logger.trace("id:{} content:<{}>", id, content);

        final ChatMessage msg = new ChatMessage.ChatMessageBuilder()
                .setSessionId(id)
                .setSequence(sequence++)
                .setContent(content)
                .setTimestamp(SystemClock.elapsedRealtime())
                .build();

        // The append happens only once the looper runs this task, so getCount can leave out a
        // message for a short time after onMessage returns. Inbound text is reported through the
        // chat listener's onSent and tagged Message_Received for the sent listener.
        handler.post(new Runnable() {
            @Override
            public void run() {
                messages.add(msg);
                if (listener != null) {
                    listener.onSent(msg.sessionId, msg.content);
                }
                if (sentListener != null) {
                    sentListener.onSent(msg.sessionId, msg.content, ChatMessageBean.MessageOrigin.Message_Received.ordinal());
                }
            }
        });
    }


    /**
     * Returns this, so it can be chained with setSentListener.
     */
    public ChatHistoryBinder setSessionLookup(SessionLookup lookup) {
        this.sessionLookup = lookup;
        return this;
    }

    public interface SessionLookup {
        Session get(long id);
    }

    public interface ChatSentListener {
        void onSent(long id, String messageString, int sentOrigin);
    }
}
