package com.galsario.streamer.chat.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;

import java.util.List;

/**
 * Chat messages with their device and user. The LiveData queries re-run whenever one of the three
 * chat tables changes.
 */
@Dao
public interface MessageLiveDao {
    @Transaction
    @Query("SELECT * FROM chat_messages_table ORDER BY time ASC")
    LiveData<List<ChatMessageWithExtra>> getAllLive();

    @Transaction
    @Query("SELECT * FROM chat_messages_table WHERE userId = :userId ORDER BY time ASC")
    LiveData<List<ChatMessageWithExtra>> getByUserIdLive(String userId);

    @Transaction
    @Query("SELECT * FROM chat_messages_table WHERE userId = :userId ORDER BY time DESC LIMIT 1")
    ChatMessageWithExtra findLatestByUserId(String userId);

    @Query("SELECT COUNT(*) FROM chat_messages_table WHERE status = :status")
    LiveData<Integer> countByStatusLive(int status);

    @Insert
    long insertMessage(ChatMessageBean message);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDevice(ChatDeviceBean device);

    @Query("UPDATE chat_messages_table SET status = :status WHERE userId = :userId")
    void updateStatusByUserId(String userId, int status);

    @Query("DELETE FROM chat_messages_table WHERE userId = :userId")
    void deleteByUserId(String userId);
}
