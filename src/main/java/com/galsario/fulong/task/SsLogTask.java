/*
 * Sends one log entry without inspecting the reply: step 0 submits an SsLogRequest as step 1, with
 * level and code as decimal strings and params serialized by toJsonString, and later steps go
 * straight to the base class onResult.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.SsLogRequest;
import com.galsario.fulong.json.FulongSSLogParamJson;
import com.galsario.fulong.response.ApiResponse;

public class SsLogTask extends FulongTask {
    private final int logLevel;
    private final int logCode;
    private final FulongSSLogParamJson params;

    public SsLogTask(FulongContext fulongContext, int logLevel, int logCode, FulongSSLogParamJson params) {
        super(fulongContext);
        this.logLevel = logLevel;
        this.logCode = logCode;
        this.params = params;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:

                // params must be non-null; the constructor stores it unchecked, so a null fails
                // only here with NullPointerException.
                submitRequest(1, new SsLogRequest(getConfig(), String.valueOf(logLevel), String.valueOf(logCode), params.toJsonString()));

                break;
        }
        return super.onResult(step, api, result, resp);
    }
}
