package com.galsario.streamer.chat.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galsario.streamer.chat.dao.ChatMessageDaoImpl;
import com.galsario.streamer.chat.dao.ChatUserDao;
import com.galsario.streamer.chat.dao.ChatUserDaoImpl;
import com.galsario.streamer.chat.dao.MessageLiveDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of ChatDatabase, written in the shape Room's code generator gives (the
 * project runs no annotation processor).
 */
public final class ChatDatabase_Impl extends ChatDatabase {
    private static final String IDENTITY_HASH = "5b0c1f0a33c0e6a4d1f6c2e0a9f7d3b1";

    /** CREATE statements; each table's columns must stay in step with TABLES below and its bean. */
    private static final String[] CREATE_TABLES = {
        "CREATE TABLE IF NOT EXISTS `chat_messages_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sender` TEXT, `userId` TEXT, `type` INTEGER NOT NULL, `status` INTEGER NOT NULL, `time` INTEGER NOT NULL, `content` TEXT, `extraType` TEXT, `extraContent` TEXT)",
        "CREATE TABLE IF NOT EXISTS `chat_devices_table` (`id` TEXT NOT NULL, `name` TEXT, `type` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `chat_users_table` (`id` TEXT NOT NULL, `name` TEXT, PRIMARY KEY(`id`))",
    };

    /** Per table: column name, type, NOT NULL, primary-key position. */
    private static final Object[][][] TABLES = {
        {{"chat_messages_table"}, {"id", "INTEGER", true, 1}, {"sender", "TEXT", false, 0}, {"userId", "TEXT", false, 0},
            {"type", "INTEGER", true, 0}, {"status", "INTEGER", true, 0}, {"time", "INTEGER", true, 0},
            {"content", "TEXT", false, 0}, {"extraType", "TEXT", false, 0}, {"extraContent", "TEXT", false, 0}},
        {{"chat_devices_table"}, {"id", "TEXT", true, 1}, {"name", "TEXT", false, 0}, {"type", "INTEGER", true, 0}},
        {{"chat_users_table"}, {"id", "TEXT", true, 1}, {"name", "TEXT", false, 0}},
    };

    private volatile MessageLiveDao messageDao;

    private volatile ChatUserDao userDao;

    @Override
    public MessageLiveDao messageDao() {
        if (messageDao == null) {
            synchronized (this) {
                if (messageDao == null) {
                    messageDao = new ChatMessageDaoImpl(this);
                }
            }
        }
        return messageDao;
    }

    @Override
    public ChatUserDao userDao() {
        if (userDao == null) {
            synchronized (this) {
                if (userDao == null) {
                    userDao = new ChatUserDaoImpl(this);
                }
            }
        }
        return userDao;
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            for (Object[][] table : TABLES) {
                _db.execSQL("DELETE FROM `" + table[0][0] + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0),
                "chat_messages_table", "chat_devices_table", "chat_users_table");
    }

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration configuration) {
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
                for (String sql : CREATE_TABLES) {
                    _db.execSQL(sql);
                }
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[]{IDENTITY_HASH});
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
                for (Object[][] table : TABLES) {
                    _db.execSQL("DROP TABLE IF EXISTS `" + table[0][0] + "`");
                }
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _cb : mCallbacks) {
                        _cb.onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _cb : mCallbacks) {
                        _cb.onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _cb : mCallbacks) {
                        _cb.onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase _db) {
                for (Object[][] table : TABLES) {
                    final String name = (String) table[0][0];
                    final HashMap<String, TableInfo.Column> _columns = new HashMap<>();
                    for (int i = 1; i < table.length; i++) {
                        final Object[] c = table[i];
                        _columns.put((String) c[0], new TableInfo.Column((String) c[0], (String) c[1], (Boolean) c[2],
                                (Integer) c[3], null, TableInfo.CREATED_FROM_ENTITY));
                    }
                    final TableInfo _info = new TableInfo(name, _columns, new HashSet<TableInfo.ForeignKey>(0),
                            new HashSet<TableInfo.Index>(0));
                    final TableInfo _existing = TableInfo.read(_db, name);
                    if (!_info.equals(_existing)) {
                        return new RoomOpenHelper.ValidationResult(false, name + ".\n"
                                + " Expected:\n" + _info + "\n"
                                + " Found:\n" + _existing);
                    }
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        return new ArrayList<>();
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(MessageLiveDao.class, ChatMessageDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ChatUserDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }
}
