package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * One inventory report the server asks for: the day (yyyy-MM-dd), where the file goes and whether
 * today's inventory must be collected again first.
 */
public class FulongReportInventory {
    @SerializedName("date")
    private String date;
    @SerializedName("upload_url")
    private String uploadUrl;
    @SerializedName("rescan")
    private boolean rescan;

    public String getDate() {
        return date;
    }

    public String getUpdloadUrl() {
        return uploadUrl;
    }

    public boolean isRescan() {
        return rescan;
    }
}
