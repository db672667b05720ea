/*
 * Stores chat messages and devices in Room tables and reads messages back together with their
 * device and user. Writes go through two insertion adapters and two shared update statements that
 * the constructor builds once and every call reuses. Each read of messages runs one query over
 * chat_messages_table, collects the distinct sender and userId values, resolves them against
 * chat_devices_table and chat_users_table with batched IN queries, and then pairs each message row
 * with its device and user. The LiveData reads are re-run by the database's invalidation tracker
 * whenever a table they observe changes, while findLatestByUserId answers once on the calling
 * thread.
 */
package com.galsario.streamer.chat.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;
import com.galsario.streamer.chat.bean.ChatUserBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.Unit;

public final class ChatMessageDaoImpl implements MessageLiveDao {
    /**
     * Every statement, query and transaction in this class runs on this database, which also
     * supplies the invalidation tracker behind the LiveData reads.
     */
    private final RoomDatabase database;

    /**
     * Built once and reused by every insertMessage call; it binds the nine message columns in the
     * order its INSERT lists them.
     */
    private final EntityInsertionAdapter<ChatMessageBean> messageInsertAdapter;

    /**
     * Built once and reused by every insertDevice call; it binds id, name and type.
     */
    private final EntityInsertionAdapter<ChatDeviceBean> deviceInsertAdapter;

    /**
     * A pooled statement: each caller acquires it, binds it and must hand it back, which runUpdate
     * does.
     */
    private final SharedSQLiteStatement updateStatusStatement;

    /**
     * Pooled like updateStatusStatement and released the same way, through runUpdate.
     */
    private final SharedSQLiteStatement deleteByUserStatement;

    /**
     * Only builds the statement objects; no SQL runs here, because the shared statements compile
     * their SQL on first acquire.
     */
    public ChatMessageDaoImpl(@NonNull final RoomDatabase __db) {
        this.database = __db;
        this.messageInsertAdapter = new EntityInsertionAdapter<ChatMessageBean>(__db) {
            // OR ABORT makes an insert that breaks a constraint fail the statement, so
            // insertMessage then throws instead of returning an id.
            @Override
            @NonNull
            protected String createQuery() {
                // id 0 is bound as NULL so that SQLite assigns the next row id.
                return "INSERT OR ABORT INTO `chat_messages_table` (`id`,`sender`,`userId`,`type`,`status`,`time`,`content`,`extraType`,`extraContent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            // Indexes 1 to 9 follow the column list in createQuery, and getText() fills the
            // content column. Strings that may be null go through bindText, while the numeric
            // fields are bound directly.
            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final ChatMessageBean entity) {
                statement.bindLong(1, entity.getId());
                bindText(statement, 2, entity.getSender());
                bindText(statement, 3, entity.getUserId());
                statement.bindLong(4, entity.getType());
                statement.bindLong(5, entity.getStatus());
                statement.bindLong(6, entity.getTime());
                bindText(statement, 7, entity.getText());
                bindText(statement, 8, entity.getExtraType());
                bindText(statement, 9, entity.getExtraContent());
            }
        };
        this.deviceInsertAdapter = new EntityInsertionAdapter<ChatDeviceBean>(__db) {
            // OR REPLACE makes a row that clashes on a unique or primary key replace the stored
            // one, so inserting a known device overwrites it instead of failing.
            @Override
            @NonNull
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `chat_devices_table` (`id`,`name`,`type`) VALUES (?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final ChatDeviceBean entity) {
                bindText(statement, 1, entity.getId());
                bindText(statement, 2, entity.getName());
                statement.bindLong(3, entity.getType());
            }
        };
        this.updateStatusStatement = new SharedSQLiteStatement(__db) {
            // Status is placeholder 1 and userId placeholder 2, the order in which
            // updateStatusByUserId binds them.
            @Override
            @NonNull
            public String createQuery() {
                return "UPDATE chat_messages_table SET status = ? WHERE userId = ?";
            }
        };
        this.deleteByUserStatement = new SharedSQLiteStatement(__db) {
            // A NULL userId never equals anything in SQL, so binding null here deletes no rows.
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM chat_messages_table WHERE userId = ?";
            }
        };
    }

    /**
     * Android's bindString rejects a null value, so null strings become SQL NULL here. Both
     * adapters and both update methods use this for every nullable text column.
     */
    static void bindText(final SupportSQLiteProgram statement, final int index, final String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    /**
     * Returns the new row id; when the bean's id is 0, that is the id SQLite assigned. If the
     * adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
     * back.
     */
    @Override
    public long insertMessage(final ChatMessageBean message) {
        // Room's guard that rejects this blocking call when it is made from inside a suspending
        // transaction's context.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            final long _result = messageInsertAdapter.insertAndReturnId(message);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes or overwrites one device inside its own transaction; no id is returned.
     */
    @Override
    public void insertDevice(final ChatDeviceBean device) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            deviceInsertAdapter.insert(device);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Gives every message of one user the same status. The affected-row count from
     * executeUpdateDelete is dropped, so callers cannot tell whether any row matched.
     */
    @Override
    public void updateStatusByUserId(final String userId, final int status) {
        database.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled statement, or a fresh one if another caller holds
        // it; runUpdate must release it afterwards.
        final SupportSQLiteStatement _stmt = updateStatusStatement.acquire();
        _stmt.bindLong(1, status);
        bindText(_stmt, 2, userId);
        runUpdate(database, updateStatusStatement, _stmt);
    }

    /**
     * Removes every message of one user; devices and users stay untouched.
     */
    @Override
    public void deleteByUserId(final String userId) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteByUserStatement.acquire();
        bindText(_stmt, 1, userId);
        runUpdate(database, deleteByUserStatement, _stmt);
    }

    /**
     * Runs an acquired shared statement in its own transaction, then hands it back.
     */
    static void runUpdate(final RoomDatabase database, final SharedSQLiteStatement shared,
                          final SupportSQLiteStatement _stmt) {
        // The outer try releases the statement even if beginTransaction throws. The inner try
        // rolls back a failed update, because setTransactionSuccessful is then never reached.
        try {
            database.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            shared.release(_stmt);
        }
    }

    /**
     * Emits how many messages have the given status and recomputes that count each time
     * chat_messages_table changes while the LiveData is observed.
     */
    @Override
    public LiveData<Integer> countByStatusLive(final int status) {
        // Acquired and bound once; every re-run of call reuses this binding, so the status filter
        // stays fixed for the life of the LiveData.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM chat_messages_table WHERE status = ?", 1);
        _statement.bindLong(1, status);
        // false: the count is a single statement, so no transaction is opened around it.
        return database.getInvalidationTracker().createLiveData(new String[] {"chat_messages_table"}, false, new Callable<Integer>() {
            @Override
            @Nullable
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // COUNT(*) returns exactly one row, so this normally yields the count; the
                    // null branch covers only an empty cursor or a NULL value.
                    return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getInt(0) : null;
                } finally {
                    _cursor.close();
                }
            }

            // Returns the pooled query only when the callable is garbage-collected, because call
            // may run many times and needs the statement until then.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Tells Room that none of these queries need a type converter.
     */
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Fills in the values of deviceMap, whose keys are device ids, from chat_devices_table.
     * Callers first put each key with a null value and read the map afterwards; keys with no
     * matching row keep their null.
     */
    private void loadDevices(@NonNull final androidx.collection.ArrayMap<String, ChatDeviceBean> deviceMap) {
        final Set<String> __deviceMapKeys = deviceMap.keySet();
        // An empty key set would give an empty IN () list, so nothing is queried.
        if (__deviceMapKeys.isEmpty()) {
            return;
        }
        // Too many keys for one statement: load them in chunks
        if (deviceMap.size() > 999) {
            RelationUtil.recursiveFetchArrayMap(deviceMap, false, (map) -> {
                loadDevices(map);
                return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `id`,`name`,`type` FROM `chat_devices_table` WHERE `id` IN (");
        final int _inputSize = __deviceMapKeys.size();
        // Appends one placeholder per key, separated by commas: 3 keys give ?,?,?.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The keys are the only parameters, so the argument count equals the key count.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        // Binding follows the key set's own order, which is enough because an IN list has no
        // order, only a count that must match the placeholders.
        int _argIndex = 1;
        for (String _item : __deviceMapKeys) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            final Cursor _itemCursor = _cursor;
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_itemCursor, "id");
            // Without an id column no row could be matched to a key, so every value stays null.
            if (_itemKeyIndex == -1) {
                return;
            }
            // Fixed positions hold because the SELECT names id, name and type in that order; the
            // key index points at the same id column.
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfName = 1;
            final int _cursorIndexOfType = 2;
            while (_itemCursor.moveToNext()) {
                final String _tmpKey;
                if (_itemCursor.isNull(_itemKeyIndex)) {
                    _tmpKey = null;
                } else {
                    _tmpKey = _itemCursor.getString(_itemKeyIndex);
                }
                if (_tmpKey != null) {
                    // Only keys the caller asked for are stored, so a chunk never adds keys it was
                    // not given.
                    if (deviceMap.containsKey(_tmpKey)) {
                        final String _tmpId;
                        if (_itemCursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _itemCursor.getString(_cursorIndexOfId);
                        }
                        final String _tmpName;
                        if (_itemCursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _itemCursor.getString(_cursorIndexOfName);
                        }
                        final int _tmpType;
                        _tmpType = _itemCursor.getInt(_cursorIndexOfType);
                        final ChatDeviceBean _item_1;
                        _item_1 = new ChatDeviceBean(_tmpId,_tmpName,_tmpType);
                        // Overwrites this key's null placeholder with the loaded device.
                        deviceMap.put(_tmpKey, _item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Does for chat_users_table what loadDevices does for devices, filling each value with a
     * ChatUserBean built from id and name; unmatched keys stay null.
     */
    private void loadUsers(@NonNull final androidx.collection.ArrayMap<String, ChatUserBean> userMap) {
        final Set<String> __userMapKeys = userMap.keySet();
        if (__userMapKeys.isEmpty()) {
            return;
        }
        // Too many keys for one statement: load them in chunks
        if (userMap.size() > 999) {
            RelationUtil.recursiveFetchArrayMap(userMap, false, (map) -> {
                loadUsers(map);
                return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `id`,`name` FROM `chat_users_table` WHERE `id` IN (");
        final int _inputSize = __userMapKeys.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : __userMapKeys) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            final Cursor _itemCursor = _cursor;
            // A missing id column leaves every value null, as in loadDevices.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_itemCursor, "id");
            if (_itemKeyIndex == -1) {
                return;
            }
            // These positions follow the two columns the SELECT names, id then name.
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfName = 1;
            while (_itemCursor.moveToNext()) {
                final String _tmpKey;
                if (_itemCursor.isNull(_itemKeyIndex)) {
                    _tmpKey = null;
                } else {
                    _tmpKey = _itemCursor.getString(_itemKeyIndex);
                }
                if (_tmpKey != null) {
                    if (userMap.containsKey(_tmpKey)) {
                        final String _tmpId;
                        if (_itemCursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _itemCursor.getString(_cursorIndexOfId);
                        }
                        final String _tmpName;
                        if (_itemCursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _itemCursor.getString(_cursorIndexOfName);
                        }
                        final ChatUserBean _item_1;
                        _item_1 = new ChatUserBean(_tmpId,_tmpName);
                        // Replaces this key's null placeholder with the loaded user.
                        userMap.put(_tmpKey, _item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Emits every message, oldest first, each with the device named by its sender and the user
     * named by its userId.
     */
    @Override
    public LiveData<List<ChatMessageWithExtra>> getAllLive() {
        // Oldest first by time; rows with equal times have no fixed order between them.
        final String _sql = "SELECT * FROM chat_messages_table ORDER BY time ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Observes the devices and users tables too, because the attached objects come from them,
        // so a change to any of the three re-runs call. true asks Room to treat the query as
        // transactional.
        return database.getInvalidationTracker().createLiveData(new String[] {"chat_devices_table",
            "chat_users_table",
            "chat_messages_table"}, true, new Callable<List<ChatMessageWithExtra>>() {
            @Override
            @Nullable
            public List<ChatMessageWithExtra> call() throws Exception {
                // One transaction keeps the message query and both lookup queries on the same view
                // of the data.
                database.beginTransaction();
                try {
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        // Resolved by name, since SELECT * fixes no column order.
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                        final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                        final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                        final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                        final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
                        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                        final int _cursorIndexOfExtraType = CursorUtil.getColumnIndexOrThrow(_cursor, "extraType");
                        final int _cursorIndexOfExtraContent = CursorUtil.getColumnIndexOrThrow(_cursor, "extraContent");
                        // Key-only maps: the first pass records each distinct sender as a device
                        // key and each userId as a user key, and putting a repeated key again adds
                        // nothing.
                        final androidx.collection.ArrayMap<String, ChatDeviceBean> _collectionDevice = new androidx.collection.ArrayMap<String, ChatDeviceBean>();
                        final androidx.collection.ArrayMap<String, ChatUserBean> _collectionUser = new androidx.collection.ArrayMap<String, ChatUserBean>();
                        while (_cursor.moveToNext()) {
                            final String _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfSender)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getString(_cursorIndexOfSender);
                            }
                            if (_tmpKey != null) {
                                _collectionDevice.put(_tmpKey, null);
                            }
                            final String _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfUserId)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getString(_cursorIndexOfUserId);
                            }
                            if (_tmpKey_1 != null) {
                                _collectionUser.put(_tmpKey_1, null);
                            }
                        }
                        // Rewinds to before the first row so that the second pass starts again at
                        // row one.
                        _cursor.moveToPosition(-1);
                        // Must run before the second pass, which reads the filled maps; each call
                        // issues one IN query for every chunk of keys.
                        loadDevices(_collectionDevice);
                        loadUsers(_collectionUser);
                        // Sized to the row count, since each row gives exactly one item.
                        final List<ChatMessageWithExtra> _result = new ArrayList<ChatMessageWithExtra>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final ChatMessageWithExtra _item;
                            final ChatMessageBean _tmpMessage;
                            // The message is null only when all nine columns are NULL; a single
                            // non-null column is enough to build a bean.
                            if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfSender) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfExtraType) && _cursor.isNull(_cursorIndexOfExtraContent)) {
                                _tmpMessage = null;
                            } else {
                                final int _tmpId;
                                _tmpId = _cursor.getInt(_cursorIndexOfId);
                                final String _tmpSender;
                                if (_cursor.isNull(_cursorIndexOfSender)) {
                                    _tmpSender = null;
                                } else {
                                    _tmpSender = _cursor.getString(_cursorIndexOfSender);
                                }
                                final String _tmpUserId;
                                if (_cursor.isNull(_cursorIndexOfUserId)) {
                                    _tmpUserId = null;
                                } else {
                                    _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                                }
                                final int _tmpType;
                                _tmpType = _cursor.getInt(_cursorIndexOfType);
                                final int _tmpStatus;
                                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                                final long _tmpTime;
                                _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                                final String _tmpContent;
                                if (_cursor.isNull(_cursorIndexOfContent)) {
                                    _tmpContent = null;
                                } else {
                                    _tmpContent = _cursor.getString(_cursorIndexOfContent);
                                }
                                final String _tmpExtraType;
                                if (_cursor.isNull(_cursorIndexOfExtraType)) {
                                    _tmpExtraType = null;
                                } else {
                                    _tmpExtraType = _cursor.getString(_cursorIndexOfExtraType);
                                }
                                final String _tmpExtraContent;
                                if (_cursor.isNull(_cursorIndexOfExtraContent)) {
                                    _tmpExtraContent = null;
                                } else {
                                    _tmpExtraContent = _cursor.getString(_cursorIndexOfExtraContent);
                                }
                                // The constructor takes userId before sender and puts time before
                                // content and status, which differs from the column order, so keep
                                // these arguments aligned with the constructor when columns
                                // change.
                                _tmpMessage = new ChatMessageBean(_tmpId,_tmpUserId,_tmpSender,_tmpType,_tmpTime,_tmpContent,_tmpStatus,_tmpExtraType,_tmpExtraContent);
                            }
                            final ChatDeviceBean _tmpDevice;
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfSender)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfSender);
                            }
                            if (_tmpKey_2 != null) {
                                // Null when no device row has this id, because loadDevices left
                                // that value null.
                                _tmpDevice = _collectionDevice.get(_tmpKey_2);
                            } else {
                                _tmpDevice = null;
                            }
                            final ChatUserBean _tmpUser;
                            final String _tmpKey_3;
                            if (_cursor.isNull(_cursorIndexOfUserId)) {
                                _tmpKey_3 = null;
                            } else {
                                _tmpKey_3 = _cursor.getString(_cursorIndexOfUserId);
                            }
                            if (_tmpKey_3 != null) {
                                // Null when no user row has this id, for the same reason.
                                _tmpUser = _collectionUser.get(_tmpKey_3);
                            } else {
                                _tmpUser = null;
                            }
                            _item = new ChatMessageWithExtra();
                            _item.message = _tmpMessage;
                            _item.device = _tmpDevice;
                            _item.user = _tmpUser;
                            _result.add(_item);
                        }
                        // Reached only after every row has been converted; an exception skips it,
                        // and endTransaction then rolls back.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    database.endTransaction();
                }
            }

            // Releases the query once the callable is garbage-collected, as in countByStatusLive.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Builds the same list as getAllLive, limited to one userId. The binding is fixed when the
     * LiveData is created, and a null userId binds NULL, which matches no row, so the list is then
     * empty.
     */
    @Override
    public LiveData<List<ChatMessageWithExtra>> getByUserIdLive(final String userId) {
        final String _sql = "SELECT * FROM chat_messages_table WHERE userId = ? ORDER BY time ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        // Watches all three tables, since device or user changes alter the attached objects even
        // when no message changes.
        return database.getInvalidationTracker().createLiveData(new String[] {"chat_devices_table",
            "chat_users_table",
            "chat_messages_table"}, true, new Callable<List<ChatMessageWithExtra>>() {
            @Override
            @Nullable
            public List<ChatMessageWithExtra> call() throws Exception {
                // Keeps the message query and both lookups on one consistent view.
                database.beginTransaction();
                try {
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                        final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                        final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                        final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                        final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
                        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                        final int _cursorIndexOfExtraType = CursorUtil.getColumnIndexOrThrow(_cursor, "extraType");
                        final int _cursorIndexOfExtraContent = CursorUtil.getColumnIndexOrThrow(_cursor, "extraContent");
                        final androidx.collection.ArrayMap<String, ChatDeviceBean> _collectionDevice = new androidx.collection.ArrayMap<String, ChatDeviceBean>();
                        final androidx.collection.ArrayMap<String, ChatUserBean> _collectionUser = new androidx.collection.ArrayMap<String, ChatUserBean>();
                        // First pass: collect each distinct sender and userId once as lookup keys.
                        while (_cursor.moveToNext()) {
                            final String _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfSender)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getString(_cursorIndexOfSender);
                            }
                            if (_tmpKey != null) {
                                _collectionDevice.put(_tmpKey, null);
                            }
                            final String _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfUserId)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getString(_cursorIndexOfUserId);
                            }
                            if (_tmpKey_1 != null) {
                                _collectionUser.put(_tmpKey_1, null);
                            }
                        }
                        // Rewinds so the second pass reads from the first row again.
                        _cursor.moveToPosition(-1);
                        // Fills both maps before the second pass reads them.
                        loadDevices(_collectionDevice);
                        loadUsers(_collectionUser);
                        final List<ChatMessageWithExtra> _result = new ArrayList<ChatMessageWithExtra>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final ChatMessageWithExtra _item;
                            final ChatMessageBean _tmpMessage;
                            // Null only when all nine columns are NULL.
                            if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfSender) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfExtraType) && _cursor.isNull(_cursorIndexOfExtraContent)) {
                                _tmpMessage = null;
                            } else {
                                final int _tmpId;
                                _tmpId = _cursor.getInt(_cursorIndexOfId);
                                final String _tmpSender;
                                if (_cursor.isNull(_cursorIndexOfSender)) {
                                    _tmpSender = null;
                                } else {
                                    _tmpSender = _cursor.getString(_cursorIndexOfSender);
                                }
                                final String _tmpUserId;
                                if (_cursor.isNull(_cursorIndexOfUserId)) {
                                    _tmpUserId = null;
                                } else {
                                    _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                                }
                                final int _tmpType;
                                _tmpType = _cursor.getInt(_cursorIndexOfType);
                                final int _tmpStatus;
                                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                                final long _tmpTime;
                                _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                                final String _tmpContent;
                                if (_cursor.isNull(_cursorIndexOfContent)) {
                                    _tmpContent = null;
                                } else {
                                    _tmpContent = _cursor.getString(_cursorIndexOfContent);
                                }
                                final String _tmpExtraType;
                                if (_cursor.isNull(_cursorIndexOfExtraType)) {
                                    _tmpExtraType = null;
                                } else {
                                    _tmpExtraType = _cursor.getString(_cursorIndexOfExtraType);
                                }
                                final String _tmpExtraContent;
                                if (_cursor.isNull(_cursorIndexOfExtraContent)) {
                                    _tmpExtraContent = null;
                                } else {
                                    _tmpExtraContent = _cursor.getString(_cursorIndexOfExtraContent);
                                }
                                // Same argument order as in getAllLive, with userId before sender
                                // and time before content.
                                _tmpMessage = new ChatMessageBean(_tmpId,_tmpUserId,_tmpSender,_tmpType,_tmpTime,_tmpContent,_tmpStatus,_tmpExtraType,_tmpExtraContent);
                            }
                            final ChatDeviceBean _tmpDevice;
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfSender)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfSender);
                            }
                            if (_tmpKey_2 != null) {
                                // Null when the sender has no device row.
                                _tmpDevice = _collectionDevice.get(_tmpKey_2);
                            } else {
                                _tmpDevice = null;
                            }
                            final ChatUserBean _tmpUser;
                            final String _tmpKey_3;
                            if (_cursor.isNull(_cursorIndexOfUserId)) {
                                _tmpKey_3 = null;
                            } else {
                                _tmpKey_3 = _cursor.getString(_cursorIndexOfUserId);
                            }
                            if (_tmpKey_3 != null) {
                                // Null when the userId has no user row.
                                _tmpUser = _collectionUser.get(_tmpKey_3);
                            } else {
                                _tmpUser = null;
                            }
                            _item = new ChatMessageWithExtra();
                            _item.message = _tmpMessage;
                            _item.device = _tmpDevice;
                            _item.user = _tmpUser;
                            _result.add(_item);
                        }
                        // Marks the read transaction successful only after every row has been
                        // converted.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    database.endTransaction();
                }
            }

            // Releases the pooled query once the callable is garbage-collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Blocking lookup of one user's newest message, with its device and user attached; it returns
     * null when the user has no messages.
     */
    @Override
    public ChatMessageWithExtra findLatestByUserId(final String userId) {
        // DESC with LIMIT 1 keeps only the latest time; among messages with equal times SQLite may
        // return any one.
        final String _sql = "SELECT * FROM chat_messages_table WHERE userId = ? ORDER BY time DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        // Checked after binding but before any database work.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            final Cursor _cursor = DBUtil.query(database, _statement, true, null);
            try {
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
                final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                final int _cursorIndexOfExtraType = CursorUtil.getColumnIndexOrThrow(_cursor, "extraType");
                final int _cursorIndexOfExtraContent = CursorUtil.getColumnIndexOrThrow(_cursor, "extraContent");
                final androidx.collection.ArrayMap<String, ChatDeviceBean> _collectionDevice = new androidx.collection.ArrayMap<String, ChatDeviceBean>();
                final androidx.collection.ArrayMap<String, ChatUserBean> _collectionUser = new androidx.collection.ArrayMap<String, ChatUserBean>();
                // The cursor holds at most one row, so each map gets at most one key.
                while (_cursor.moveToNext()) {
                    final String _tmpKey;
                    if (_cursor.isNull(_cursorIndexOfSender)) {
                        _tmpKey = null;
                    } else {
                        _tmpKey = _cursor.getString(_cursorIndexOfSender);
                    }
                    if (_tmpKey != null) {
                        _collectionDevice.put(_tmpKey, null);
                    }
                    final String _tmpKey_1;
                    if (_cursor.isNull(_cursorIndexOfUserId)) {
                        _tmpKey_1 = null;
                    } else {
                        _tmpKey_1 = _cursor.getString(_cursorIndexOfUserId);
                    }
                    if (_tmpKey_1 != null) {
                        _collectionUser.put(_tmpKey_1, null);
                    }
                }
                // Rewinds so that moveToFirst below reads the same row again.
                _cursor.moveToPosition(-1);
                loadDevices(_collectionDevice);
                loadUsers(_collectionUser);
                final ChatMessageWithExtra _result;
                // moveToFirst is false only for an empty result, and that case returns null.
                if (_cursor.moveToFirst()) {
                    final ChatMessageBean _tmpMessage;
                    // Null only when all nine columns of the row are NULL.
                    if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfSender) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfExtraType) && _cursor.isNull(_cursorIndexOfExtraContent)) {
                        _tmpMessage = null;
                    } else {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final String _tmpSender;
                        if (_cursor.isNull(_cursorIndexOfSender)) {
                            _tmpSender = null;
                        } else {
                            _tmpSender = _cursor.getString(_cursorIndexOfSender);
                        }
                        final String _tmpUserId;
                        if (_cursor.isNull(_cursorIndexOfUserId)) {
                            _tmpUserId = null;
                        } else {
                            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        }
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        final long _tmpTime;
                        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                        final String _tmpContent;
                        if (_cursor.isNull(_cursorIndexOfContent)) {
                            _tmpContent = null;
                        } else {
                            _tmpContent = _cursor.getString(_cursorIndexOfContent);
                        }
                        final String _tmpExtraType;
                        if (_cursor.isNull(_cursorIndexOfExtraType)) {
                            _tmpExtraType = null;
                        } else {
                            _tmpExtraType = _cursor.getString(_cursorIndexOfExtraType);
                        }
                        final String _tmpExtraContent;
                        if (_cursor.isNull(_cursorIndexOfExtraContent)) {
                            _tmpExtraContent = null;
                        } else {
                            _tmpExtraContent = _cursor.getString(_cursorIndexOfExtraContent);
                        }
                        // Argument order again follows the constructor: userId before sender, and
                        // time before content and status.
                        _tmpMessage = new ChatMessageBean(_tmpId,_tmpUserId,_tmpSender,_tmpType,_tmpTime,_tmpContent,_tmpStatus,_tmpExtraType,_tmpExtraContent);
                    }
                    final ChatDeviceBean _tmpDevice;
                    final String _tmpKey_2;
                    if (_cursor.isNull(_cursorIndexOfSender)) {
                        _tmpKey_2 = null;
                    } else {
                        _tmpKey_2 = _cursor.getString(_cursorIndexOfSender);
                    }
                    if (_tmpKey_2 != null) {
                        _tmpDevice = _collectionDevice.get(_tmpKey_2);
                    } else {
                        _tmpDevice = null;
                    }
                    final ChatUserBean _tmpUser;
                    final String _tmpKey_3;
                    if (_cursor.isNull(_cursorIndexOfUserId)) {
                        _tmpKey_3 = null;
                    } else {
                        _tmpKey_3 = _cursor.getString(_cursorIndexOfUserId);
                    }
                    if (_tmpKey_3 != null) {
                        _tmpUser = _collectionUser.get(_tmpKey_3);
                    } else {
                        _tmpUser = null;
                    }
                    _result = new ChatMessageWithExtra();
                    _result.message = _tmpMessage;
                    _result.device = _tmpDevice;
                    _result.user = _tmpUser;
                } else {
                    _result = null;
                }
                database.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                // Released here, unlike the LiveData reads, because this query runs only once.
                _statement.release();
            }
        } finally {
            // Ends the read transaction on every path, including an exception during conversion.
            database.endTransaction();
        }
    }
}
