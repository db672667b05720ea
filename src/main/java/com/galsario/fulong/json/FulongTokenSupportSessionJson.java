package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * The support session a service token belongs to and the permission taken in it.
 */
public class FulongTokenSupportSessionJson {
    @SerializedName("id")
    private Integer id;
    @SerializedName("team_id")
    private Integer teamId;
    @SerializedName("acquired_permission")
    private String acquiredPermission;

    public Integer getId() {
        return id;
    }

    public Integer getTeamId() {
        return teamId;
    }

    public String getAcquiredPermission() {
        return acquiredPermission;
    }
}
