package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * A preference policy of the team: its id and md5, and the settings it imposes, each node shaped
 * as a deploy setting node.
 */
public class FulongPrefPolicyJson {
    @SerializedName("stb_team_id")
    private String stbTeamId;
    @SerializedName("policy_id")
    private String policyId;
    @SerializedName("policy_md5")
    private String policyMd5;
    @SerializedName("pref_policy_settings")
    private FulongPrefPolicySettingsJson prefPolicySettings;

    public String getStbTeamId() {
        return stbTeamId;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getPolicyMd5() {
        return policyMd5;
    }

    public FulongPrefPolicySettingsJson getPrefPolicySettings() {
        return prefPolicySettings;
    }

    public static class FulongPrefPolicySettingsJson {
        @SerializedName("direct_connection")
        private FulongPrefPolicySettingNode directConnection;
        @SerializedName("admin_only")
        private FulongPrefPolicySettingNode adminOnly;
        @SerializedName("idle_session_timeout")
        private FulongPrefPolicySettingNode idleSessionTimeout;
        @SerializedName("max_fps")
        private FulongPrefPolicySettingNode maxFps;
        @SerializedName("dev_name")
        private FulongPrefPolicySettingNode devName;
        @SerializedName("conn_perm")
        private FulongPrefPolicySettingNode connPerm;

        public FulongPrefPolicySettingNode getDirectConnection() {
            return directConnection;
        }

        public FulongPrefPolicySettingNode getAdminOnly() {
            return adminOnly;
        }

        public FulongPrefPolicySettingNode getIdleSessionTimeout() {
            return idleSessionTimeout;
        }

        public FulongPrefPolicySettingNode getMaxFps() {
            return maxFps;
        }

        public FulongPrefPolicySettingNode getDevName() {
            return devName;
        }

        public FulongPrefPolicySettingNode getConnPerm() {
            return connPerm;
        }
    }

    public static class FulongPrefPolicySettingNode extends FulongDeployJson.FulongDeploySettingNode {
    }
}
