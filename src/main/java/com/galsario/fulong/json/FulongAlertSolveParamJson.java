package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of a solve request: the alerts of the device that went back to normal.
 */
public class FulongAlertSolveParamJson {
    @SerializedName("dev_uuid")
    private String devUuid;
    @SerializedName("bk2normal")
    private List<Bk2normalDTO> bk2normal;

    public void setDevUuid(String devUuid) {
        this.devUuid = devUuid;
    }

    public void setBk2normal(List<Bk2normalDTO> bk2normal) {
        this.bk2normal = bk2normal;
    }

    /** One alert back to normal: its alert id, the server's log id, when and with what result. */
    public static class Bk2normalDTO {
        @SerializedName("alert_id")
        private String alertId;
        @SerializedName("alert_log_id")
        private String alertLogId;
        @SerializedName("timestamp")
        private String timestamp;
        @SerializedName("result")
        private int result;

        public void setAlertId(String alertId) {
            this.alertId = alertId;
        }

        public void setAlertLogId(String alertLogId) {
            this.alertLogId = alertLogId;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public void setResult(int result) {
            this.result = result;
        }
    }
}
