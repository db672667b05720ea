package com.galsario.streamer.chat.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatMessageGroup;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;
import com.galsario.streamer.chat.bean.ChatUserBean;
import com.galsario.streamer.chat.dao.ChatUserDao;
import com.galsario.streamer.chat.dao.MessageLiveDao;
import com.galsario.streamer.chat.db.ChatDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function1;

/**
 * Chat history on the chat Room database. Reads are LiveData that Room refreshes on every change;
 * writes run in call order on one background thread, as Room refuses the main thread.
 */
public class ChatRepositoryImpl {
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    private final ChatDatabase database;
    private final MessageLiveDao messageDao;
    private final ChatUserDao userDao;

    public ChatRepositoryImpl(Context context) {
        database = ChatDatabase.getInstance(context);
        messageDao = database.messageDao();
        userDao = database.userDao();
    }

    /**
     * One group per peer user, holding its latest message; the most recent chat comes first.
     */
    public LiveData<List<ChatMessageGroup>> getSessions() {
        return Transformations.map(messageDao.getAllLive(), (Function1<List<ChatMessageWithExtra>, List<ChatMessageGroup>>) messages -> {
            // Messages come oldest first, so the last one seen per user is its latest.
            Map<String, ChatMessageWithExtra> latest = new LinkedHashMap<>();
            for (ChatMessageWithExtra m : messages) {
                latest.remove(m.message.getUserId());
                latest.put(m.message.getUserId(), m);
            }
            List<ChatMessageGroup> groups = new ArrayList<>(latest.size());
            for (Map.Entry<String, ChatMessageWithExtra> e : latest.entrySet()) {
                groups.add(0, new ChatMessageGroup(e.getKey(), e.getValue()));
            }
            return groups;
        });
    }

    public LiveData<Integer> getUnreadCount() {
        return messageDao.countByStatusLive(ChatMessageBean.MessageReadState.Message_Unread.ordinal());
    }

    public LiveData<List<ChatMessageWithExtra>> getMessages(String userId) {
        return messageDao.getByUserIdLive(userId);
    }

    public void markAsRead(String userId) {
        writer.execute(() -> messageDao.updateStatusByUserId(userId,
                ChatMessageBean.MessageReadState.Message_Read.ordinal()));
    }

    public void deleteMessages(String userId) {
        writer.execute(() -> messageDao.deleteByUserId(userId));
    }

    /**
     * Stores the message with its device and user (both replace earlier rows of the same id) and
     * returns them joined, without waiting for the write.
     */
    public ChatMessageWithExtra addMessage(ChatMessageBean message, ChatDeviceBean device, ChatUserBean user) {
        writer.execute(() -> {
            messageDao.insertDevice(device);
            if (user != null) {
                if (userDao.getUserById(user.getId()) == null) {
                    userDao.insertUser(user);
                } else {
                    userDao.updateUser(user);
                }
            }
            messageDao.insertMessage(message);
        });
        ChatMessageWithExtra extra = new ChatMessageWithExtra();
        extra.message = message;
        extra.device = device;
        extra.user = user;
        return extra;
    }

    /**
     * Wipes the whole chat history: messages, devices and users.
     */
    public void clear() {
        writer.execute(database::clearAllTables);
    }
}
