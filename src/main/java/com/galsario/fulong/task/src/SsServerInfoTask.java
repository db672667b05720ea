/*
 * Requests server information for a pair of integer ids and keeps the result. At step 0 an
 * SsServerInfoRequest is submitted as step 1. At step 1 the response data is stored for
 * getSsServerInfo when requestCode is 2 and response code is 20200.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SsServerInfoRequest;
import com.galsario.fulong.json.FulongSSServerInfoJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class SsServerInfoTask extends FulongTask {
    private final int primaryId;
    private final int secondaryId;
    private FulongSSServerInfoJson ssServerInfo;

    public SsServerInfoTask(FulongContext context, int primaryId, int secondaryId) {
        super(context);
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    /**
     * Null until a matching step-1 response arrives.
     */
    public FulongSSServerInfoJson getSsServerInfo() {
        return ssServerInfo;
    }


    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                // Unlike most tasks here, the ids are passed as ints and not converted to strings
                // first.
                SsServerInfoRequest request = new SsServerInfoRequest(getConfig(), primaryId, secondaryId);
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        ssServerInfo = (FulongSSServerInfoJson) response.getData();
                    }
                }
                break;
        }
        return super.onResult(step, api, requestCode, response);
    }
}
