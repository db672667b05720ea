package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * The EMM streamer policy of the team: its id and version, and, when enabled, the settings it
 * imposes, each node shaped as a deploy setting node.
 */
public class FulongEMMStreamerPolicyJson {
    @SerializedName("stb_team_id")
    private String stbTeamId;
    @SerializedName("policy_id")
    private String policyId;
    @SerializedName("version")
    private String version;
    @SerializedName("emm_streamer_pref_policy_settings")
    private FulongEMMStreamerPolicySettingsJson emmStreamerPrefPolicySettings;

    public String getStbTeamId() {
        return stbTeamId;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getVersion() {
        return version;
    }

    public FulongEMMStreamerPolicySettingsJson getEMMStreamerPrefPolicySettings() {
        return emmStreamerPrefPolicySettings;
    }

    public static class FulongEMMStreamerPolicySettingsJson {
        @SerializedName("enabled")
        private boolean enabled;
        @SerializedName("direct_connection")
        private FulongEMMStreamerPolicySettingNode directConnection;
        @SerializedName("admin_only")
        private FulongEMMStreamerPolicySettingNode adminOnly;
        @SerializedName("idle_session_timeout")
        private FulongEMMStreamerPolicySettingNode idleSessionTimeout;
        @SerializedName("max_fps")
        private FulongEMMStreamerPolicySettingNode maxFps;
        @SerializedName("dev_name")
        private FulongEMMStreamerPolicySettingNode devName;
        @SerializedName("conn_perm")
        private FulongEMMStreamerPolicySettingNode connPerm;

        public boolean isEnabled() {
            return enabled;
        }

        public FulongEMMStreamerPolicySettingNode getDirectConnection() {
            return directConnection;
        }

        public FulongEMMStreamerPolicySettingNode getAdminOnly() {
            return adminOnly;
        }

        public FulongEMMStreamerPolicySettingNode getIdleSessionTimeout() {
            return idleSessionTimeout;
        }

        public FulongEMMStreamerPolicySettingNode getMaxFps() {
            return maxFps;
        }

        public FulongEMMStreamerPolicySettingNode getDevName() {
            return devName;
        }

        public FulongEMMStreamerPolicySettingNode getConnPerm() {
            return connPerm;
        }
    }

    public static class FulongEMMStreamerPolicySettingNode extends FulongDeployJson.FulongDeploySettingNode {
    }
}
