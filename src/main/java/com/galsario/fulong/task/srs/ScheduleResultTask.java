package com.galsario.fulong.task.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.ScheduleResultRequest;
import com.galsario.fulong.json.FulongScheduleResultParamJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

/**
 * Reports one stage of a schedule action to the server.
 */
public class ScheduleResultTask extends FulongTask {
    private final FulongScheduleResultParamJson params = new FulongScheduleResultParamJson();

    private ScheduleResultTask(FulongContext context) {
        super(context);
        params.devUuid = context.getDevUuid();
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        if (step == 0) {
            submitRequest(1, new ScheduleResultRequest(getConfig(), params));
        }
        return super.onResult(step, api, result, resp);
    }

    public static class Builder {
        private final ScheduleResultTask task;

        public Builder(FulongContext context) {
            task = new ScheduleResultTask(context);
        }

        public Builder setActionId(String actionId) {
            task.params.actionId = actionId;
            return this;
        }

        public Builder setActionType(int actionType) {
            task.params.actionType = actionType;
            return this;
        }

        public Builder setActionLogId(String actionLogId) {
            task.params.actionLogId = actionLogId;
            return this;
        }

        public Builder setStatus(String status) {
            task.params.status = status;
            return this;
        }

        public Builder setResult(int result) {
            task.params.result = result;
            return this;
        }

        public Builder setSchedule(String schedule) {
            task.params.schedule = schedule;
            return this;
        }

        public Builder setHasLog(boolean hasLog) {
            task.params.hasLog = hasLog;
            return this;
        }

        public Builder setMessage(String message) {
            task.params.message = message;
            return this;
        }

        public Builder setDetail(String detail) {
            task.params.detail = detail;
            return this;
        }

        public Builder setData(FulongScheduleResultParamJson.DataObject data) {
            task.params.data = data;
            return this;
        }

        public ScheduleResultTask build() {
            return task;
        }
    }
}
