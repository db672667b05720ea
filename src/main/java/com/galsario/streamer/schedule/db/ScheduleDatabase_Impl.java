/*
 * Room's database implementation for the single schedule_result table. createOpenHelper() wires a
 * RoomOpenHelper delegate that creates the table at schema version 2, checks an existing table
 * against the expected columns, and forwards create, open and destructive-migration events to the
 * registered callbacks. getScheduleResultDao() builds the DAO lazily and clearAllTables() empties
 * the table. The remaining overrides declare no auto-migrations and an empty converter list.
 */
package com.galsario.streamer.schedule.db;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.InvalidationTracker;
import androidx.room.DatabaseConfiguration;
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

public final class ScheduleDatabase_Impl extends ScheduleDatabase {
  /**
   * Volatile so that a DAO published by one thread is seen fully built by threads that read it
   * without the lock.
   */
  private volatile ScheduleResultDao resultDao;

  @Override
  public ScheduleResultDao getScheduleResultDao() {
    // The unlocked read skips the lock once the DAO exists, and the second check inside the lock
    // makes concurrent first callers share one instance.
    if (resultDao != null) {
      return resultDao;
    } else {
      synchronized(this) {
        if(resultDao == null) {
          resultDao = new ScheduleResultDaoImpl(this);
        }
        return resultDao;
      }
    }
  }

  /**
   * Empties schedule_result. The checkpoint and VACUUM sit in finally, after endTransaction(), so they
   * run even when the delete throws. SQLite refuses VACUUM inside a transaction.
   */
  @Override
  public void clearAllTables() {
    // Room throws here when this is called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `schedule_result`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // If the caller holds an outer transaction, endTransaction() leaves it open and VACUUM is
      // skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @NonNull
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so only schedule_result is tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "schedule_result");
  }

  @NonNull
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 2 is the schema version, and the first hash passed below is the same value that
    // createAllTables writes into room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Keep this statement in step with the columns checked in onValidateSchema() and with
        // ScheduleActionResult.
        db.execSQL("CREATE TABLE IF NOT EXISTS `schedule_result` (`action_id` TEXT NOT NULL, `fl_action_type` INTEGER NOT NULL, `action_type` INTEGER NOT NULL, `schedule` TEXT, `run_time` INTEGER NOT NULL, `action_log_id` TEXT, `system_uptime` INTEGER NOT NULL, PRIMARY KEY(`action_id`))");
        // Storing the hash lets a later open compare the stored value with the expected one.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9939f3eaeee98f5b07dfee6db5b1e6ec')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Dropping the table discards every row, and then each callback is told of the destructive
        // migration.
        db.execSQL("DROP TABLE IF EXISTS `schedule_result`");
        final List<? extends RoomDatabase.Callback> _callbacks = ScheduleDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            RoomDatabase.Callback _callback = _callbacks.get(_i);
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // This runs after createAllTables, and callbacks are called in list order.
        final List<? extends RoomDatabase.Callback> _callbacks = ScheduleDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            RoomDatabase.Callback _callback = _callbacks.get(_i);
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase and the invalidation tracker are set before any callback runs, so callbacks
        // can already use the database.
        ScheduleDatabase_Impl.this.mDatabase = db;
        ScheduleDatabase_Impl.this.internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = ScheduleDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            RoomDatabase.Callback _callback = _callbacks.get(_i);
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Drops FTS sync triggers before a migration, although this database declares no FTS
        // tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each Column gives the name, type affinity, NOT NULL flag, primary-key position (1 only
        // for action_id), no default and the created-from marker.
        final HashMap<String, TableInfo.Column> _columnsScheduleResult = new HashMap<String, TableInfo.Column>(7);
        _columnsScheduleResult.put("action_id", new TableInfo.Column("action_id", "TEXT", true, 1, null, 1));
        _columnsScheduleResult.put("fl_action_type", new TableInfo.Column("fl_action_type", "INTEGER", true, 0, null, 1));
        _columnsScheduleResult.put("action_type", new TableInfo.Column("action_type", "INTEGER", true, 0, null, 1));
        _columnsScheduleResult.put("schedule", new TableInfo.Column("schedule", "TEXT", false, 0, null, 1));
        _columnsScheduleResult.put("run_time", new TableInfo.Column("run_time", "INTEGER", true, 0, null, 1));
        _columnsScheduleResult.put("action_log_id", new TableInfo.Column("action_log_id", "TEXT", false, 0, null, 1));
        _columnsScheduleResult.put("system_uptime", new TableInfo.Column("system_uptime", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScheduleResult = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScheduleResult = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScheduleResult = new TableInfo("schedule_result", _columnsScheduleResult, _foreignKeysScheduleResult, _indicesScheduleResult);
        // Reads the table as it exists on disk; any difference in columns, foreign keys or indices
        // makes validation fail.
        final TableInfo _existingScheduleResult = TableInfo.read(db, "schedule_result");
        if (!_infoScheduleResult.equals(_existingScheduleResult)) {
          // The message shows both the expected shape and the one found.
          return new RoomOpenHelper.ValidationResult(false, "schedule_result(com.galsario.streamer.schedule.db.ScheduleActionResult).\n"
                  + " Expected:\n" + _infoScheduleResult + "\n"
                  + " Found:\n" + _existingScheduleResult);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9939f3eaeee98f5b07dfee6db5b1e6ec", "f082e52af42440d7cabb567730946aef");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @NonNull
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, and the spec set below is empty as well.
    return new ArrayList<Migration>();
  }

  @NonNull
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @NonNull
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to its converter list, which requiredConverters() returns empty.
    _typeConvertersMap.put(ScheduleResultDao.class, ScheduleResultDaoImpl.requiredConverters());
    return _typeConvertersMap;
  }
}
