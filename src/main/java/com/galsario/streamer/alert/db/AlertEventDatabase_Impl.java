/*
 * Supplies the concrete database for AlertEventDatabase: one lazily built DAO, a single
 * alert_event table, and a way to wipe it. createOpenHelper hands a RoomOpenHelper delegate to the
 * configured SQLite helper factory. The delegate creates the tables on first open and drops them
 * on destructive migration. On every open it stores the database and starts invalidation tracking
 * before user callbacks run, and it checks the stored identity hash and the live table layout
 * against what this class expects.
 */
package com.galsario.streamer.alert.db;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// 資料庫實例化
public final class AlertEventDatabase_Impl extends AlertEventDatabase {

    /**
     * The field is volatile so the unlocked first read in alertEventDao sees a fully built
     * instance published by another thread.
     */
    private volatile AlertEventDao alertEventDao;

    @Override
    public AlertEventDao alertEventDao() {
        // Once the DAO is set, this fast path skips the lock. The second check inside the lock
        // stops two threads that both saw null from each building a DAO.
        if (alertEventDao != null) {
            return alertEventDao;
        } else {
            synchronized (this) {
                if (alertEventDao == null) {
                    alertEventDao = new AlertEventDaoImpl(this);
                }
                return alertEventDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Rejects calls on the main thread unless main-thread queries were allowed, since the
        // delete and VACUUM below block on disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs inside Room's transaction so it commits as a unit and endTransaction
            // can notify the invalidation tracker of the change.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `alert_event`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally even when the delete throws. A full checkpoint copies the
            // write-ahead log into the main file, and the cursor is closed at once because its
            // rows are unused.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while a caller's outer
            // transaction is still open.
            if (!_db.inTransaction()) { // not in transaction
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // With no FTS shadow tables or views, both maps stay empty and only alert_event is
        // tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "alert_event");
    }

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration configuration) {
        // Delegate(1) matches the @Database version. The two strings after the delegate are the
        // current and legacy identity hashes compared with room_master_table on open.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
                // This column list must stay in step with onValidateSchema and the AlertEventEntity
                // fields. NOT NULL appears only on the primary key and the primitive columns.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `alert_event` (`id` TEXT NOT NULL, `type` TEXT, `profile_id` TEXT, `alert_id` TEXT, `desc` TEXT, `timestamp` TEXT, `ok_timestamp` TEXT, `alert_log_id` TEXT, `result` INTEGER NOT NULL, `clear_flag` INTEGER NOT NULL, `create_time` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash, the same value passed as the first hash to
                // RoomOpenHelper below. The two must agree for the open to pass the identity
                // check.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0d00eb6cd654ab99fb6765de438748af')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
                // Runs on a destructive migration, and callbacks hear of it only after the table
                // is gone.
                _db.execSQL("DROP TABLE IF EXISTS `alert_event`");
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
                // mDatabase is set before tracking starts and before user onOpen callbacks, so
                // both can already query through this instance.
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
                // Removes FTS sync triggers before any migration runs.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsAlertEvent = new HashMap<>(11);
                // Each Column takes a name, SQL type, not-null flag, primary-key position, default
                // value and origin. The position is 1 for id and 0 for every other column.
                _columnsAlertEvent.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlertEvent.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlertEvent.put("profile_id", new TableInfo.Column("profile_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlertEvent.put("alert_id", new TableInfo.Column("alert_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlertEvent.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlertEvent.put("timestamp", new TableInfo.Column("timestamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlertEvent.put("ok_timestamp", new TableInfo.Column("ok_timestamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlertEvent.put("alert_log_id", new TableInfo.Column("alert_log_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlertEvent.put("result", new TableInfo.Column("result", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlertEvent.put("clear_flag", new TableInfo.Column("clear_flag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlertEvent.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));

                final HashSet<TableInfo.ForeignKey> _foreignKeysAlertEvent = new HashSet<>(0);

                final HashSet<TableInfo.Index> _indicesAlertEvent = new HashSet<>(0);

                final TableInfo _infoAlertEvent = new TableInfo("alert_event", _columnsAlertEvent, _foreignKeysAlertEvent, _indicesAlertEvent);
                // Reads the table as it really exists in the file. Any difference in columns,
                // foreign keys or indices fails validation, with both layouts in the message.
                final TableInfo _existingAlertEvent = TableInfo.read(_db, "alert_event");
                if (!_infoAlertEvent.equals(_existingAlertEvent)) {
                    return new RoomOpenHelper.ValidationResult(false, "alert_event(com.galsario.streamer.alert.db.AlertEventEntity).\n"
                            + " Expected:\n" + _infoAlertEvent + "\n"
                            + " Found:\n" + _existingAlertEvent);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "0d00eb6cd654ab99fb6765de438748af", "fb19bf09e52a9b6c10fde70c07981325");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The configuration's factory picks the helper implementation, and its name picks the
        // file; a null name gives an in-memory database.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        // No auto migrations are declared, so there are none to supply and no spec classes to
        // require.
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
        // Room checks, when the database is built, that every converter listed for the DAO was
        // registered; the list comes from the DAO's own static method.
        _typeConvertersMap.put(AlertEventDao.class, AlertEventDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
