package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * One service token: the access it grants (category, kind, mode), its status and session limits.
 */
public class FulongServiceTokenJson {
    @SerializedName("token")
    private String token;
    @SerializedName("category")
    private Integer category;
    @SerializedName("kind")
    private Integer kind;
    @SerializedName("mode")
    private Integer mode;
    @SerializedName("status")
    private String status;
    @SerializedName("session_control")
    private SessionControl sessionControl;

    public String getToken() {
        return token;
    }

    public Integer getCategory() {
        return category;
    }

    public Integer getKind() {
        return kind;
    }

    public Integer getMode() {
        return mode;
    }

    /** The status as a number, -1 when it is none. */
    public int getStatusToInt() {
        try {
            return Integer.parseInt(status);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Limits of the sessions the token opens. */
    public static class SessionControl {
        @SerializedName("max_duration")
        public Integer maxDuration;
    }
}
