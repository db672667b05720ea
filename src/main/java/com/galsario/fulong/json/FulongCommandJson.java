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
    @SerializedName("request_permission")
    private FulongRequestPermissionCommand requestPermission;
    @SerializedName("ss_info")
    private Boolean supportSessionInfo;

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

    /** A support session's permission request, or null. */
    public FulongRequestPermissionCommand getRequestPermission() {
        return requestPermission;
    }

    /** Set when the support session's info changed: whether the service desk is on; else null. */
    public Boolean getSupportSessionInfo() {
        return supportSessionInfo;
    }
}
