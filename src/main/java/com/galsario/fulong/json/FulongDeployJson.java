package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * The deploy document a team gives its devices: the team code and one setting node per
 * deployment setting (a node is absent when the team leaves that setting alone).
 */
public class FulongDeployJson {
    @SerializedName("team_code")
    private String teamCode;
    @SerializedName("deployment_settings")
    private FulongDeploySettingsJson deploymentSettings;

    public String getTeamCode() {
        return teamCode;
    }

    public FulongDeploySettingsJson getDeploymentSettings() {
        return deploymentSettings;
    }

    public static class FulongDeploySettingsJson {
        @SerializedName("auto_launch")
        private FulongDeploySettingNode autoLaunch;
        @SerializedName("conn_perm")
        private FulongDeploySettingNode connPerm;
        @SerializedName("idle_session_timeout")
        private FulongDeploySettingNode idleSessionTimeout;
        @SerializedName("admin_only")
        private FulongDeploySettingNode adminOnly;
        @SerializedName("dev_name")
        private FulongDeploySettingNode devName;
        @SerializedName("hide_tray_icon")
        private FulongDeploySettingNode hideTrayIcon;
        @SerializedName("direct_connection")
        private FulongDeploySettingNode directConnection;
        @SerializedName("sw_gen_uuid")
        private FulongDeploySettingNode swGenUuid;
        @SerializedName("sharing")
        private FulongDeploySettingNode sharing;
        @SerializedName("preference_policy_id")
        private FulongDeploySettingNode preferencePolicyId;
        @SerializedName("tag_id")
        private FulongDeploySettingNode tagId;
        @SerializedName("alert_profile_id")
        private FulongDeploySettingNode alertProfileId;
        @SerializedName("infra_gen_status")
        private FulongDeploySettingNode infraGenStatus;
        @SerializedName("custom_http_header")
        private FulongCustomHttpHeader customHttpHeader;

        public FulongDeploySettingNode getAutoLaunch() {
            return autoLaunch;
        }

        public FulongDeploySettingNode getConnPerm() {
            return connPerm;
        }

        public FulongDeploySettingNode getIdleSessionTimeout() {
            return idleSessionTimeout;
        }

        public FulongDeploySettingNode getAdminOnly() {
            return adminOnly;
        }

        public FulongDeploySettingNode getDevName() {
            return devName;
        }

        public FulongDeploySettingNode getHideTrayIcon() {
            return hideTrayIcon;
        }

        public FulongDeploySettingNode getDirectConnection() {
            return directConnection;
        }

        public FulongDeploySettingNode getSwGenUuid() {
            return swGenUuid;
        }

        public FulongDeploySettingNode getSharing() {
            return sharing;
        }

        public FulongDeploySettingNode getPreferencePolicyId() {
            return preferencePolicyId;
        }

        public FulongDeploySettingNode getTagId() {
            return tagId;
        }

        public FulongDeploySettingNode getAlertProfileId() {
            return alertProfileId;
        }

        public FulongDeploySettingNode getInfraGenStatus() {
            return infraGenStatus;
        }

        public FulongCustomHttpHeader getCustomHttpHeader() {
            return customHttpHeader;
        }
    }

    /**
     * One setting: its value as text, the access mode (a PolicyAccess ordinal, as text), and for
     * the device name the OS-sync flag and the name prefix mode.
     */
    public static class FulongDeploySettingNode {
        /** Values of a toggle setting, by ordinal. */
        public enum SETTING_ENUM {
            DISABLED,
            ENABLED
        }

        /** How the setting name joins the device name, by ordinal. */
        public enum DEV_NAME_PREFIX_ENUM {
            DEV_NAME_ONLY,
            SETTING_NAME_AS_CSRS_NAME,
            SETTING_NAME_AND_DEV_NAME
        }

        @SerializedName("setting")
        private String setting;
        @SerializedName("mode")
        private String mode;
        @SerializedName("os_sync")
        private String osSync;
        @SerializedName("prefix")
        private String prefix;

        public String getSetting() {
            return setting;
        }

        public String getMode() {
            return mode;
        }

        /** The mode as a number; null when it is absent or no number. */
        public Integer getModeValue() {
            try {
                return mode == null ? null : Integer.valueOf(mode.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public String getOsSync() {
            return osSync;
        }

        public String getPrefix() {
            return prefix;
        }
    }
}
