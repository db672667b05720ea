/*
 * Queries log entries for one session id, with optional filters set through chainable setters
 * before the task runs. The setters only store values. onResult reads them all at step 0 to build
 * a RetrieveSsLogRequest and submits it as step 1. At step 1 the response data is stored for
 * getLogList when requestCode is 2 and response code is 20200.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.RetrieveSsLogRequest;
import com.galsario.fulong.json.FulongSSLogListJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class SsLogListQueryTask extends FulongTask {
    private final int ssId;
    private String sessionKey;
    private FulongSSLogListJson logList;
    private String logKey;
    private String fromTime;
    private String logType;
    private String toTime;
    private boolean ascending;

    public SsLogListQueryTask(FulongContext context, int ssId, String sessionKey) {
        super(context);
        this.ssId = ssId;
        this.sessionKey = sessionKey;
    }

    /**
     * Replaces the key given to the constructor, and takes effect only if called before step 0
     * runs.
     */
    public SsLogListQueryTask setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        return this;
    }

    public SsLogListQueryTask setLogType(String logType) {
        this.logType = logType;
        return this;
    }

    /**
     * Null until step 1 stores a matching response.
     */
    public FulongSSLogListJson getLogList() {
        return logList;
    }

    /**
     * Defaults to false when never called.
     */
    public SsLogListQueryTask setAscending(boolean ascending) {
        this.ascending = ascending;
        return this;
    }

    public SsLogListQueryTask setToTime(String toTime) {
        this.toTime = toTime;
        return this;
    }

    public SsLogListQueryTask setFromTime(String fromTime) {
        this.fromTime = fromTime;
        return this;
    }

    public SsLogListQueryTask setLogKey(String logKey) {
        this.logKey = logKey;
        return this;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                // Filters that were never set are passed as null, or false for ascending. ssId is
                // sent as a decimal string, e.g. 7 becomes "7".
                RetrieveSsLogRequest request = new RetrieveSsLogRequest.RetrieveSsLogRequestBuilder(getConfig(), sessionKey)
                        .setSupportSessionId(String.valueOf(ssId))
                        .setStartTime(fromTime)
                        .setMaxNumber(logType)
                        .setEndTime(toTime)
                        .setOrder(ascending)
                        .setTeamCode(logKey)
                        .build();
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
