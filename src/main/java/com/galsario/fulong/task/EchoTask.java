/*
 * Sends one echo request carrying the message and keeps the parsed reply: step 0 submits an
 * EchoRequest as step 1, and at step 1 only a result of 2 with server code 20200 stores
 * resp.getData() cast to FulongEchoJson, so getEcho stays null on any other outcome.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.EchoRequest;
import com.galsario.fulong.json.FulongEchoJson;
import com.galsario.fulong.response.ApiResponse;

public class EchoTask extends FulongTask {
    private FulongEchoJson echo;
    private String message;

    public EchoTask(FulongContext fulongContext, String message) {
        super(fulongContext);
        this.message = message;
    }

    public FulongEchoJson getEcho() {
        return echo;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                submitRequest(1, new EchoRequest(getConfig(), message));
                break;

            case 1:
                if (result == 2 && resp.getCode() == 20200) {
                    echo = (FulongEchoJson)resp.getData();
                }
                break;

        }
        return super.onResult(step, api, result, resp);

    }
}
