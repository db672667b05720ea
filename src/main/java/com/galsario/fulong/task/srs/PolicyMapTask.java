package com.galsario.fulong.task.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.srs.PolicyMapRequest;
import com.galsario.fulong.task.ResponseCapturingTask;

/**
 * Applies the policy items of a bitmap now (PolicyMapRequest).
 */
public class PolicyMapTask extends ResponseCapturingTask {
    private PolicyMapTask(FulongContext context, String policyMap) {
        super(context, new PolicyMapRequest(context, policyMap));
    }

    public static class Builder {
        private final FulongContext context;
        private final String policyMap;

        public Builder(FulongContext context, String policyMap) {
            this.context = context;
            this.policyMap = policyMap;
        }

        public PolicyMapTask build() {
            return new PolicyMapTask(context, policyMap);
        }
    }
}
