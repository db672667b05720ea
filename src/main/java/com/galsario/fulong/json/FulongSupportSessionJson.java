package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * One support session of a team's service desk; status is open, closed, expired or postponed.
 */
public class FulongSupportSessionJson {
    @SerializedName("id")
    private String id;
    @SerializedName("status")
    private String status;
    @SerializedName("subject")
    private String subject;

    public String getStatus() {
        return status;
    }
}
