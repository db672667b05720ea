package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of "upload_log": where the log files go and the session code the user quotes to support.
 */
public class FulongUploadLogJson {
    @SerializedName("upload_url")
    private String uploadUrl;
    @SerializedName("session_code")
    private String sessionCode;

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getSessionCode() {
        return sessionCode;
    }
}
