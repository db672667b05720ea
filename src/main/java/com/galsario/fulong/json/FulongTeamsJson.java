package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * Data of a team answer: the business team the code belongs to.
 */
public class FulongTeamsJson {
    @SerializedName("business_team")
    private FulongTeamJson businessTeam;

    public FulongTeamJson getBusinessTeam() {
        return businessTeam;
    }
}
