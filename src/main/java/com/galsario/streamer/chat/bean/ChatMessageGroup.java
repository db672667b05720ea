package com.galsario.streamer.chat.bean;

/**
 * The chat with one peer user, represented by its latest message.
 */
public class ChatMessageGroup {
    private final String userId;
    private final ChatMessageWithExtra lastMessage;

    public ChatMessageGroup(String userId, ChatMessageWithExtra lastMessage) {
        this.userId = userId;
        this.lastMessage = lastMessage;
    }

    public String getUserId() {
        return userId;
    }

    public ChatMessageWithExtra getLastMessage() {
        return lastMessage;
    }
}
