package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Upload parameters of system alerts. JSON names are snake_case.
 */
public class FulongSystemAlertParamJson {
    @SerializedName("dev_uuid")
    private String devUuid;
    @SerializedName("alerts")
    private List<Alert> alerts;
    /** How many events of the profile are still unsolved. */
    @SerializedName("unsolved_ex")
    private int unsolvedEx;

    public void setDevUUID(String devUuid) {
        this.devUuid = devUuid;
    }

    public void setAlerts(List<Alert> alerts) {
        this.alerts = alerts;
    }

    public void setUnsolvedEx(int unsolvedEx) {
        this.unsolvedEx = unsolvedEx;
    }

    /** One alert occurrence as uploaded; timestamps are UTC "yyyy-MM-dd HH:mm:ss". */
    public static class Alert {
        @SerializedName("id")
        private String id;
        @SerializedName("alert_id")
        private String alertId;
        @SerializedName("timestamp")
        private String timestamp;
        @SerializedName("ok_timestamp")
        private String okTimestamp;
        @SerializedName("desc")
        private String desc;

        public void setId(String id) {
            this.id = id;
        }

        public void setAlertId(String alertId) {
            this.alertId = alertId;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public void setOkTimestamp(String okTimestamp) {
            this.okTimestamp = okTimestamp;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }
}
