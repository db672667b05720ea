/*
 * Records one alert occurrence for a profile and alert. A random id, a timestamp string and a
 * millisecond creation time are captured at construction; a resolution timestamp, description and
 * result are set later. toEntity converts the event to the database entity, toParamAlert to the
 * upload request item and toResult to an AlertOkRecord, while the entity constructor rebuilds an
 * event from a stored row. Identity fields are final, so an event keeps its id across these
 * conversions.
 */
package com.galsario.streamer.alert;

import com.galsario.fulong.json.FulongSystemAlertParamJson;
import com.galsario.streamer.alert.db.AlertEventEntity;
import com.galsario.streamer.utils.CommonUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class AlertEvent implements Serializable {
    public final String type;
    public final String id;
    public final String profileId;
    public final String alertId;
    private final String timestamp;
    private final long createdTime;

    private String okTimestamp;
    private String desc;

    private int result;

    public AlertEvent(String profileId, String alertId, String type) {
        // Each event gets a fresh UUID; the upload task matches server responses back to events by
        // this id.
        this.id = UUID.randomUUID().toString();
        this.profileId = profileId;
        this.alertId = alertId;
        // The string CommonUtils.localToUtc returns for null is kept as the event's fixed
        // timestamp.
        this.timestamp = CommonUtils.localToUtc(null);
        this.createdTime = new Date().getTime();
        this.type = type;
    }

    public static AlertEventEntity toEntity(AlertEvent event) {
        AlertEventEntity entity = new AlertEventEntity();
        entity.id = event.id;
        entity.profileId = event.profileId;
        entity.alertId = event.alertId;
        entity.timestamp = event.timestamp;
        entity.okTimestamp = event.okTimestamp;
        entity.desc = event.desc;
        entity.createTime = event.createdTime;
        entity.result = event.result;
        entity.type = event.type;
        return entity;
    }
    /**
     * Only id, alertId, both timestamps and desc go into the upload item; profileId, type,
     * createdTime and result are not sent.
     */
    public static FulongSystemAlertParamJson.Alert toParamAlert(AlertEvent event) {
        FulongSystemAlertParamJson.Alert alert = new FulongSystemAlertParamJson.Alert();
        alert.setId(event.id);
        alert.setAlertId(event.alertId);
        alert.setTimestamp(event.timestamp);
        alert.setOkTimestamp(event.okTimestamp);
        alert.setDesc(event.desc);
        return alert;
    }

    /**
     * Bundles the id with the current resolution timestamp and result, which are null and 0 if
     * never set.
     */
    public AlertOkRecord toResult() {
        return new AlertOkRecord(this.id, this.okTimestamp, this.result);
    }

    public String getOkTimestamp() {
        return okTimestamp;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setOkTimestamp(String okTimeStamp) {
        this.okTimestamp = okTimeStamp;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * result is not read from the entity, so an event rebuilt here has result 0 until setResult is
     * called.
     */
    public AlertEvent(AlertEventEntity entity) {
        this.id = entity.id;
        this.profileId = entity.profileId;
        this.alertId = entity.alertId;
        this.type = entity.type;
        this.desc = entity.desc;
        this.timestamp = entity.timestamp;
        this.okTimestamp = entity.okTimestamp;
        this.createdTime = entity.createTime;
    }
}
