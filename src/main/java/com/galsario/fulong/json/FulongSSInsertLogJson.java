package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * One support-session log entry: its XML text, when it was written and its id on the log service.
 */
public class FulongSSInsertLogJson {
    @SerializedName("log")
    private String log;
    @SerializedName("time")
    private String time;
    @SerializedName("support_session_log_id")
    private String supportSessionLogId;

    public String getLog() {
        return log;
    }

    public String getTime() {
        return time;
    }

    public String getSupportSessionLogId() {
        return supportSessionLogId;
    }
}
