/*
 * Maps one row of alert_event: a non-null text primary key, seven nullable text fields, and three
 * primitive fields that Room stores as NOT NULL integers.
 */
package com.galsario.streamer.alert.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "alert_event")
public class AlertEventEntity {

    @NonNull
    @ColumnInfo(name = "id")
    @PrimaryKey
    public String id;

    @ColumnInfo(name = "type")
    public String type;

    @ColumnInfo(name = "profile_id")
    public String profileId;

    @ColumnInfo(name = "alert_id")
    public String alertId;

    @ColumnInfo(name = "desc")
    public String desc;

    @ColumnInfo(name = "timestamp")
    public String timestamp;

    @ColumnInfo(name = "ok_timestamp")
    public String okTimestamp;

    @ColumnInfo(name = "alert_log_id")
    public String alertLogId;

    /**
     * findUnclearedByAlertId selects only rows where this is 0.
     */
    @ColumnInfo(name = "result")
    public int result;

    /**
     * 0 while active and 1 once cleared. The DAO reads only 0 rows, and deleteOthersByProfileId
     * removes rows at 1.
     */
    @ColumnInfo(name = "clear_flag")
    public int clearFlag; // 是否已清理

    @ColumnInfo(name = "create_time")
    public long createTime; // 創建時間戳
}
