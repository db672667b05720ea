package com.galsario.streamer.schedule.db;

import androidx.annotation.NonNull;
import androidx.room.i_2;
import androidx.room.u0_2;
import androidx.room.u_2;

/**
 * One row of schedule_result. Column names must match the CREATE TABLE and the checks in
 * ScheduleDatabase_Impl.
 */
@u_2(tableName = "schedule_result")
public class ScheduleActionResult {
    public static final int VERSION = 1;
    @u0_2
    @i_2(name = "action_id")
    @NonNull
    public String actionId;
    @i_2(name = "fl_action_type")
    public int flActionType;
    @i_2(name = "action_type")
    public int actionType;
    @i_2(name = "schedule")
    public String schedule;
    @i_2(name = "run_time")
    public long runTime;
    @i_2(name = "action_log_id")
    public String actionLogId;
    @i_2(name = "system_uptime")
    public long systemUptime;
}
