/*
 * Reports status parameters to the server. The nested Builder fills params through the
 * package-level setParams, and step 0 puts it into a ReportStatusRequest submitted as step 1. At
 * step 1, a result of 2 with any code other than 20200 calls sleep(2000L); each call returns the
 * base class onResult value. With the public constructor alone, params stays null and reaches the
 * request builder as null.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.ReportStatusRequest;
import com.galsario.fulong.json.FulongReportStatusParamJson;
import com.galsario.fulong.response.ApiResponse;

public class ReportStatusTask extends FulongTask {
    private FulongReportStatusParamJson params;

    public ReportStatusTask(FulongContext fulongContext) {
        super(fulongContext);
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {

        switch (step) {
            case 0:
                submitRequest(1, new ReportStatusRequest.Builder(getConfig())
                        .setParams(params)
                        .build()
                );

                break;
            case 1:
                switch (result) {
                    case 2:
                        if (resp.getCode() != 20200) {
                            sleep(2000L);
                        }
                        break;
                }
                break;
        }
        return super.onResult(step, api, result, resp);
    }

    /**
     * Creates the task and fills params at once; build returns that same instance on every call,
     * not a new one.
     */
    public static class Builder {
        private ReportStatusTask task;

        public Builder(FulongContext fulongContext, FulongReportStatusParamJson params) {
            task = new ReportStatusTask(fulongContext);
            ReportStatusTask.setParams(task, params);
        }

        public ReportStatusTask build() {
            return task;
        }
    }

    static void setParams(ReportStatusTask task, FulongReportStatusParamJson params) {
        task.params = params;
    }
}
