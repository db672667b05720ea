package com.galsario.streamer.schedule.db;

import androidx.annotation.NonNull;
import androidx.room.b2_2;
import androidx.room.e2_2;
import androidx.room.l0_2;
import androidx.room.n_2;
import androidx.room.migration.b_2;
import androidx.room.migration.c_2;
import androidx.room.util.g_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScheduleDatabase_Impl extends ScheduleDatabase {
  private volatile ScheduleResultDao resultDao;

  @Override
  public ScheduleResultDao getScheduleResultDao() {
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
   * Empties schedule_result. The checkpoint and VACUUM sit in finally, after super.k(), so they
   * run even when the delete throws. SQLite refuses VACUUM inside a transaction.
   */
  @Override
  public void f() {
    super.c();
    final d1.e_2 _db = super.s().g2();
    try {
      super.e();
      _db.a0("DELETE FROM `schedule_result`");
      super.Q();
    } finally {
      super.k();
      _db.j2("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.D2()) {
        _db.a0("VACUUM");
      }
    }
  }

  @NonNull
  @Override
  protected l0_2 i() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // schedule_result is the only table. There are no shadow tables or views.
    return new l0_2(this, _shadowTablesMap, _viewTables, "schedule_result");
  }

  @NonNull
  @Override
  protected d1.f_2 j(@NonNull final n_2 config) {
    final e2_2 _openCallback = new e2_2(config, new e2_2.b_2(2) {
      @Override
      public void a(@NonNull final d1.e_2 db) {
        // Keep this statement in step with the columns checked in g() and with
        // ScheduleActionResult.
        db.a0("CREATE TABLE IF NOT EXISTS `schedule_result` (`action_id` TEXT NOT NULL, `fl_action_type` INTEGER NOT NULL, `action_type` INTEGER NOT NULL, `schedule` TEXT, `run_time` INTEGER NOT NULL, `action_log_id` TEXT, `system_uptime` INTEGER NOT NULL, PRIMARY KEY(`action_id`))");
        db.a0("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The same identity string is passed again at the end of this callback. Change both
        // together.
        db.a0("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9939f3eaeee98f5b07dfee6db5b1e6ec')");
      }

      @Override
      public void b(@NonNull final d1.e_2 db) {
        // Drops the table before the registered callbacks run.
        db.a0("DROP TABLE IF EXISTS `schedule_result`");
        final List<b2_2.b_2> _callbacks = (List<b2_2.b_2>) ScheduleDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            b2_2.b_2 _callback = _callbacks.get(_i);
            _callback.b(db);
          }
        }
      }

      @Override
      public void c(@NonNull final d1.e_2 db) {
        final List<b2_2.b_2> _callbacks = (List<b2_2.b_2>) ScheduleDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            b2_2.b_2 _callback = _callbacks.get(_i);
            _callback.a(db);
          }
        }
      }

      @Override
      public void d(@NonNull final d1.e_2 db) {
        ScheduleDatabase_Impl.this.a = db;
        ScheduleDatabase_Impl.this.D(db);
        final List<b2_2.b_2> _callbacks = (List<b2_2.b_2>) ScheduleDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            b2_2.b_2 _callback = _callbacks.get(_i);
            _callback.c(db);
          }
        }
      }

      @Override
      public void e(@NonNull final d1.e_2 db) {
      }

      @Override
      public void f(@NonNull final d1.e_2 db) {
        androidx.room.util.b_2.b(db);
      }

      @Override
      @NonNull
      public e2_2.c_2 g(@NonNull final d1.e_2 db) {
        // Seven columns are expected. The booleans mirror the NOT NULL flags of the CREATE TABLE
        // above.
        final HashMap<String, g_2.a_2> _columnsScheduleResult = new HashMap<String, g_2.a_2>(7);
        _columnsScheduleResult.put("action_id", new g_2.a_2("action_id", "TEXT", true, 1, null, 1));
        _columnsScheduleResult.put("fl_action_type", new g_2.a_2("fl_action_type", "INTEGER", true, 0, null, 1));
        _columnsScheduleResult.put("action_type", new g_2.a_2("action_type", "INTEGER", true, 0, null, 1));
        _columnsScheduleResult.put("schedule", new g_2.a_2("schedule", "TEXT", false, 0, null, 1));
        _columnsScheduleResult.put("run_time", new g_2.a_2("run_time", "INTEGER", true, 0, null, 1));
        _columnsScheduleResult.put("action_log_id", new g_2.a_2("action_log_id", "TEXT", false, 0, null, 1));
        _columnsScheduleResult.put("system_uptime", new g_2.a_2("system_uptime", "INTEGER", true, 0, null, 1));
        final HashSet<g_2.d_2> _foreignKeysScheduleResult = new HashSet<g_2.d_2>(0);
        final HashSet<g_2.f_2> _indicesScheduleResult = new HashSet<g_2.f_2>(0);
        final g_2 _infoScheduleResult = new g_2("schedule_result", _columnsScheduleResult, _foreignKeysScheduleResult, _indicesScheduleResult);
        final g_2 _existingScheduleResult = g_2.a(db, "schedule_result");
        // A mismatch is returned as false with Expected and Found text rather than thrown here.
        if (!_infoScheduleResult.equals(_existingScheduleResult)) {
          return new e2_2.c_2(false, "schedule_result(com.galsario.streamer.schedule.db.ScheduleActionResult).\n"
                  + " Expected:\n" + _infoScheduleResult + "\n"
                  + " Found:\n" + _existingScheduleResult);
        }
        return new e2_2.c_2(true, null);
      }
    }, "9939f3eaeee98f5b07dfee6db5b1e6ec", "f082e52af42440d7cabb567730946aef");
    final d1.f_2.b_2 _sqliteConfig = d1.f_2.b_2.a(config.a).d(config.b).c(_openCallback).b();
    final d1.f_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @NonNull
  @Override
  public List<c_2> m(
      @NonNull final Map<Class<? extends b_2>, b_2> autoMigrationSpecs) {
    // No automatic migrations are registered.
    return new ArrayList<c_2>();
  }

  @NonNull
  @Override
  public Set<Class<? extends b_2>> u() {
    return new HashSet<Class<? extends b_2>>();
  }

  @NonNull
  @Override
  protected Map<Class<?>, List<Class<?>>> v() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO needs no type converters, so its list is empty.
    _typeConvertersMap.put(ScheduleResultDao.class, ScheduleResultDaoImpl.requiredConverters());
    return _typeConvertersMap;
  }
}
