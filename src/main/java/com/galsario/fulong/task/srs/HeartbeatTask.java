package com.galsario.fulong.task.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.srs.HeartbeatRequest;
import com.galsario.fulong.json.FulongHeartbeatJson;
import com.galsario.fulong.task.ResponseCapturingTask;

/**
 * One heartbeat (HeartbeatRequest); getHeartbeat gives the answer's notices and intervals.
 */
public class HeartbeatTask extends ResponseCapturingTask {
    private HeartbeatTask(FulongContext context, String subUuid) {
        super(context, new HeartbeatRequest(context, subUuid));
    }

    /** The answer, or null before it came or when it had no data. */
    public FulongHeartbeatJson getHeartbeat() {
        return getResponse() != null ? (FulongHeartbeatJson) getResponse().getData() : null;
    }

    public static class Builder {
        private final FulongContext context;
        private String subUuid;

        public Builder(FulongContext context) {
            this.context = context;
        }

        public Builder setSubUuid(String subUuid) {
            this.subUuid = subUuid;
            return this;
        }

        public HeartbeatTask build() {
            return new HeartbeatTask(context, subUuid);
        }
    }
}
