package com.galsario.streamer.chat.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatUserBean;
import com.galsario.streamer.chat.dao.ChatUserDao;
import com.galsario.streamer.chat.dao.MessageLiveDao;

/**
 * Chat history: messages, the peer devices they came through and the peer users who sent them.
 */
@Database(
        version = 1,
        entities = {ChatMessageBean.class, ChatDeviceBean.class, ChatUserBean.class}
)
public abstract class ChatDatabase extends RoomDatabase {

    public static final String DATABASE_NAME = "chat_history.db";

    private static volatile ChatDatabase instance;

    public abstract MessageLiveDao messageDao();

    public abstract ChatUserDao userDao();

    /**
     * One database per process, built on the application context.
     */
    public static ChatDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ChatDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                                                    ChatDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
