package com.galsario.streamer.chat.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galsario.streamer.chat.bean.ChatUserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for chat_users_table. Every method runs synchronously on the calling thread, and every
 * write runs inside its own transaction.
 */
public final class ChatUserDaoImpl implements ChatUserDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<ChatUserBean> insertAdapter;

    private final EntityDeletionOrUpdateAdapter<ChatUserBean> updateAdapter;

    private final EntityDeletionOrUpdateAdapter<ChatUserBean> deleteAdapter;

    private final SharedSQLiteStatement deleteByIdStatement;

    private final SharedSQLiteStatement deleteAllStatement;

    public ChatUserDaoImpl(@NonNull final RoomDatabase __db) {
        this.database = __db;
        this.insertAdapter = new EntityInsertionAdapter<ChatUserBean>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "INSERT OR ABORT INTO `chat_users_table` (`id`,`name`) VALUES (?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final ChatUserBean entity) {
                ChatMessageDaoImpl.bindText(statement, 1, entity.getId());
                ChatMessageDaoImpl.bindText(statement, 2, entity.getName());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<ChatUserBean>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "UPDATE OR ABORT `chat_users_table` SET `id` = ?,`name` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final ChatUserBean entity) {
                ChatMessageDaoImpl.bindText(statement, 1, entity.getId());
                ChatMessageDaoImpl.bindText(statement, 2, entity.getName());
                ChatMessageDaoImpl.bindText(statement, 3, entity.getId());
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<ChatUserBean>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "DELETE FROM `chat_users_table` WHERE `id` = ?";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final ChatUserBean entity) {
                ChatMessageDaoImpl.bindText(statement, 1, entity.getId());
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM chat_users_table WHERE id = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM chat_users_table";
            }
        };
    }

    @Override
    public void insertUser(final ChatUserBean user) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertAdapter.insert(user);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updateUser(final ChatUserBean user) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            updateAdapter.handle(user);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteUser(final ChatUserBean user) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            deleteAdapter.handle(user);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteUserById(final String id) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        ChatMessageDaoImpl.bindText(_stmt, 1, id);
        ChatMessageDaoImpl.runUpdate(database, deleteByIdStatement, _stmt);
    }

    @Override
    public void deleteAllUsers() {
        database.assertNotSuspendingTransaction();
        ChatMessageDaoImpl.runUpdate(database, deleteAllStatement, deleteAllStatement.acquire());
    }

    @Override
    public ChatUserBean getUserById(final String id) {
        final List<ChatUserBean> _users = queryUsers("SELECT * FROM chat_users_table WHERE id = ?", 1, id);
        return _users.isEmpty() ? null : _users.get(0);
    }

    @Override
    public List<ChatUserBean> getAllUsers() {
        return queryUsers("SELECT * FROM chat_users_table", 0, null);
    }

    /**
     * Runs a user query with argCount (0 or 1) string arguments. A null argument is bound as NULL,
     * which matches no row.
     */
    private List<ChatUserBean> queryUsers(final String _sql, final int argCount, final String arg) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, argCount);
        if (argCount > 0) {
            ChatMessageDaoImpl.bindText(_statement, 1, arg);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final List<ChatUserBean> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new ChatUserBean(_cursor.getString(_cursorIndexOfId),
                        _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
