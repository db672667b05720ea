package com.galsario.streamer.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Notification the backend pushes through the relay. Its backend command names the SRS uuid and
 * account it is meant for, and carries the commands to run; a command that is absent is not run.
 */
public class RelayMsgJson {
    @SerializedName("backend_cmd")
    public BackendCmd backendCmd;

    /**
     * True when the message holds a backend command addressed to this SRS uuid and account.
     */
    public boolean validateBECommand(String srsUuid, String account) {
        return backendCmd != null
                && TextUtils.equals(backendCmd.srsUuid, srsUuid)
                && TextUtils.equals(backendCmd.account, account);
    }

    private BackendCmd.Commands commands() {
        return backendCmd != null ? backendCmd.commands : null;
    }

    public boolean updatePolicyCmd() {
        return commands() != null && commands().policyCmd != null;
    }

    public boolean updatePolicy() {
        return commands() != null && commands().updatePolicy;
    }

    public boolean updatePrefPolicyCmd() {
        return commands() != null && commands().prefPolicyCmd != null;
    }

    public boolean checkCredential() {
        return commands() != null && commands().checkCredential != null;
    }

    public String getCheckCredentialSessionId() {
        return checkCredential() ? commands().checkCredential.sessionId : null;
    }

    public boolean updateSSLogCmd() {
        return commands() != null && commands().ssLogCmd != null;
    }

    public static class BackendCmd {
        @SerializedName("srs_uuid")
        public String srsUuid;
        @SerializedName("account")
        public String account;
        @SerializedName("commands")
        public Commands commands;

        public static class Commands {
            @SerializedName("policy_cmd")
            public PolicyCmd policyCmd;
            @SerializedName("update_policy")
            public boolean updatePolicy;
            @SerializedName("pref_policy_cmd")
            public UpdatePrefPolicyCmd prefPolicyCmd;
            @SerializedName("check_credential")
            public CheckCredential checkCredential;
            @SerializedName("ss_log_cmd")
            public UpdateSSLogCmd ssLogCmd;

            /** Policy items to apply (bitmap) and the delay before the policy API call. */
            public static class PolicyCmd {
                @SerializedName("cmd_bitmap")
                public String cmdBitmap;
                @SerializedName("api_delay")
                public int apiDelay;
            }

            /** Preference policy to fetch when its md5 differs from the applied one. */
            public static class UpdatePrefPolicyCmd {
                @SerializedName("policy_id")
                public String policyId;
                @SerializedName("policy_md5")
                public String policyMd5;
            }

            /** Session whose credential the backend asks to check again. */
            public static class CheckCredential {
                @SerializedName("session_id")
                public String sessionId;
            }

            /** Support-session event to log. */
            public static class UpdateSSLogCmd {
                @SerializedName("session_id")
                public int sessionId;
                @SerializedName("event_id")
                public int eventId;
            }
        }
    }
}
