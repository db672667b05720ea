package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One action the server asks the device to run (reboot, APK install, file dispatch, shell
 * script), on its own or as the confirmed run of a schedule.
 */
public class FulongActionJson {
    @SerializedName("action_id")
    private String actionId;
    @SerializedName("action_type")
    private int actionType;
    @SerializedName("action_log_id")
    private String actionLogId;
    /** SHA-256 of the file at command_url (APK or script). */
    @SerializedName("checksum")
    private String checksum;
    @SerializedName("command_url")
    private String commandUrl;
    /** JSON text of extra options, e.g. {"pre_uninstall": true}. */
    @SerializedName("parameters")
    private String parameters;
    /** Where the task log goes. */
    @SerializedName("upload_log")
    private String uploadLog;
    @SerializedName("download_retry")
    private int downloadRetry;
    @SerializedName("files")
    private List<FulongFileInfo> files;
    /** Seconds of warning before a reboot. */
    @SerializedName("reboot_warn")
    private int rebootWarn;

    public String getActionId() {
        return actionId;
    }

    public int getActionType() {
        return actionType;
    }

    public String getActionLogId() {
        return actionLogId;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getCommandUrl() {
        return commandUrl;
    }

    public String getParameters() {
        return parameters;
    }

    public String getUploadLog() {
        return uploadLog;
    }

    public int getDownloadRetry() {
        return downloadRetry;
    }

    public List<FulongFileInfo> getFiles() {
        return files;
    }

    public int getRebootWarn() {
        return rebootWarn;
    }
}
