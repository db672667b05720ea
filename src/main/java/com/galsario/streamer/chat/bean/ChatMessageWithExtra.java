package com.galsario.streamer.chat.bean;

import androidx.room.Embedded;
import androidx.room.Relation;

/**
 * A message with the device it came through and the user who sent it; either may be null when
 * no row matches.
 */
public class ChatMessageWithExtra {
    @Embedded
    public ChatMessageBean message;

    @Relation(parentColumn = "sender", entityColumn = "id")
    public ChatDeviceBean device;

    @Relation(parentColumn = "userId", entityColumn = "id")
    public ChatUserBean user;
}
