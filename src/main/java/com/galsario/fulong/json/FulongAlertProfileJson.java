package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A system-alert profile: its id and the alert items keyed by alert id. JSON names are snake_case.
 */
public class FulongAlertProfileJson {
    @SerializedName("id")
    private String id;
    @SerializedName("policy")
    private Map<String, Item> policy;

    public String getId() {
        return id;
    }

    public Map<String, Item> getPolicy() {
        return policy;
    }

    /**
     * One alert rule. code names the check ("cpu", "memory", "free_disk", "online", "sw_added",
     * "sw_removed"); over/under are percent strings such as "80%"; time is in seconds.
     */
    public static class Item {
        @SerializedName("code")
        private String code;
        @SerializedName("over")
        private String over;
        @SerializedName("under")
        private String under;
        @SerializedName("time")
        private Long time;
        @SerializedName("drive")
        private String drive;

        public String getCode() {
            return code;
        }

        public String getOver() {
            return over;
        }

        public String getUnder() {
            return under;
        }

        public Long getTime() {
            return time;
        }

        public String getDrive() {
            return drive;
        }
    }
}
