/*
 * Stores and reads alert events in the alert_event table through Room. Each query binds one string
 * argument to a pooled query, runs it on the shared RoomDatabase and copies all eleven columns of
 * every row into a new AlertEventEntity. Each write opens its own transaction and goes through an
 * adapter or shared statement built once in the constructor. The partial record types change only
 * a few columns of the row that has the same id. Among a profile's rows with clear_flag 0, the
 * three profile queries split them by column state: alert_log_id NULL, then alert_log_id set with
 * ok_timestamp NULL, then both set.
 */
package com.galsario.streamer.alert.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.galsario.streamer.alert.AlertClearRecord;
import com.galsario.streamer.alert.AlertLogClearRecord;
import com.galsario.streamer.alert.AlertOkRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one adapter or shared statement per kind of write and reuses it on every call, while each
 * read builds a fresh pooled query.
 */
public final class AlertEventDaoImpl implements AlertEventDao {
  /**
   * Database that every method runs against; it also owns the transactions that the write methods
   * begin and end.
   */
  private final RoomDatabase db;

  /**
   * Writes a full row; on a duplicate id the OR REPLACE clause removes the existing row and stores
   * this one in its place.
   */
  private final EntityInsertionAdapter<AlertEventEntity> insertAdapter;

  private final EntityDeletionOrUpdateAdapter<AlertEventEntity> deleteAdapter;

  /**
   * Partial update that rewrites alert_log_id and clear_flag of the row whose id matches the
   * record's id.
   */
  private final EntityDeletionOrUpdateAdapter<AlertLogClearRecord> updateLogClearAdapter;

  /**
   * Partial update that rewrites ok_timestamp and result of the row whose id matches.
   */
  private final EntityDeletionOrUpdateAdapter<AlertOkRecord> updateResultAdapter;

  /**
   * Partial update that rewrites only clear_flag of the row whose id matches.
   */
  private final EntityDeletionOrUpdateAdapter<AlertClearRecord> updateClearFlagAdapter;

  /**
   * Compiled once and reused by deleteOthersByProfileId; its single placeholder is rebound on each
   * call.
   */
  private final SharedSQLiteStatement clearByProfileStatement;

  private final SharedSQLiteStatement clearAllStatement;

  public AlertEventDaoImpl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertAdapter = new EntityInsertionAdapter<AlertEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The eleven placeholders follow the column list in order, so bind() must fill indexes 1
        // to 11 in that same order; adding a column means changing both.
        return "INSERT OR REPLACE INTO `alert_event` (`id`,`type`,`profile_id`,`alert_id`,`desc`,`timestamp`,`ok_timestamp`,`alert_log_id`,`result`,`clear_flag`,`create_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final androidx.sqlite.db.SupportSQLiteStatement statement,
          final AlertEventEntity entity) {
        // Absent String fields are bound with bindNull, because Android's bindString throws on a
        // null value.
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.id);
        }
        if (entity.type == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.type);
        }
        if (entity.profileId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.profileId);
        }
        if (entity.alertId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.alertId);
        }
        if (entity.desc == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.desc);
        }
        if (entity.timestamp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.timestamp);
        }
        if (entity.okTimestamp == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.okTimestamp);
        }
        if (entity.alertLogId == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.alertLogId);
        }
        // The three numeric fields have no NULL case, so these columns are always written as
        // numbers.
        statement.bindLong(9, entity.result);
        statement.bindLong(10, entity.clearFlag);
        statement.bindLong(11, entity.createTime);
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<AlertEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A null id binds NULL, and id = NULL is never true in SQL, so such an entity deletes
        // nothing.
        return "DELETE FROM `alert_event` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final androidx.sqlite.db.SupportSQLiteStatement statement,
          final AlertEventEntity entity) {
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.id);
        }
      }
    };
    this.updateLogClearAdapter = new EntityDeletionOrUpdateAdapter<AlertLogClearRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id is bound from the same field both as the new value and in the WHERE clause, so it
        // is rewritten to itself; only alert_log_id and clear_flag really change.
        return "UPDATE OR REPLACE `alert_event` SET `id` = ?,`alert_log_id` = ?,`clear_flag` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final androidx.sqlite.db.SupportSQLiteStatement statement,
          final AlertLogClearRecord entity) {
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.id);
        }
        if (entity.alertLogId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.alertLogId);
        }
        statement.bindLong(3, entity.clearFlag);
        // Index 4 repeats the id for the WHERE clause; a null id matches no row, so the update
        // does nothing.
        if (entity.id == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.id);
        }
      }
    };
    this.updateResultAdapter = new EntityDeletionOrUpdateAdapter<AlertOkRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Setting ok_timestamp moves a row with a log id and clear_flag 0 out of
        // countPendingByProfileId and into findOkByProfileId.
        return "UPDATE OR REPLACE `alert_event` SET `id` = ?,`ok_timestamp` = ?,`result` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final androidx.sqlite.db.SupportSQLiteStatement statement,
          final AlertOkRecord entity) {
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.id);
        }
        if (entity.okTimestamp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.okTimestamp);
        }
        statement.bindLong(3, entity.result);
        if (entity.id == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.id);
        }
      }
    };
    this.updateClearFlagAdapter = new EntityDeletionOrUpdateAdapter<AlertClearRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Every query here filters on clear_flag = 0, so any other value hides the row from them,
        // but only the value 1 makes it eligible for deleteOthersByProfileId.
        return "UPDATE OR REPLACE `alert_event` SET `id` = ?,`clear_flag` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final androidx.sqlite.db.SupportSQLiteStatement statement,
          final AlertClearRecord entity) {
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.id);
        }
        statement.bindLong(2, entity.clearFlag);
        if (entity.id == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.id);
        }
      }
    };
    this.clearByProfileStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row of another profile plus every cleared row of any profile. Example:
        // with profile A passed, rows (B, flag 0) and (A, flag 1) are deleted and (A, flag 0)
        // stays. Since profile_id != NULL is never true, a null argument deletes only rows with
        // clear_flag = 1, and rows whose profile_id is NULL are likewise kept unless cleared.
        final String _query = "DELETE FROM alert_event WHERE profile_id !=? OR clear_flag = 1";
        return _query;
      }
    };
    this.clearAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SQLite table names ignore case, so this empties alert_event; with no WHERE clause every
        // row goes.
        final String _query = "DELETE FROM ALERT_EVENT";
        return _query;
      }
    };
  }

  /**
   * Room reads this list of type converters; it is empty because every column is read and bound
   * with plain Cursor and statement calls.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<AlertEventEntity> findUnclearedByAlertId(final String alertId) {
    // Only rows for this alert with result 0 and clear_flag 0, newest create_time first. A null
    // alertId binds NULL, which alert_id = ? never matches, so the list comes back empty.
    final String _sql = "SELECT * FROM alert_event WHERE alert_id=? AND result = 0 AND clear_flag = 0 ORDER BY create_time DESC";
    // Takes a query with one argument slot from Room's shared pool; the release in the finally
    // block hands it back for reuse.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (alertId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, alertId);
    }
    // Room's guard that fails fast when this blocking call is made from inside a suspending
    // transaction.
    db.assertNotSuspendingTransaction();
    // No cancellation signal is passed, so the query runs to completion once started.
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the order of SELECT *
      // does not matter; a missing column throws instead of filling the wrong field.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfProfileId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "profile_id");
      final int _cursorIndexOfAlertId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_id");
      final int _cursorIndexOfDesc = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfOkTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ok_timestamp");
      final int _cursorIndexOfAlertLogId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_log_id");
      final int _cursorIndexOfResult = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfClearFlag = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clear_flag");
      final int _cursorIndexOfCreateTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      // Sized to the row count up front so the list never grows while being filled.
      final List<AlertEventEntity> _result = new ArrayList<AlertEventEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AlertEventEntity _item;
        _item = new AlertEventEntity();
        // SQL NULL in a text column becomes Java null; the numeric columns below are read without
        // a null check.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getString(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfProfileId)) {
          _item.profileId = null;
        } else {
          _item.profileId = _cursor.getString(_cursorIndexOfProfileId);
        }
        if (_cursor.isNull(_cursorIndexOfAlertId)) {
          _item.alertId = null;
        } else {
          _item.alertId = _cursor.getString(_cursorIndexOfAlertId);
        }
        if (_cursor.isNull(_cursorIndexOfDesc)) {
          _item.desc = null;
        } else {
          _item.desc = _cursor.getString(_cursorIndexOfDesc);
        }
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _item.timestamp = null;
        } else {
          _item.timestamp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        if (_cursor.isNull(_cursorIndexOfOkTimestamp)) {
          _item.okTimestamp = null;
        } else {
          _item.okTimestamp = _cursor.getString(_cursorIndexOfOkTimestamp);
        }
        if (_cursor.isNull(_cursorIndexOfAlertLogId)) {
          _item.alertLogId = null;
        } else {
          _item.alertLogId = _cursor.getString(_cursorIndexOfAlertLogId);
        }
        _item.result = _cursor.getInt(_cursorIndexOfResult);
        _item.clearFlag = _cursor.getInt(_cursorIndexOfClearFlag);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if mapping throws, so the cursor is always closed and the query always returned
      // to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countPendingByProfileId(final String profileId) {
    // Counts this profile's uncleared rows that have a log id but no ok_timestamp yet. COUNT(*)
    // always yields one row, so the 0 below only covers a cursor with no row.
    final String _sql = "SELECT COUNT(*) FROM alert_event WHERE profile_id =? AND clear_flag = 0 AND alert_log_id IS NOT NULL AND ok_timestamp IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (profileId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, profileId);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AlertEventEntity> findOkByProfileId(final String profileId) {
    // This profile's uncleared rows that have both a log id and an ok_timestamp; with no ORDER BY,
    // the list follows whatever order SQLite returns.
    final String _sql = "SELECT * FROM alert_event WHERE profile_id =? AND clear_flag = 0 AND alert_log_id IS NOT NULL AND ok_timestamp IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (profileId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, profileId);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfProfileId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "profile_id");
      final int _cursorIndexOfAlertId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_id");
      final int _cursorIndexOfDesc = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfOkTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ok_timestamp");
      final int _cursorIndexOfAlertLogId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_log_id");
      final int _cursorIndexOfResult = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfClearFlag = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clear_flag");
      final int _cursorIndexOfCreateTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<AlertEventEntity> _result = new ArrayList<AlertEventEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AlertEventEntity _item;
        _item = new AlertEventEntity();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getString(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfProfileId)) {
          _item.profileId = null;
        } else {
          _item.profileId = _cursor.getString(_cursorIndexOfProfileId);
        }
        if (_cursor.isNull(_cursorIndexOfAlertId)) {
          _item.alertId = null;
        } else {
          _item.alertId = _cursor.getString(_cursorIndexOfAlertId);
        }
        if (_cursor.isNull(_cursorIndexOfDesc)) {
          _item.desc = null;
        } else {
          _item.desc = _cursor.getString(_cursorIndexOfDesc);
        }
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _item.timestamp = null;
        } else {
          _item.timestamp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        if (_cursor.isNull(_cursorIndexOfOkTimestamp)) {
          _item.okTimestamp = null;
        } else {
          _item.okTimestamp = _cursor.getString(_cursorIndexOfOkTimestamp);
        }
        if (_cursor.isNull(_cursorIndexOfAlertLogId)) {
          _item.alertLogId = null;
        } else {
          _item.alertLogId = _cursor.getString(_cursorIndexOfAlertLogId);
        }
        _item.result = _cursor.getInt(_cursorIndexOfResult);
        _item.clearFlag = _cursor.getInt(_cursorIndexOfClearFlag);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AlertEventEntity> findUnloggedByProfileId(final String profileId) {
    // This profile's uncleared rows that have no alert_log_id yet, newest create_time first; a
    // null profileId matches nothing, as in the other profile queries.
    final String _sql = "SELECT * FROM alert_event WHERE profile_id =? AND clear_flag = 0 AND alert_log_id is NULL ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (profileId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, profileId);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfProfileId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "profile_id");
      final int _cursorIndexOfAlertId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_id");
      final int _cursorIndexOfDesc = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfOkTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ok_timestamp");
      final int _cursorIndexOfAlertLogId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_log_id");
      final int _cursorIndexOfResult = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfClearFlag = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clear_flag");
      final int _cursorIndexOfCreateTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<AlertEventEntity> _result = new ArrayList<AlertEventEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AlertEventEntity _item;
        _item = new AlertEventEntity();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getString(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfProfileId)) {
          _item.profileId = null;
        } else {
          _item.profileId = _cursor.getString(_cursorIndexOfProfileId);
        }
        if (_cursor.isNull(_cursorIndexOfAlertId)) {
          _item.alertId = null;
        } else {
          _item.alertId = _cursor.getString(_cursorIndexOfAlertId);
        }
        if (_cursor.isNull(_cursorIndexOfDesc)) {
          _item.desc = null;
        } else {
          _item.desc = _cursor.getString(_cursorIndexOfDesc);
        }
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _item.timestamp = null;
        } else {
          _item.timestamp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        if (_cursor.isNull(_cursorIndexOfOkTimestamp)) {
          _item.okTimestamp = null;
        } else {
          _item.okTimestamp = _cursor.getString(_cursorIndexOfOkTimestamp);
        }
        if (_cursor.isNull(_cursorIndexOfAlertLogId)) {
          _item.alertLogId = null;
        } else {
          _item.alertLogId = _cursor.getString(_cursorIndexOfAlertLogId);
        }
        _item.result = _cursor.getInt(_cursorIndexOfResult);
        _item.clearFlag = _cursor.getInt(_cursorIndexOfClearFlag);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteOthersByProfileId(final String profileId) {
    // The argument is bound before the transaction opens; the outer finally releases the statement
    // even when the delete or the commit throws.
    db.assertNotSuspendingTransaction();
    // Room hands out the cached compiled statement when no other caller holds it, otherwise it
    // prepares a new one.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = clearByProfileStatement.acquire();
    int _argIndex = 1;
    if (profileId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, profileId);
    }
    try {
      db.beginTransaction();
      try {
        // The count of deleted rows is thrown away; callers learn nothing about how many rows
        // went.
        _stmt.executeUpdateDelete();
        // Without this call endTransaction rolls the delete back, so an exception before it leaves
        // the table unchanged.
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      clearByProfileStatement.release(_stmt);
    }
  }

  @Override
  public void clearAll() {
    db.assertNotSuspendingTransaction();
    // Same acquire, transaction and release sequence as deleteOthersByProfileId, but with nothing
    // to bind.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = clearAllStatement.acquire();
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      clearAllStatement.release(_stmt);
    }
  }

  /**
   * Runs one UPDATE per record, setting alert_log_id and clear_flag on the row with the same id;
   * records whose id matches no row change nothing. All records share one transaction, so a
   * failure on any of them rolls back the whole list.
   */
  @Override
  public void insertAll(final List<AlertLogClearRecord> update) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      updateLogClearAdapter.handleMultiple(update);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Updates ok_timestamp and result on the single row matched by id; handle returns the
   * affected-row count, which is dropped here, so a missing row goes unnoticed.
   */
  @Override
  public void insertLog(final AlertOkRecord update) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Runs inside the transaction so the change is only kept once setTransactionSuccessful is
      // reached.
      updateResultAdapter.handle(update);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Deletes by id only, ignoring every other field of the entities; one transaction covers the
   * whole list, so it is removed completely or not at all.
   */
  @Override
  public void deleteEvents(final List<AlertEventEntity> events) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      deleteAdapter.handleMultiple(events);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Sets clear_flag on each listed id in one transaction; the rows stay in the table until
   * deleteOthersByProfileId removes those flagged 1, or clearAll removes everything.
   */
  @Override
  public void insertBatch(final List<AlertClearRecord> update) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      updateClearFlagAdapter.handleMultiple(update);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Writes a complete row; because the insert is OR REPLACE, an entity with an existing id
   * overwrites that row, including alert_log_id, ok_timestamp and clear_flag, with whatever values
   * the entity carries.
   */
  @Override
  public void insertEvent(final AlertEventEntity event) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The row id that insert could report is not returned.
      insertAdapter.insert(event);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
}
