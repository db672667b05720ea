package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * Upload parameters of system alerts. JSON names are snake_case.
 */
public class FulongSystemAlertParamJson {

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
