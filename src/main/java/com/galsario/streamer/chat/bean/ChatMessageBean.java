package com.galsario.streamer.chat.bean;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored chat message. type and status hold the ordinals of MessageOrigin and
 * MessageReadState, so the order of those enums must not change.
 */
@Entity(tableName = "chat_messages_table")
public class ChatMessageBean {

    public enum MessageOrigin {
        Message_Sent,
        Message_Received,
        Message_System
    }

    public enum MessageReadState {
        Message_Unread,
        Message_Read
    }

    @PrimaryKey(autoGenerate = true)
    private final int id;
    /** Id of the peer device the message came through. */
    @ColumnInfo(name = "sender")
    private final String sender;
    @ColumnInfo(name = "userId")
    private final String userId;
    private final int type;
    private final int status;
    private final long time;
    private final String content;
    private final String extraType;
    private final String extraContent;

    public ChatMessageBean(int id, String userId, String sender, int type, long time, String content,
                           int status, String extraType, String extraContent) {
        this.id = id;
        this.userId = userId;
        this.sender = sender;
        this.type = type;
        this.time = time;
        this.content = content;
        this.status = status;
        this.extraType = extraType;
        this.extraContent = extraContent;
    }

    public int getId() {
        return id;
    }

    public String getSender() {
        return sender;
    }

    public String getUserId() {
        return userId;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return content;
    }

    public String getExtraType() {
        return extraType;
    }

    public String getExtraContent() {
        return extraContent;
    }

    /**
     * Builds a new message, stamped with the time of build(). The id is left to the database.
     */
    public static class Builder {
        private String userId;
        private String deviceId;
        private int type;
        private int status;
        private String content;
        private String extraType;
        private String extraContent;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setExtraType(String extraType) {
            this.extraType = extraType;
            return this;
        }

        public Builder setExtraContent(String extraContent) {
            this.extraContent = extraContent;
            return this;
        }

        public ChatMessageBean build() {
            return new ChatMessageBean(0, userId, deviceId, type, System.currentTimeMillis(), content,
                                       status, extraType, extraContent);
        }
    }
}
