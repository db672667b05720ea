/*
 * Requests support-session information for a pair of integer ids and keeps the result. At step 0
 * both ids become decimal strings in a SupportSessionInfoRequest, which is submitted as step 1. At
 * step 1 the response data is cast and stored for getSupportSession when requestCode is 2 and
 * response code is 20200.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SupportSessionInfoRequest;
import com.galsario.fulong.json.FulongSupportSessionJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class SupportSessionTask extends FulongTask {
    private final int primaryId;
    private final int secondaryId;
    private FulongSupportSessionJson supportSession;

    public SupportSessionTask(FulongContext context, int primaryId, int secondaryId) {
        super(context);
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    /**
     * Stays null until a step-1 response matches both codes.
     */
    public FulongSupportSessionJson getSupportSession() {
        return supportSession;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                SupportSessionInfoRequest request = new SupportSessionInfoRequest(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId));
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        supportSession = (FulongSupportSessionJson) response.getData();
                    }
                }
                break;
        }
        // Each step is also passed to FulongTask's onResult, whose result is returned as is.
        return super.onResult(step, api, requestCode, response);
    }

}
