package com.galsario.fulong.task.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.ConfirmScheduleRequest;
import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

/**
 * Confirms a due schedule with the server and keeps the action it answers.
 */
public class ConfirmScheduleTask extends FulongTask {
    private String actionId;
    private String timestamp;
    private volatile FulongActionJson action;

    private ConfirmScheduleTask(FulongContext context) {
        super(context);
    }

    /** The action to run, or null when the server did not confirm the schedule. */
    public FulongActionJson getAction() {
        return action;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        if (step == 0) {
            submitRequest(1, new ConfirmScheduleRequest(getConfig(), actionId, timestamp));
        } else if (result == RESULT_SUCCESS && resp.isSuccess() && resp.getData() instanceof FulongActionJson) {
            action = (FulongActionJson) resp.getData();
        }
        return super.onResult(step, api, result, resp);
    }

    public static class Builder {
        private final ConfirmScheduleTask task;

        public Builder(FulongContext context) {
            task = new ConfirmScheduleTask(context);
        }

        public Builder setActionId(String actionId) {
            task.actionId = actionId;
            return this;
        }

        public Builder setTimestamp(String timestamp) {
            task.timestamp = timestamp;
            return this;
        }

        public ConfirmScheduleTask build() {
            return task;
        }
    }
}
