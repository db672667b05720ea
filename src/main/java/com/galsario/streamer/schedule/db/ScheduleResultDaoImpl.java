/*
 * Room's implementation of ScheduleResultDao over the shared RoomDatabase. The constructor builds
 * two statement adapters: one binds all seven entity fields into an INSERT, and the other binds
 * only action_id into a DELETE. insert() and delete() run them inside a transaction. Each of the
 * three queries takes a pooled RoomSQLiteQuery, runs it through DBUtil.query, maps each cursor row
 * into a new ScheduleActionResult, and closes the cursor and releases the statement in finally.
 */
package com.galsario.streamer.schedule.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ScheduleResultDaoImpl implements ScheduleResultDao {
  /**
   * ScheduleDatabase_Impl passes itself in here when it first builds this DAO.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter<ScheduleActionResult> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<ScheduleActionResult> deletionAdapter;

  public ScheduleResultDaoImpl(@NonNull final RoomDatabase database) {
    this.database = database;
    // The adapters are built once and take their SQL from createQuery().
    this.insertionAdapter = new EntityInsertionAdapter<ScheduleActionResult>(database) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT: a row whose action_id already exists fails with a constraint exception, and
        // the transaction in insert() is then not marked successful.
        return "INSERT OR ABORT INTO `schedule_result` (`action_id`,`fl_action_type`,`action_type`,`schedule`,`run_time`,`action_log_id`,`system_uptime`) VALUES (?,?,?,?,?,?,?)";
      }

      // Bind indices are 1-based and follow the column list in createQuery, from 1 for action_id
      // to 7 for system_uptime, so any reorder must be made on both sides.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final ScheduleActionResult entity) {
        // A null actionId is bound as NULL, which the NOT NULL primary key rejects, so the insert
        // throws.
        if (entity.actionId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.actionId);
        }
        statement.bindLong(2, entity.flActionType);
        statement.bindLong(3, entity.actionType);
        // schedule and actionLogId are nullable columns, so null fields are stored as NULL.
        if (entity.schedule == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.schedule);
        }
        statement.bindLong(5, entity.runTime);
        if (entity.actionLogId == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.actionLogId);
        }
        statement.bindLong(7, entity.systemUptime);
      }
    };
    // Matches by primary key only: the entity's other fields are ignored, and an entity with no
    // matching row deletes nothing.
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ScheduleActionResult>(database) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `schedule_result` WHERE `action_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final ScheduleActionResult entity) {
        if (entity.actionId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.actionId);
        }
      }
    };
  }

  @NonNull
  public static List<Class<?>> requiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<ScheduleActionResult> getByRebootType(final int rebootType) {
    final String _sql = "SELECT * FROM schedule_result WHERE action_type = ?";
    // Takes a statement with one argument slot from Room's pool; the finally block must release
    // it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, rebootType);
    // Room fails fast here if a suspending transaction is active.
    database.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up once by name, so the column order of SELECT * does not
      // matter; a missing column throws.
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "action_id");
      final int _cursorIndexOfFlActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "fl_action_type");
      final int _cursorIndexOfActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "action_type");
      final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfRunTime = CursorUtil.getColumnIndexOrThrow(_cursor, "run_time");
      final int _cursorIndexOfActionLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "action_log_id");
      final int _cursorIndexOfSystemUptime = CursorUtil.getColumnIndexOrThrow(_cursor, "system_uptime");
      // Presized to the row count; when no row matches, an empty list is returned, not null.
      final List<ScheduleActionResult> _result = new ArrayList<ScheduleActionResult>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ScheduleActionResult _item;
        _item = new ScheduleActionResult();
        // TEXT columns are checked for NULL before reading, while the integer columns are NOT NULL
        // and are read directly.
        if (_cursor.isNull(_cursorIndexOfActionId)) {
          _item.actionId = null;
        } else {
          _item.actionId = _cursor.getString(_cursorIndexOfActionId);
        }
        _item.flActionType = _cursor.getInt(_cursorIndexOfFlActionType);
        _item.actionType = _cursor.getInt(_cursorIndexOfActionType);
        if (_cursor.isNull(_cursorIndexOfSchedule)) {
          _item.schedule = null;
        } else {
          _item.schedule = _cursor.getString(_cursorIndexOfSchedule);
        }
        _item.runTime = _cursor.getLong(_cursorIndexOfRunTime);
        if (_cursor.isNull(_cursorIndexOfActionLogId)) {
          _item.actionLogId = null;
        } else {
          _item.actionLogId = _cursor.getString(_cursorIndexOfActionLogId);
        }
        _item.systemUptime = _cursor.getLong(_cursorIndexOfSystemUptime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed first; after release() the statement goes back to the pool and must
      // not be used again.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(final ScheduleActionResult actionResult) {
    // The insert runs between beginTransaction() and endTransaction(). endTransaction() runs even
    // if the insert throws, and setTransactionSuccessful() is reached only on success.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert(actionResult);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<ScheduleActionResult> findByType(final int type) {
    // Same SQL, binding and row mapping as getByRebootType; for type 2 it returns every row whose
    // action_type is 2.
    final String _sql = "SELECT * FROM schedule_result WHERE action_type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "action_id");
      final int _cursorIndexOfFlActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "fl_action_type");
      final int _cursorIndexOfActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "action_type");
      final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfRunTime = CursorUtil.getColumnIndexOrThrow(_cursor, "run_time");
      final int _cursorIndexOfActionLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "action_log_id");
      final int _cursorIndexOfSystemUptime = CursorUtil.getColumnIndexOrThrow(_cursor, "system_uptime");
      final List<ScheduleActionResult> _result = new ArrayList<ScheduleActionResult>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ScheduleActionResult _item;
        _item = new ScheduleActionResult();
        if (_cursor.isNull(_cursorIndexOfActionId)) {
          _item.actionId = null;
        } else {
          _item.actionId = _cursor.getString(_cursorIndexOfActionId);
        }
        _item.flActionType = _cursor.getInt(_cursorIndexOfFlActionType);
        _item.actionType = _cursor.getInt(_cursorIndexOfActionType);
        if (_cursor.isNull(_cursorIndexOfSchedule)) {
          _item.schedule = null;
        } else {
          _item.schedule = _cursor.getString(_cursorIndexOfSchedule);
        }
        _item.runTime = _cursor.getLong(_cursorIndexOfRunTime);
        if (_cursor.isNull(_cursorIndexOfActionLogId)) {
          _item.actionLogId = null;
        } else {
          _item.actionLogId = _cursor.getString(_cursorIndexOfActionLogId);
        }
        _item.systemUptime = _cursor.getLong(_cursorIndexOfSystemUptime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final ScheduleActionResult actionResult) {
    // Same sequence as insert: setTransactionSuccessful() only on success, endTransaction() always.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      deletionAdapter.handle(actionResult);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<ScheduleActionResult> getAll() {
    // With no WHERE clause, every row is returned in the order SQLite yields them.
    final String _sql = "SELECT * FROM schedule_result";
    // 0 argument slots, because the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "action_id");
      final int _cursorIndexOfFlActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "fl_action_type");
      final int _cursorIndexOfActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "action_type");
      final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfRunTime = CursorUtil.getColumnIndexOrThrow(_cursor, "run_time");
      final int _cursorIndexOfActionLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "action_log_id");
      final int _cursorIndexOfSystemUptime = CursorUtil.getColumnIndexOrThrow(_cursor, "system_uptime");
      final List<ScheduleActionResult> _result = new ArrayList<ScheduleActionResult>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ScheduleActionResult _item;
        _item = new ScheduleActionResult();
        if (_cursor.isNull(_cursorIndexOfActionId)) {
          _item.actionId = null;
        } else {
          _item.actionId = _cursor.getString(_cursorIndexOfActionId);
        }
        _item.flActionType = _cursor.getInt(_cursorIndexOfFlActionType);
        _item.actionType = _cursor.getInt(_cursorIndexOfActionType);
        if (_cursor.isNull(_cursorIndexOfSchedule)) {
          _item.schedule = null;
        } else {
          _item.schedule = _cursor.getString(_cursorIndexOfSchedule);
        }
        _item.runTime = _cursor.getLong(_cursorIndexOfRunTime);
        if (_cursor.isNull(_cursorIndexOfActionLogId)) {
          _item.actionLogId = null;
        } else {
          _item.actionLogId = _cursor.getString(_cursorIndexOfActionLogId);
        }
        _item.systemUptime = _cursor.getLong(_cursorIndexOfSystemUptime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is released even if mapping a row throws.
      _statement.release();
    }
  }
}
