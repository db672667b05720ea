/*
 * Carries an id and a clear flag as Room columns, storing the boolean flag as 1 for true and 0 for
 * false.
 */
package com.galsario.streamer.alert;

import androidx.room.ColumnInfo;

public class AlertClearRecord {

    @ColumnInfo(name = "id")
    public final String id;

    @ColumnInfo(name = "clear_flag")
    public final int clearFlag;

    public AlertClearRecord(String id, boolean clearFlag) {
        this.id = id;
        this.clearFlag = clearFlag ? 1 : 0;
    }
}
