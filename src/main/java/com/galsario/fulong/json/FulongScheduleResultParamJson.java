package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of a schedule result report: which action, at which stage (status), with what result.
 */
public class FulongScheduleResultParamJson {
    @SerializedName("dev_uuid")
    public String devUuid;
    @SerializedName("action_id")
    public String actionId;
    @SerializedName("action_type")
    public int actionType;
    @SerializedName("action_log_id")
    public String actionLogId;
    @SerializedName("status")
    public String status;
    @SerializedName("result")
    public int result;
    @SerializedName("schedule")
    public String schedule;
    @SerializedName("has_log")
    public boolean hasLog;
    @SerializedName("message")
    public String message;
    @SerializedName("detail")
    public String detail;
    @SerializedName("data")
    public DataObject data;

    /** Per-file results of a file dispatch. */
    public static class DataObject {
        @SerializedName("download_results")
        public List<DownloadResult> downloadResults;

        public static class DownloadResult {
            @SerializedName("dest_path")
            public String destPath;
            @SerializedName("result")
            public int result;
        }
    }
}
