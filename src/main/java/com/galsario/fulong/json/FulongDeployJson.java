package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * Data of a deploy answer: the team the code deploys to and the deployment settings (tag, alert
 * profile and preference policy ids, infra generation, a custom HTTP header for later requests).
 */
public class FulongDeployJson {
    @SerializedName("team_code")
    private String teamCode;
    @SerializedName("deployment_settings")
    private FulongDeploySettings deploymentSettings;

    public String getTeamCode() {
        return teamCode;
    }

    public FulongDeploySettings getDeploymentSettings() {
        return deploymentSettings;
    }

    public static class FulongDeploySettings {
        @SerializedName("tag_id")
        private FulongDeploySettingNode tagId;
        @SerializedName("alert_profile_id")
        private FulongDeploySettingNode alertProfileId;
        @SerializedName("preference_policy_id")
        private FulongDeploySettingNode preferencePolicyId;
        @SerializedName("infra_gen_status")
        private Integer infraGenStatus;
        @SerializedName("custom_http_header")
        private FulongCustomHttpHeader customHttpHeader;

        public FulongDeploySettingNode getTagId() {
            return tagId;
        }

        public FulongDeploySettingNode getAlertProfileId() {
            return alertProfileId;
        }

        public FulongDeploySettingNode getPreferencePolicyId() {
            return preferencePolicyId;
        }

        public Integer getInfraGenStatus() {
            return infraGenStatus;
        }

        public FulongCustomHttpHeader getCustomHttpHeader() {
            return customHttpHeader;
        }
    }

    /** One deployment setting; its value is under "setting". */
    public static class FulongDeploySettingNode {
        @SerializedName("setting")
        private String setting;

        public String getSetting() {
            return setting;
        }
    }
}
