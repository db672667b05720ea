package com.galsario.fulong.task.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.srs.SrsInventoryRequest;
import com.galsario.fulong.json.FulongInventoryResultJson;
import com.galsario.fulong.task.ResponseCapturingTask;

/**
 * Reports the inventory upload results (SrsInventoryRequest).
 */
public class SrsInventoryTask extends ResponseCapturingTask {
    private SrsInventoryTask(FulongContext context, FulongInventoryResultJson results) {
        super(context, new SrsInventoryRequest(context, results));
    }

    public static class Builder {
        private final FulongContext context;
        private final FulongInventoryResultJson results;

        public Builder(FulongContext context, FulongInventoryResultJson results) {
            this.context = context;
            this.results = results;
        }

        public SrsInventoryTask build() {
            return new SrsInventoryTask(context, results);
        }
    }
}
