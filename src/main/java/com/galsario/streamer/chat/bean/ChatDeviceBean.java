package com.galsario.streamer.chat.bean;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A peer device that chat messages came through.
 */
@Entity(tableName = "chat_devices_table")
public class ChatDeviceBean {
    @PrimaryKey
    @NonNull
    private final String id;
    private final String name;
    private final int type;

    public ChatDeviceBean(@NonNull String id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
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

        public ChatDeviceBean build() {
            return new ChatDeviceBean(id, name, 0);
        }
    }
}
