/*
 * Declares the Room reads and writes on the alert_event table. A profile's uncleared rows fall
 * into three groups: unlogged, where alert_log_id is null; pending, where it is set but
 * ok_timestamp is null; and ok, where both are set. The rest are deletes and whole-row or
 * partial-column writes.
 */
package com.galsario.streamer.alert.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galsario.streamer.alert.AlertLogClearRecord;
import com.galsario.streamer.alert.AlertOkRecord;

import java.util.List;

@Dao
public interface AlertEventDao {

    /**
     * Only uncleared rows with result 0 match, and the newest create_time comes first.
     */
    @Query("SELECT * FROM alert_event WHERE alert_id=:alertId AND result = 0 AND clear_flag = 0 ORDER BY create_time DESC")
    List<AlertEventEntity> findUnclearedByAlertId(String alertId);

    /**
     * Counts the pending group, which is the complement of findOkByProfileId among the same
     * profile's logged, uncleared rows.
     */
    @Query("SELECT COUNT(*) FROM alert_event WHERE profile_id =:profileId AND clear_flag = 0 " +
            "AND alert_log_id IS NOT NULL AND ok_timestamp IS NULL")
    int countPendingByProfileId(String profileId);

    @Query("SELECT * FROM alert_event WHERE profile_id =:profileId AND clear_flag = 0 " +
            "AND alert_log_id IS NOT NULL AND ok_timestamp IS NOT NULL")
    List<AlertEventEntity> findOkByProfileId(String profileId);

    @Query("SELECT * FROM alert_event WHERE profile_id =:profileId AND clear_flag = 0 AND alert_log_id is NULL ORDER BY create_time DESC")
    List<AlertEventEntity> findUnloggedByProfileId(String profileId);

    /**
     * Leaves only this profile's uncleared rows. A NULL profile_id makes the != test NULL rather
     * than true, so such rows survive unless their clear_flag is 1.
     */
    @Query("DELETE FROM alert_event WHERE profile_id !=:profileId OR clear_flag = 1")
    void deleteOthersByProfileId(String profileId);

    @Query("DELETE FROM ALERT_EVENT")
    void clearAll();

    /**
     * With REPLACE, a row with the same id is deleted before the insert, so a re-sent event
     * overwrites the stored row whole.
     */
    @Insert(entity = AlertEventEntity.class, onConflict = OnConflictStrategy.REPLACE)
    void insertEvent(AlertEventEntity alertEvent);

    // 部分欄位更新
    @Update(entity = AlertEventEntity.class, onConflict = OnConflictStrategy.REPLACE)
    void insertBatch(List<com.galsario.streamer.alert.AlertClearRecord> list);

    /**
     * A partial entity writes only the columns its record class declares, matching rows by the
     * primary key that class carries.
     */
    @Update(entity = AlertEventEntity.class, onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<AlertLogClearRecord> list);

    @Update(entity = AlertEventEntity.class, onConflict = OnConflictStrategy.REPLACE)
    void insertLog(AlertOkRecord alertOkRecord);

    @Delete(entity = AlertEventEntity.class)
    void deleteEvents(List<AlertEventEntity> eventList);
}
