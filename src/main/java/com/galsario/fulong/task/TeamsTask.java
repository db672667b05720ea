package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.TeamApi;
import com.galsario.fulong.json.FulongTeamsJson;

/**
 * Asks for a team by code, or for the signed-in account's team when the code is null (TeamApi).
 */
public class TeamsTask extends ResponseCapturingTask {
    public TeamsTask(FulongContext context, String teamCode) {
        super(context, new TeamApi(context, teamCode));
    }

    /** The answer, or null before it came or when it had no data. */
    public FulongTeamsJson getTeams() {
        return getResponse() != null ? (FulongTeamsJson) getResponse().getData() : null;
    }
}
