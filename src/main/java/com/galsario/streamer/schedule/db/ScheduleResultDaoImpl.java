package com.galsario.streamer.schedule.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.b2_2;
import androidx.room.f2_2;
import androidx.room.v_2;
import androidx.room.w_2;

import d1.j_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Queries look up columns by name, so column order in SELECT * does not matter. The cursor and
 * statement are released in finally, even on error. No match yields an empty list, never null.
 */
public final class ScheduleResultDaoImpl implements ScheduleResultDao {
  private final b2_2 database;

  private final w_2<ScheduleActionResult> insertionAdapter;

  private final v_2<ScheduleActionResult> deletionAdapter;

  public ScheduleResultDaoImpl(@NonNull final b2_2 database) {
    this.database = database;
    this.insertionAdapter = new w_2<ScheduleActionResult>(database) {
      @Override
      @NonNull
      protected String e() {
        // With OR ABORT, a row whose action_id already exists is rejected, not replaced.
        return "INSERT OR ABORT INTO `schedule_result` (`action_id`,`fl_action_type`,`action_type`,`schedule`,`run_time`,`action_log_id`,`system_uptime`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void i(@NonNull final j_2 statement,
          final ScheduleActionResult entity) {
        // action_id is NOT NULL in the table, so binding a null actionId here makes SQLite reject
        // the insert.
        if (entity.actionId == null) {
          statement.z2(1);
        } else {
          statement.E1(1, entity.actionId);
        }
        // Indices 1 to 7 follow the column list in the statement above. Reorder both together.
        statement.Y1(2, entity.flActionType);
        statement.Y1(3, entity.actionType);
        if (entity.schedule == null) {
          statement.z2(4);
        } else {
          statement.E1(4, entity.schedule);
        }
        statement.Y1(5, entity.runTime);
        if (entity.actionLogId == null) {
          statement.z2(6);
        } else {
          statement.E1(6, entity.actionLogId);
        }
        statement.Y1(7, entity.systemUptime);
      }
    };
    this.deletionAdapter = new v_2<ScheduleActionResult>(database) {
      @Override
      @NonNull
      protected String e() {
        // Matches on action_id alone, so other fields of the entity are ignored. A missing row
        // deletes nothing.
        return "DELETE FROM `schedule_result` WHERE `action_id` = ?";
      }

      @Override
      protected void i(@NonNull final j_2 statement,
          final ScheduleActionResult entity) {
        if (entity.actionId == null) {
          statement.z2(1);
        } else {
          statement.E1(1, entity.actionId);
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
    final f2_2 _statement = f2_2.d(_sql, 1);
    int _argIndex = 1;
    _statement.Y1(_argIndex, rebootType);
    database.d();
    final Cursor _cursor = androidx.room.util.b_2.f(database, _statement, false, null);
    try {
      final int _cursorIndexOfActionId = androidx.room.util.a_2.e(_cursor, "action_id");
      final int _cursorIndexOfFlActionType = androidx.room.util.a_2.e(_cursor, "fl_action_type");
      final int _cursorIndexOfActionType = androidx.room.util.a_2.e(_cursor, "action_type");
      final int _cursorIndexOfSchedule = androidx.room.util.a_2.e(_cursor, "schedule");
      final int _cursorIndexOfRunTime = androidx.room.util.a_2.e(_cursor, "run_time");
      final int _cursorIndexOfActionLogId = androidx.room.util.a_2.e(_cursor, "action_log_id");
      final int _cursorIndexOfSystemUptime = androidx.room.util.a_2.e(_cursor, "system_uptime");
      final List<ScheduleActionResult> _result = new ArrayList<ScheduleActionResult>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ScheduleActionResult _item;
        _item = new ScheduleActionResult();
        if (_cursor.isNull(_cursorIndexOfActionId)) {
          _item.actionId = null;
        } else {
          _item.actionId = _cursor.getString(_cursorIndexOfActionId);
        }
        // These columns are NOT NULL, so their primitive fields are read without a null check.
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
  public void insert(final ScheduleActionResult actionResult) {
    // The insert runs between database.e() and database.k(). k() runs even if the insert throws,
    // and Q() is reached only on success.
    database.d();
    database.e();
    try {
      insertionAdapter.k(actionResult);
      database.Q();
    } finally {
      database.k();
    }
  }

  @Override
  public List<ScheduleActionResult> findByType(final int type) {
    // Same query and row mapping as getByRebootType.
    final String _sql = "SELECT * FROM schedule_result WHERE action_type = ?";
    final f2_2 _statement = f2_2.d(_sql, 1);
    int _argIndex = 1;
    _statement.Y1(_argIndex, type);
    database.d();
    final Cursor _cursor = androidx.room.util.b_2.f(database, _statement, false, null);
    try {
      final int _cursorIndexOfActionId = androidx.room.util.a_2.e(_cursor, "action_id");
      final int _cursorIndexOfFlActionType = androidx.room.util.a_2.e(_cursor, "fl_action_type");
      final int _cursorIndexOfActionType = androidx.room.util.a_2.e(_cursor, "action_type");
      final int _cursorIndexOfSchedule = androidx.room.util.a_2.e(_cursor, "schedule");
      final int _cursorIndexOfRunTime = androidx.room.util.a_2.e(_cursor, "run_time");
      final int _cursorIndexOfActionLogId = androidx.room.util.a_2.e(_cursor, "action_log_id");
      final int _cursorIndexOfSystemUptime = androidx.room.util.a_2.e(_cursor, "system_uptime");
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
    // Same sequence as insert: Q() only on success, k() always.
    database.d();
    database.e();
    try {
      deletionAdapter.j(actionResult);
      database.Q();
    } finally {
      database.k();
    }
  }

  @Override
  public List<ScheduleActionResult> getAll() {
    // Reads every row with no limit.
    final String _sql = "SELECT * FROM schedule_result";
    final f2_2 _statement = f2_2.d(_sql, 0);
    database.d();
    final Cursor _cursor = androidx.room.util.b_2.f(database, _statement, false, null);
    try {
      final int _cursorIndexOfActionId = androidx.room.util.a_2.e(_cursor, "action_id");
      final int _cursorIndexOfFlActionType = androidx.room.util.a_2.e(_cursor, "fl_action_type");
      final int _cursorIndexOfActionType = androidx.room.util.a_2.e(_cursor, "action_type");
      final int _cursorIndexOfSchedule = androidx.room.util.a_2.e(_cursor, "schedule");
      final int _cursorIndexOfRunTime = androidx.room.util.a_2.e(_cursor, "run_time");
      final int _cursorIndexOfActionLogId = androidx.room.util.a_2.e(_cursor, "action_log_id");
      final int _cursorIndexOfSystemUptime = androidx.room.util.a_2.e(_cursor, "system_uptime");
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
}
