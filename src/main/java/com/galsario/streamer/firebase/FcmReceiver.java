/*
 * Relays Firebase messaging callbacks to app code through static state. MessagingService hands
 * incoming message data and refreshed tokens to the static dispatch methods, which log them and
 * pass them to whichever single listener is set. The latest token is cached, so a token listener
 * set later receives it at once from setTokenListener. Messages are not cached: one that arrives
 * with no message listener set is dropped.
 */
package com.galsario.streamer.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcmReceiver {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public interface MessageListener {
        void onMessage(Map<String, String> data);
    }

    public interface TokenListener {
        void onTokenReceived(String token);
    }

    /**
     * Both Firebase callbacks go through the static dispatchers, so every service instance feeds
     * the same listeners.
     */
    public static class MessagingService extends FirebaseMessagingService {

        @Override
        public void onMessageReceived(RemoteMessage msg) {
            LOG.info("FCM receive message from:<{}>", msg.getFrom());
            dispatchMessage(msg.getData());
        }

        @Override
        public void onNewToken(@NonNull String s) {
            LOG.info("FCM refresh token:{}", s);
            dispatchToken(s);
        }

    }

    @VisibleForTesting
    static void dispatchMessage(Map<String, String> data) {
        LOG.trace("data:{}", data);
        if (messageListener != null) messageListener.onMessage(data);
    }

    @VisibleForTesting
    static void dispatchToken(String token) {
        LOG.trace("token:<{}>", token);
        // Cached before notifying, so a listener set later can still receive this token from
        // setTokenListener.
        FcmReceiver.token = token;
        if (tokenListener != null) tokenListener.onTokenReceived(token);
    }

    /**
     * One slot per kind: setting a listener replaces the previous one, and null clears it.
     */
    private static MessageListener messageListener;
    private static TokenListener tokenListener;
    private static String token;

    public static void setMessageListener(MessageListener messageListener) {
        FcmReceiver.messageListener = messageListener;
    }

    public static void setTokenListener(TokenListener tokenListener) {
        FcmReceiver.tokenListener = tokenListener;
        if (tokenListener != null) {
            // Replays the cached token immediately, so it does not matter whether the listener is
            // set before or after the first token arrives.
            if (token != null) tokenListener.onTokenReceived(token);
        }
    }
}
