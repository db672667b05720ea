/*
 * Carries an id, an alert log id and a clear flag as Room columns; the constructor stores the
 * boolean flag as integer 1 for true and 0 for false.
 */
package com.galsario.streamer.alert;

import androidx.room.ColumnInfo;

public class AlertLogClearRecord {

    @ColumnInfo(name = "id")
    public final String id;

    @ColumnInfo(name = "alert_log_id")
    public final String alertLogId;

    @ColumnInfo(name = "clear_flag")
    public final int clearFlag;

    public AlertLogClearRecord(String id, String alertLogId, boolean clearFlag) {
        this.id = id;
        this.alertLogId = alertLogId;
        this.clearFlag = clearFlag ? 1 : 0;
    }
}
