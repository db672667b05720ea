package com.galsario.fulong.task.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.SolveAlertRequest;
import com.galsario.fulong.json.FulongAlertSolveParamJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

/**
 * Tells the server which alerts went back to normal.
 */
public class SolveAlertTask extends FulongTask {
    private final FulongAlertSolveParamJson params;

    public SolveAlertTask(FulongContext context, FulongAlertSolveParamJson params) {
        super(context);
        this.params = params;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        if (step == 0) {
            submitRequest(1, new SolveAlertRequest(getConfig(), params));
        }
        return super.onResult(step, api, result, resp);
    }
}
