package com.galsario.streamer.chat.dao;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.i0_2;
import androidx.room.q_2;
import androidx.room.u2_2;

import com.galsario.streamer.chat.bean.ChatUserBean;

import java.util.List;

@Dao
public interface ChatUserDao {
    @q_2
    void insertUser(ChatUserBean user);

    @u2_2
    void updateUser(ChatUserBean user);

    @i0_2
    void deleteUser(ChatUserBean user);

    /**
     * When id is null, "id = NULL" matches nothing and no row is deleted.
     */
    @Query("DELETE FROM chat_users_table WHERE id = :id")
    void deleteUserById(String id);

    @Query("DELETE FROM chat_users_table")
    void deleteAllUsers();

    /**
     * When no row matches, Room returns null.
     */
    @Query("SELECT * FROM chat_users_table WHERE id = :id")
    ChatUserBean getUserById(String id);

    /**
     * Rows come back in no stated order.
     */
    @Query("SELECT * FROM chat_users_table")
    List<ChatUserBean> getAllUsers();
}
