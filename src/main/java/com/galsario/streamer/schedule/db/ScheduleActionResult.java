/*
 * Room entity for the schedule_result table, with one row per action_id; the seven public fields
 * map one to one onto its columns.
 */
package com.galsario.streamer.schedule.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "schedule_result")
public class ScheduleActionResult {
    public static final int VERSION = 1;
    @PrimaryKey
    @ColumnInfo(name = "action_id")
    @NonNull
    public String actionId;
    @ColumnInfo(name = "fl_action_type")
    public int flActionType;
    @ColumnInfo(name = "action_type")
    public int actionType;
    /**
     * The primitive fields become NOT NULL INTEGER columns, and schedule and actionLogId may be
     * NULL.
     */
    @ColumnInfo(name = "schedule")
    public String schedule;
    @ColumnInfo(name = "run_time")
    public long runTime;
    @ColumnInfo(name = "action_log_id")
    public String actionLogId;
    @ColumnInfo(name = "system_uptime")
    public long systemUptime;
}
