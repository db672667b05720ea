package com.galsario.fulong.task.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.SystemAlertRequest;
import com.galsario.fulong.json.FulongSystemAlertJson;
import com.galsario.fulong.json.FulongSystemAlertParamJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

/**
 * Uploads the device's new alert events and keeps the answer with their log ids.
 */
public class SystemAlertTask extends FulongTask {
    private final FulongSystemAlertParamJson params;
    private volatile FulongSystemAlertJson response;

    public SystemAlertTask(FulongContext context, FulongSystemAlertParamJson params) {
        super(context);
        this.params = params;
    }

    /** The server's answer, or null when none came or it held no data. */
    public FulongSystemAlertJson getResponse() {
        return response;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        if (step == 0) {
            submitRequest(1, new SystemAlertRequest(getConfig(), params));
        } else if (result == RESULT_SUCCESS && resp.getData() instanceof FulongSystemAlertJson) {
            response = (FulongSystemAlertJson) resp.getData();
        }
        return super.onResult(step, api, result, resp);
    }
}
