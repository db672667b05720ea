package com.galsario.fulong.json;

import com.galsario.lookup.utils.GsonHolder;
import com.google.gson.annotations.SerializedName;

/**
 * The device's policy document: the policy items (each a setting with a mode, or a schedule),
 * the preference and EMM policies, the device uuid and system info, and the alert profile the
 * server sends with a policy.
 */
public class FulongPolicysJson {
    @SerializedName("dev_uuid")
    private String devUuid;
    @SerializedName("readonly")
    private boolean readonly;
    @SerializedName("sys_info")
    private FulongSysInfo sysInfo;
    @SerializedName("policy")
    private FulongPolicy policy;
    @SerializedName("preference_policy")
    private FulongPreferencePolicy preferencePolicy;
    @SerializedName("emm_policies")
    private FulongEMMPolicy emmPolicies;
    @SerializedName("backend_info")
    private FulongBackendInfoJson backendInfo;
    @SerializedName("alert_profile")
    private FulongAlertProfileJson alertProfile;

    public String getDevUuid() {
        return devUuid;
    }

    /** What the backend supports; only in the server's answer. */
    public FulongBackendInfoJson getBackendInfo() {
        return backendInfo;
    }

    public void setDevUuid(String devUuid) {
        this.devUuid = devUuid;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public FulongSysInfo getSysInfo() {
        return sysInfo;
    }

    public void setSysInfo(FulongSysInfo sysInfo) {
        this.sysInfo = sysInfo;
    }

    public FulongPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(FulongPolicy policy) {
        this.policy = policy;
    }

    public FulongPreferencePolicy getPreferencePolicy() {
        return preferencePolicy;
    }

    public void setPreferencePolicy(FulongPreferencePolicy preferencePolicy) {
        this.preferencePolicy = preferencePolicy;
    }

    public FulongEMMPolicy getEmmPolicies() {
        return emmPolicies;
    }

    public void setEmmPolicies(FulongEMMPolicy emmPolicies) {
        this.emmPolicies = emmPolicies;
    }

    public FulongAlertProfileJson getAlertProfile() {
        return alertProfile;
    }

    /** Time zone and OS version of the device. */
    public static class FulongSysInfo {
        @SerializedName("time_zone")
        private String timeZone;
        @SerializedName("os_version")
        private String osVersion;

        public String getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }
    }

    /** One policy item: its setting (a number or text) and who may change it (mode). */
    public static class FulongPolicyItemJson {
        /** Sharing settings in the order of their stored numbers. */
        public enum SHARING_SETTINGS {NOT_SHARED, SHARED_VIEW, SHARED_CONTROL}

        /** Who sees and changes an item. */
        public enum POLICY_MODE {HIDDEN, RO, RW}

        @SerializedName("setting")
        private String setting;
        @SerializedName("mode")
        private String mode;
        @SerializedName("team_id")
        private String teamId;

        public String getSetting() {
            return setting;
        }

        public void setSetting(String setting) {
            this.setting = setting;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getTeamId() {
            return teamId;
        }

        public void setTeamId(String teamId) {
            this.teamId = teamId;
        }
    }

    /** The policy items; an absent item is null. */
    public static class FulongPolicy {
        @SerializedName("sharing")
        private FulongPolicyItemJson sharing;
        @SerializedName("dev_name")
        private FulongPolicyItemJson devName;
        @SerializedName("inventory")
        private FulongPolicyItemJson inventory;
        /** The header as JSON text. */
        @SerializedName("custom_http_header")
        private String customHttpHeader;
        @SerializedName("scheduled_reboot")
        private FulongPolicyScheduleJson scheduledReboot;
        @SerializedName("scheduled_apk")
        private FulongPolicyScheduleJson scheduledApk;
        @SerializedName("schedule_file")
        private FulongPolicyScheduleJson scheduleFile;
        @SerializedName("schedule_command")
        private FulongPolicyScheduleJson scheduleCommand;
        @SerializedName("smart_action")
        private FulongPolicyScheduleJson smartAction;
        @SerializedName("remote_session")
        private FulongPolicyItemJson remoteSession;
        @SerializedName("file_session")
        private FulongPolicyItemJson fileSession;
        @SerializedName("chat_session")
        private FulongPolicyItemJson chatSession;
        @SerializedName("cmpt_session")
        private FulongPolicyItemJson cmptSession;
        @SerializedName("diagnosis_session")
        private FulongPolicyItemJson diagnosisSession;
        @SerializedName("remote_relay_recording")
        private FulongPolicyItemJson remoteRelayRecording;
        @SerializedName("google_fcm")
        private FulongPolicyItemJson googleFcm;
        @SerializedName("customized_token_access")
        private FulongPolicyItemJson customizedTokenAccess;
        @SerializedName("system_alert")
        private FulongPolicySystemAlert systemAlert;

        public FulongPolicyItemJson getSharing() {
            return sharing;
        }

        public void setSharing(FulongPolicyItemJson sharing) {
            this.sharing = sharing;
        }

        public FulongPolicyItemJson getDevName() {
            return devName;
        }

        public void setDevName(FulongPolicyItemJson devName) {
            this.devName = devName;
        }

        public FulongPolicyItemJson getInventory() {
            return inventory;
        }

        public void setInventory(FulongPolicyItemJson inventory) {
            this.inventory = inventory;
        }

        public FulongCustomHttpHeader getCustomHttpHeader() {
            return customHttpHeader == null ? null : GsonHolder.getGson().fromJson(customHttpHeader, FulongCustomHttpHeader.class);
        }

        public void setCustomHttpHeader(String customHttpHeader) {
            this.customHttpHeader = customHttpHeader;
        }

        public FulongPolicyScheduleJson getScheduledReboot() {
            return scheduledReboot;
        }

        public void setScheduledReboot(FulongPolicyScheduleJson scheduledReboot) {
            this.scheduledReboot = scheduledReboot;
        }

        public FulongPolicyScheduleJson getScheduledApk() {
            return scheduledApk;
        }

        public void setScheduledApk(FulongPolicyScheduleJson scheduledApk) {
            this.scheduledApk = scheduledApk;
        }

        public FulongPolicyScheduleJson getScheduleFile() {
            return scheduleFile;
        }

        public void setScheduleFile(FulongPolicyScheduleJson scheduleFile) {
            this.scheduleFile = scheduleFile;
        }

        public FulongPolicyScheduleJson getScheduleCommand() {
            return scheduleCommand;
        }

        public void setScheduleCommand(FulongPolicyScheduleJson scheduleCommand) {
            this.scheduleCommand = scheduleCommand;
        }

        public FulongPolicyScheduleJson getSmartAction() {
            return smartAction;
        }

        public void setSmartAction(FulongPolicyScheduleJson smartAction) {
            this.smartAction = smartAction;
        }

        public FulongPolicyItemJson getRemoteSession() {
            return remoteSession;
        }

        public void setRemoteSession(FulongPolicyItemJson remoteSession) {
            this.remoteSession = remoteSession;
        }

        public FulongPolicyItemJson getFileSession() {
            return fileSession;
        }

        public void setFileSession(FulongPolicyItemJson fileSession) {
            this.fileSession = fileSession;
        }

        public FulongPolicyItemJson getChatSession() {
            return chatSession;
        }

        public void setChatSession(FulongPolicyItemJson chatSession) {
            this.chatSession = chatSession;
        }

        public FulongPolicyItemJson getCmptSession() {
            return cmptSession;
        }

        public void setCmptSession(FulongPolicyItemJson cmptSession) {
            this.cmptSession = cmptSession;
        }

        public FulongPolicyItemJson getDiagnosisSession() {
            return diagnosisSession;
        }

        public void setDiagnosisSession(FulongPolicyItemJson diagnosisSession) {
            this.diagnosisSession = diagnosisSession;
        }

        public FulongPolicyItemJson getRemoteRelayRecording() {
            return remoteRelayRecording;
        }

        public void setRemoteRelayRecording(FulongPolicyItemJson remoteRelayRecording) {
            this.remoteRelayRecording = remoteRelayRecording;
        }

        public FulongPolicyItemJson getGoogleFcm() {
            return googleFcm;
        }

        public void setGoogleFcm(FulongPolicyItemJson googleFcm) {
            this.googleFcm = googleFcm;
        }

        public FulongPolicyItemJson getCustomizedTokenAccess() {
            return customizedTokenAccess;
        }

        public void setCustomizedTokenAccess(FulongPolicyItemJson customizedTokenAccess) {
            this.customizedTokenAccess = customizedTokenAccess;
        }

        public FulongPolicySystemAlert getSystemAlert() {
            return systemAlert;
        }

        public void setSystemAlert(FulongPolicySystemAlert systemAlert) {
            this.systemAlert = systemAlert;
        }
    }

    /** The preference policy the device applies: its id and the md5 of its content. */
    public static class FulongPreferencePolicy {
        @SerializedName("id")
        private String id;
        @SerializedName("md5")
        private String md5;

        public void setId(String id) {
            this.id = id;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }
    }

    /** The EMM policies: whether EMM is on, and the streamer's own policy. */
    public static class FulongEMMPolicy {
        @SerializedName("enabled")
        private boolean enabled;
        @SerializedName("streamer_policy")
        private FulongEMMPolicyItemJson streamerPolicy;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setStreamerPolicy(FulongEMMPolicyItemJson streamerPolicy) {
            this.streamerPolicy = streamerPolicy;
        }
    }

    /** One EMM policy: its id and version. */
    public static class FulongEMMPolicyItemJson {
        @SerializedName("id")
        private String id;
        @SerializedName("version")
        private String version;

        public void setId(String id) {
            this.id = id;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
