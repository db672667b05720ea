package com.galsario.streamer.schedule.db;

import androidx.room.i0_2;
import androidx.room.l_2;
import androidx.room.q_2;
import androidx.room.x0_2;

import java.util.List;

@l_2
public interface ScheduleResultDao {

    @x0_2("SELECT * FROM schedule_result")
    List<ScheduleActionResult> getAll();

    /**
     * Runs the same query as findByType: rows whose action_type equals the argument, or an empty
     * list when none match.
     */
    @x0_2("SELECT * FROM schedule_result WHERE action_type = :rebootType")
    List<ScheduleActionResult> getByRebootType(int rebootType);


    @i0_2
    void insert(ScheduleActionResult actionResult);

    @x0_2("SELECT * FROM schedule_result WHERE action_type = :type")
    List<ScheduleActionResult> findByType(int type);

    @q_2
    void delete(ScheduleActionResult actionResult);
}
