package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * The user signed in to the device's OS, as the server init reports it.
 */
public class FulongOSLogon {
    @SerializedName("domain")
    private String domain;
    @SerializedName("user")
    private String user;

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
