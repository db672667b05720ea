package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * The session log answer: the session's log id on the server and what the server says about it.
 */
public class FulongSessionNodeJson {
    @SerializedName("session")
    private FulongSessionJson session;

    public FulongSessionJson getSession() {
        return session;
    }

    public static class FulongSessionJson {
        @SerializedName("id")
        private Long id;
        /** Seconds between update logs, or null. */
        @SerializedName("interval")
        private Integer interval;
        @SerializedName("session_control")
        private FulongServiceTokenJson.SessionControl sessionControl;
        @SerializedName("upload_url")
        private String uploadUrl;

        public Long getId() {
            return id;
        }

        public Integer getInterval() {
            return interval;
        }

        public FulongServiceTokenJson.SessionControl getSessionControl() {
            return sessionControl;
        }

        public String getUploadUrl() {
            return uploadUrl;
        }
    }
}
