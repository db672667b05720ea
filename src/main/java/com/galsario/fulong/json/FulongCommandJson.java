package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * The "command" part of an API answer: orders from the server that come with any result.
 */
public class FulongCommandJson {
    @SerializedName("reset_pwd_valid")
    private boolean resetPwdValid;
    @SerializedName("rest_password")
    private FulongRestPassword restPassword;
    @SerializedName("device_auth")
    private boolean deviceAuth;
    @SerializedName("two_sv_method")
    private String twoSvMethod;

    public boolean isResetPwdValid() {
        return resetPwdValid;
    }

    public FulongRestPassword getRestPassword() {
        return restPassword;
    }

    public boolean isDeviceAuth() {
        return deviceAuth;
    }

    public String get2SVMethod() {
        return twoSvMethod;
    }
}
