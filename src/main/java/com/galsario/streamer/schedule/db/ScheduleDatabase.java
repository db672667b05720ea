package com.galsario.streamer.schedule.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Results of schedule actions (reboots waiting to be reported). Schema changes to
 * ScheduleActionResult need a version bump and migration.
 */
@Database(
        version = 2,
        entities = {ScheduleActionResult.class}
)
public abstract class ScheduleDatabase extends RoomDatabase {

    public static final String DATABASE_NAME = "schedule_result.db";

    private static volatile ScheduleDatabase instance;

    public abstract ScheduleResultDao getScheduleResultDao();

    /**
     * One database per process, built on the application context.
     */
    public static ScheduleDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ScheduleDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                                                    ScheduleDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
