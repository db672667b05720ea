package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongReportStatusParamJson;
import com.galsario.lookup.utils.GsonHolder;

/**
 * PUT of "report_status": the device's status updates as a JSON body. Only Builder creates it.
 */
public class ReportStatusRequest extends BaseApi {

    private ReportStatusRequest(FulongContext s) {
        super(s);
        setPath("report_status");
    }

    @Override
    public String getActionName() {
        return "report_status";
    }

    @Override
    public String getContentType() {
        return "application/json;charset=utf-8";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }

    public static class Builder {
        private final ReportStatusRequest request;

        public Builder(FulongContext s) {
            request = new ReportStatusRequest(s);
        }

        public Builder setParams(FulongReportStatusParamJson params) {
            request.setRequestBody(GsonHolder.getGson().toJson(params));
            return this;
        }

        public ReportStatusRequest build() {
            return request;
        }
    }
}
