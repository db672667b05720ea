/*
 * Builds an InsertSsLogRequest from two strings given to the constructor and keeps the log-list
 * data that comes back. At step 0 the request is built and submitted as step 1. At step 1 the data
 * is cast and stored for getLogList when requestCode is 2 and response code is 20200.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.InsertSsLogRequest;
import com.galsario.fulong.json.FulongSSLogListJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class SsLogListTask extends FulongTask {
    private String sessionKey;
    private String logType;
    private FulongSSLogListJson logList;

    public SsLogListTask(FulongContext context, String sessionKey, String logType) {
        super(context);
        this.sessionKey = sessionKey;
        this.logType = logType;
    }

    /**
     * Null until step 1 stores a matching response.
     */
    public FulongSSLogListJson getLogList() {
        return logList;
    }


    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                // Both strings are passed as given; neither is checked for null or empty here.
                InsertSsLogRequest request = new InsertSsLogRequest.InsertSsLogRequestBuilder(getConfig(), logType).setContent(sessionKey).build();
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        logList = (FulongSSLogListJson) response.getData();
                    }
                }
                break;
        }
        return super.onResult(step, api, requestCode, response);
    }
}
