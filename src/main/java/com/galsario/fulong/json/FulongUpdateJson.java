package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of "check_update": the newest build the server offers for a product code, where to fetch
 * it and its SHA-256 and SHA-1 (hex).
 */
public class FulongUpdateJson {
    @SerializedName("package_name")
    private String packageName;
    /** The version code for an add-on, the version name for the app itself. */
    @SerializedName("version")
    private String version;
    @SerializedName("url")
    private String url;
    @SerializedName("sha256")
    private String sha256;
    @SerializedName("sha1")
    private String sha1;

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getSha256() {
        return sha256;
    }

    public String getSha1() {
        return sha1;
    }
}
