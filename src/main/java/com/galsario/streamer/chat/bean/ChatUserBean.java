package com.galsario.streamer.chat.bean;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A peer user (account) that chat messages came from.
 */
@Entity(tableName = "chat_users_table")
public class ChatUserBean {
    @PrimaryKey
    @NonNull
    private final String id;
    private final String name;

    public ChatUserBean(@NonNull String id, String name) {
        this.id = id;
        this.name = name;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static class Builder {
        private String id;
        private String name;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public ChatUserBean build() {
            return new ChatUserBean(id, name);
        }
    }
}
