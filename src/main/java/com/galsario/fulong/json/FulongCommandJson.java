package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * The "command" part of an API answer: orders from the server that come with any result.
 */
public class FulongCommandJson {
    @SerializedName("reset_pwd_valid")
    private boolean resetPwdValid;
    @SerializedName("rest_password")
    private FulongRestPassword restPassword;
    @SerializedName("device_auth")
    private boolean deviceAuth;
    @SerializedName("two_sv_method")
    private String twoSvMethod;
    @SerializedName("request_permission")
    private FulongRequestPermissionCommand requestPermission;
    @SerializedName("ss_info")
    private Boolean supportSessionInfo;
    @SerializedName("enable_emm_policies")
    private Boolean enableEmmPolicies;
    @SerializedName("emm_interval")
    private Integer emmInterval;
    @SerializedName("update_preference_policy")
    private Boolean updatePreferencePolicy;
    @SerializedName("file_transfer")
    private Boolean fileTransfer;
    @SerializedName("copy_paste")
    private Boolean copyPaste;
    @SerializedName("chat_transcript")
    private String chatTranscript;
    @SerializedName("aggregate_permission")
    private String aggregatePermission;
    @SerializedName("disconn_session")
    private boolean disconnSession;
    @SerializedName("update_interval")
    private Integer updateInterval;
    @SerializedName("auto_update")
    private boolean autoUpdate;
    @SerializedName("report_inventory")
    private java.util.List<FulongReportInventory> reportInventory;
    @SerializedName("log_off")
    private java.util.List<String> logOff;
    @SerializedName("action")
    private FulongActionJson action;
    @SerializedName("remove_rmm")
    private boolean removeRmm;
    @SerializedName("infra_gen")
    private Integer infraGen;
    @SerializedName("use_gateway")
    private boolean useGateway;
    @SerializedName("restart_server")
    private boolean restartServer;
    @SerializedName("force_update_policy")
    private boolean forceUpdatePolicy;
    @SerializedName("stop_all_sessions")
    private boolean stopAllSessions;
    @SerializedName("stop_sessions")
    private String[] stopSessions;
    @SerializedName("reboot_device")
    private boolean rebootDevice;
    @SerializedName("upload_log")
    private boolean uploadLog;
    @SerializedName("change_unique_id")
    private boolean changeUniqueId;
    @SerializedName("reset_relay")
    private Boolean resetRelay;
    @SerializedName("redeploy")
    private FulongRedeployJson redeploy;
    @SerializedName("shutdown")
    private boolean shutdown;

    public boolean isResetPwdValid() {
        return resetPwdValid;
    }

    public FulongRestPassword getRestPassword() {
        return restPassword;
    }

    public boolean isDeviceAuth() {
        return deviceAuth;
    }

    public String get2SVMethod() {
        return twoSvMethod;
    }

    /** A support session's permission request, or null. */
    public FulongRequestPermissionCommand getRequestPermission() {
        return requestPermission;
    }

    /** Set when the support session's info changed: whether the service desk is on; else null. */
    public Boolean getSupportSessionInfo() {
        return supportSessionInfo;
    }

    /** Whether EMM policies apply to this device, or null. */
    public Boolean getEnableEMMPolicies() {
        return enableEmmPolicies;
    }

    /** Seconds between EMM policy checks, or null. */
    public Integer getEmmInterval() {
        return emmInterval;
    }

    /** Set when the preference policy must be fetched again, else null. */
    public Boolean getUpdatePreferencePolicy() {
        return updatePreferencePolicy;
    }

    /** Session log answers: file transfer on or off, or null. */
    public Boolean isFileTransfer() {
        return fileTransfer;
    }

    /** Session log answers: copy and paste on or off, or null. */
    public Boolean isCopyPaste() {
        return copyPaste;
    }

    /** Session log answers: where the chat transcript goes, or null. */
    public String getChatTranscript() {
        return chatTranscript;
    }

    /** Session log answers: the session's permission flags, or null. */
    public String getAggregatePermission() {
        return aggregatePermission;
    }

    /** Session log answers: end the session. */
    public boolean isDisconnSession() {
        return disconnSession;
    }

    /** Seconds between policy updates, or null. */
    public Integer getUpdateInterval() {
        return updateInterval;
    }

    /** Check for an update now. */
    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    /** Inventory reports the server asks for, or null. */
    public java.util.List<FulongReportInventory> getReportInventory() {
        return reportInventory;
    }

    /** Set (with the server's warnings) when the device is logged off, else null. */
    public java.util.List<String> getLogOff() {
        return logOff;
    }

    /** An action to run now, or null. */
    public FulongActionJson getAction() {
        return action;
    }

    /** The device leaves RMM. */
    public boolean isRemoveRmm() {
        return removeRmm;
    }

    /** The server infrastructure generation, or null. */
    public Integer getInfraGen() {
        return infraGen;
    }

    /** The next relay goes through the API gateway. */
    public boolean isUseGateway() {
        return useGateway;
    }

    /** Sign in to the server again. */
    public boolean isRestartServer() {
        return restartServer;
    }

    /** Update the policy now. */
    public boolean isForceUpdatePolicy() {
        return forceUpdatePolicy;
    }

    /** End every session. */
    public boolean isStopAllSessions() {
        return stopAllSessions;
    }

    /** Log ids of sessions to end, or null. */
    public String[] getStopSessions() {
        return stopSessions;
    }

    /** Reboot the device. */
    public boolean isRebootDevice() {
        return rebootDevice;
    }

    /** Upload the device log. */
    public boolean isUploadLog() {
        return uploadLog;
    }

    /** Make a new unique id. */
    public boolean isChangeUniqueId() {
        return changeUniqueId;
    }

    /** Set when the relay must be asked for again: whether the event was sent; else null. */
    public Boolean getResetRelay() {
        return resetRelay;
    }

    /** Deploy again with a code, or null. */
    public FulongRedeployJson getRedeploy() {
        return redeploy;
    }

    /** Shut the client down. */
    public boolean isShutdown() {
        return shutdown;
    }
}
