/*
 * Carries an id, an ok timestamp string and an integer result code as Room columns, keeping each
 * value exactly as passed to the constructor.
 */
package com.galsario.streamer.alert;

import androidx.room.ColumnInfo;

public class AlertOkRecord {

    @ColumnInfo(name = "id")
    public final String id;

    @ColumnInfo(name = "ok_timestamp")
    public final String okTimestamp;

    @ColumnInfo(name = "result")
    public final int result;

    public AlertOkRecord(String id, String okTimestamp, int result) {
        this.id = id;
        this.okTimestamp = okTimestamp;
        this.result = result;
    }
}
