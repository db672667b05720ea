/*
 * Runs the deploy-code exchange as a two-step FulongTask. The start callback, request id 0, sends
 * the deploy request, and a successful deploy reply that has a team code triggers the team
 * request. Each reply is stored for DeployController to read once the task finishes, and
 * computeResultCode turns two server codes into task-specific results.
 */
package com.galsario.streamer.portal;

import com.google.common.base.Strings;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.TeamApi;
import com.galsario.fulong.api.srs.SrsDeployApi;
import com.galsario.fulong.json.FulongDeployJson;
import com.galsario.fulong.json.FulongTeamsJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

import java.net.HttpURLConnection;

public class DeployTask extends FulongTask {
    private FulongDeployJson deployJson;
    private FulongTeamsJson teamJson;
    /**
     * Task-level codes produced by computeResultCode. Of these, DeployResult.fromDeployError maps
     * only RESULT_SERVICE_BUSY to its own value.
     */
    public static final int RESULT_DEPLOY_CODE_BLOCKED = 30;
    public static final int RESULT_SERVICE_BUSY = 31;
    private String deployCode;
    private static final int REQUEST_DEPLOY = 1;
    private static final int REQUEST_TEAM = 2;

    public DeployTask(FulongContext config, String deployCode) {
        super(config);
        this.deployCode = deployCode;
    }

    public FulongDeployJson getDeployJson() {
        return deployJson;
    }

    public FulongTeamsJson getTeamJson() {
        return teamJson;
    }

    @Override
    protected boolean onResult(int requestId, BaseApi api, int result, ApiResponse response) {
        switch (requestId) {
            // Request id 0 is where the task starts, so the deploy request is sent here.
            case 0:
                submitRequest(REQUEST_DEPLOY, new SrsDeployApi(getConfig(), deployCode, true));
                break;
            case REQUEST_DEPLOY:
                if (result == 2) {
                    switch (response.getCode()) {
                        case 20200:
                            deployJson = (FulongDeployJson) response.getData();
                            // An empty or missing team code sends no team request and leaves
                            // teamJson null, which DeployController reports as a failed team
                            // result.
                            if (deployJson != null && !Strings.isNullOrEmpty(deployJson.getTeamCode())) {
                                submitRequest(REQUEST_TEAM, new TeamApi(getConfig(), deployJson.getTeamCode()));
                            }
                            break;
                        // These server codes pause the task for 2000 ms before the base handling
                        // continues.
                        case 40402:
                        case 40403:
                        case 40404:
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 41409:
                            sleep(2000);
                            break;
                    }
                }
                break;
            case REQUEST_TEAM:
                if (result == 2) {
                    switch (response.getCode()) {
                        case 20200:
                            teamJson = (FulongTeamsJson) response.getData();
                            break;
                        case 40404:
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                            sleep(2000);
                            break;
                    }
                }
                break;
        }
        // The base class still sees every reply after the local handling.
        return super.onResult(requestId, api, result, response);
    }

    @Override
    protected int computeResultCode(int requestResult, int jsonResult) {
        int generalResult = super.computeResultCode(requestResult, jsonResult);

        // Only replies with HTTP 200 are remapped: server code 40416 becomes RESULT_SERVICE_BUSY
        // and 41409 becomes RESULT_DEPLOY_CODE_BLOCKED. Every other case keeps the base result.
        if (requestResult == HttpURLConnection.HTTP_OK) {
            switch (jsonResult) {
                case 40416:
                    generalResult = RESULT_SERVICE_BUSY;
                    break;
                case 41409:
                    generalResult = RESULT_DEPLOY_CODE_BLOCKED;
                    break;
            }
        }
        return generalResult;
    }
}
