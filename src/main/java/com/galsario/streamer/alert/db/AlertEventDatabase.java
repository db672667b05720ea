package com.galsario.streamer.alert.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Schema changes to AlertEventEntity need a version bump and migration.
 */
@Database(
        version = 1,
        entities = {AlertEventEntity.class}
)
public abstract class AlertEventDatabase extends RoomDatabase {

    public static final String DATABASE_NAME = "alert_event.db";

    public abstract AlertEventDao alertEventDao();
}
