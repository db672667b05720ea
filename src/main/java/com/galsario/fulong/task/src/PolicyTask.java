/*
 * Sends a caller-supplied policy and keeps the policy returned in reply. The policy handed to the
 * constructor is sent unchanged and stays readable through getRequestPolicy. The reply data goes
 * to resultPolicy. On sequence 1 with code 2, a 20200 response stores the reply, while seven
 * listed response codes make the task call sleep before the base class handles the call.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.PolicySrcRequest;
import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class PolicyTask extends FulongTask {
    /**
     * Passed unchanged to the request builder and returned as is by getRequestPolicy.
     */
    private FulongPolicySRCJson requestPolicy;

    /**
     * Null until a 20200 reply is stored.
     */
    private FulongPolicySRCJson resultPolicy;

    public PolicyTask(FulongContext context, FulongPolicySRCJson requestPolicy) {
        super(context);
        this.requestPolicy = requestPolicy;
    }

    public FulongPolicySRCJson getRequestPolicy() {
        return requestPolicy;
    }

    public FulongPolicySRCJson getResultPolicy() {
        return resultPolicy;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // The builder receives only the configuration and the policy, with no optional
                // settings.
                PolicySrcRequest request = new PolicySrcRequest.PolicySrcRequestBuilder(getConfig(), requestPolicy)
                                                            .build();
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                resultPolicy = (FulongPolicySRCJson)response.getData();
                                break;

                            case 40416:
                            case 40417:
                            case 40422:
                            case 41401:
                            case 41403:
                            case 41404:
                            case 42404:
                                // Any of the seven listed codes calls sleep(2000L) before falling
                                // through to super.onResult. For example, 41403 waits, 20200
                                // stores the policy, and 50000 does neither.
                                sleep(2000L);
                                break;
                        }
                    }
                    break;
                }
            }
            break;
        }

        return super.onResult(sequence, src, code, response);
    }
}
