/*
 * Room DAO for schedule_result: it reads every row or the rows with a given action_type, inserts
 * one row, and deletes one row by primary key.
 */
package com.galsario.streamer.schedule.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ScheduleResultDao {

    @Query("SELECT * FROM schedule_result")
    List<ScheduleActionResult> getAll();

    /**
     * Runs the same SQL as findByType, so both return the same rows for the same value.
     */
    @Query("SELECT * FROM schedule_result WHERE action_type = :rebootType")
    List<ScheduleActionResult> getByRebootType(int rebootType);


    @Insert
    void insert(ScheduleActionResult actionResult);

    @Query("SELECT * FROM schedule_result WHERE action_type = :type")
    List<ScheduleActionResult> findByType(int type);

    @Delete
    void delete(ScheduleActionResult actionResult);
}
