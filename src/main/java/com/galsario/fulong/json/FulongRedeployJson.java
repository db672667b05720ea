package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * The server's order to deploy the device again with a deploy code.
 */
public class FulongRedeployJson {
    @SerializedName("code")
    private String code;
    /** Whether the device drops its current deployment first; null counts as true. */
    @SerializedName("reset")
    private Boolean reset;

    public String getCode() {
        return code;
    }

    public Boolean isReset() {
        return reset;
    }
}
