package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer to a system-alert upload: the server's alert log id for each uploaded event id.
 */
public class FulongSystemAlertJson {
    @SerializedName("ids")
    private List<AlertLogID> ids;

    public List<AlertLogID> getIds() {
        return ids;
    }

    public static class AlertLogID {
        @SerializedName("id")
        private String id;
        @SerializedName("alert_log_id")
        private String alertLogId;

        public String getId() {
            return id;
        }

        public String getAlertLogID() {
            return alertLogId;
        }
    }
}
