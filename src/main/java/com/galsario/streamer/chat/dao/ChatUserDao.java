/*
 * Declares Room queries that add, change, remove and read rows of chat_users_table, one by one or
 * all at once.
 */
package com.galsario.streamer.chat.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.galsario.streamer.chat.bean.ChatUserBean;

import java.util.List;

@Dao
public interface ChatUserDao {
    /**
     * Uses Room's default abort strategy, so inserting a user that clashes on a key throws.
     */
    @Insert
    void insertUser(ChatUserBean user);

    @Update
    void updateUser(ChatUserBean user);

    @Delete
    void deleteUser(ChatUserBean user);

    @Query("DELETE FROM chat_users_table WHERE id = :id")
    void deleteUserById(String id);

    @Query("DELETE FROM chat_users_table")
    void deleteAllUsers();

    @Query("SELECT * FROM chat_users_table WHERE id = :id")
    ChatUserBean getUserById(String id);

    @Query("SELECT * FROM chat_users_table")
    List<ChatUserBean> getAllUsers();
}
