package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a permission update: the result as Base64 JSON and its RSA-signed SHA-256 checksum.
 */
public class FulongUpdatePermissionParam {
    @SerializedName("base64_request_permission_result")
    public String base64RequestPermissionResult;
    @SerializedName("base64_rsa_sha256_result")
    public String base64RSASha256Result;

    /** The permission result the Base64 text holds. */
    public static class Data {
        @SerializedName("id")
        public int id;
        @SerializedName("result")
        public int result;
        @SerializedName("grant_permission")
        public long grantPermission;
        @SerializedName("grant_at")
        public String grantAt;
        @SerializedName("grant_until")
        public String grantUntil;
    }
}
