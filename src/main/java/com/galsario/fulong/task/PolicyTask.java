/*
 * Synchronises a policy with the server and keeps a service token in line with it.
 * PolicyTaskBuilder creates the task and attaches a PolicyManager and an optional service token.
 * onResult then runs a small state machine. Step 0 sends the local policy and step 1 merges the
 * server's reply. Depending on the merge, a token is created (step 2) or removed (step 3) before
 * the policy is sent again. policyState is set by the step 1 merge and read by steps 2 and 3,
 * which are only submitted after that merge.
 */
package com.galsario.fulong.task;

import com.google.gson.JsonObject;
import com.galsario.fulong.FulongContext;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.NewTokenApi;
import com.galsario.fulong.api.RemoveTokenApi;
import com.galsario.fulong.api.srs.PolicyRequest;
import com.galsario.fulong.json.FulongPolicysJson;
import com.galsario.fulong.json.FulongServiceTokenJson;
import com.galsario.fulong.json.FulongServiceTokensJson;
import com.galsario.fulong.response.ApiResponse;
import policy.PolicyManager;
import util2.StringUtils;

public class PolicyTask extends FulongTask {

    /**
     * Builder that owns one PolicyTask from construction; each with* call changes that same
     * instance, and getTask returns it as is.
     */
    public static class PolicyTaskBuilder {
        private PolicyTask task;

        public PolicyTaskBuilder(FulongContext client) {
            task = new PolicyTask(client);
        }

        public PolicyTask getTask() {
            return task;
        }

        /**
         * Also forces the policy JSON's readonly flag to FALSE, so the merge branch under code
         * 20200 is not skipped for this policy.
         */
        public PolicyTaskBuilder withPolicy(PolicyManager policy) {
            setPolicyResult(task, policy);
            getPolicyResult(task).getPolicyJson().setReadonly(Boolean.FALSE);
            return this;
        }

        public PolicyTaskBuilder withServiceToken(FulongServiceTokenJson serviceToken) {
            setServiceToken(task, serviceToken);
            return this;
        }
    }

    /**
     * Step numbers for submitRequest; 0 and 1 appear as literals in onResult, and the
     * token-removal request is submitted under POLICY_STEP.
     */
    private static final int TOKENS_STEP = 2;
    private static final int POLICY_STEP = 3;

    private PolicyManager policyResult;
    private FulongServiceTokenJson serviceToken;
    /**
     * Outcome of the last mergePolicy call; assigned only on a 20200 reply to step 1 and read by
     * the later steps.
     */
    private PolicyManager.PolicyChanges policyState;
    /**
     * Filled from the JSON data of a successful token-creation reply; null until then.
     */
    private FulongServiceTokensJson serviceTokens;

    public PolicyTask(FulongContext client) {
        super(client);
    }

    /**
     * Requires withPolicy to have been called, as policyResult is otherwise null.
     */
    public FulongPolicysJson getPolicy() {
        return policyResult.getPolicyJson();
    }

    public FulongServiceTokensJson getServiceTokens() {
        return serviceTokens;
    }

    @Override
    protected boolean onResult(int result, BaseApi request, int executeResult, ApiResponse cb) {
        switch (result) {
            case 0: {
                // Initial step: send the current local policy JSON and handle the reply as step 1.
                submitRequest(1, new PolicyRequest(getConfig(), policyResult.getPolicyJson()));
                break;
            }
            case 1: {
                // The API code is inspected only when executeResult is 2; any other value falls
                // straight through to the base class.
                if (executeResult != 2) {
                    break;
                }
                switch (cb.getCode()) {
                    case 40417:
                    case 40422:
                    case 41401:
                    case 41403:
                    case 41404:
                    case 42404:
                        // These codes ask for a 2000 ms delay and touch no task state.
                        setDoDelay(2000L);
                        break;

                    case 20200:
                        // A readonly policy is never merged, so no token request or resend
                        // follows.
                        if (policyResult.getPolicyJson().getReadonly()){
                            break;
                        }

                        // Merge the server's policy into the local one; the returned changes
                        // decide which single follow-up request is sent.
                        policyState = policyResult.mergePolicy((FulongPolicysJson) cb.getData());
                        // Branches are exclusive and tried in order: token creation wins over
                        // removal, and a plain resend happens only when neither token action
                        // applies. For example, if sharing increased but no service token is set,
                        // the first branch is skipped and the policy is resent if it changed.
                        if (policyState.isSharingIncreased() & serviceToken != null) {
                            submitRequest(TOKENS_STEP, new NewTokenApi.Builder(getConfig())
                                    .setCategory(serviceToken.getCategory())
                                    .setMode(serviceToken.getMode())
                                    .setKind(serviceToken.getKind())
                                    .setStatus(serviceToken.getStatusToInt())
                                    .setToken(serviceToken.getToken())
                                    .build());
                        } else if (policyState.isSharingStopped()
                                && serviceToken != null && !StringUtils.isEmpty(serviceToken.getToken())) {
                            // Removal needs a non-empty token string; a null or empty token moves
                            // on to the resend check.
                            submitRequest(POLICY_STEP, new RemoveTokenApi(getConfig(), serviceToken.getToken()));
                        } else if (policyState.isChanged()) {
                            // Resend under the same step, so the reply is merged again; this
                            // repeats until a merge reports no change.
                            submitRequest(result, new PolicyRequest(getConfig(), policyResult.getPolicyJson()));
                        }

                        break;
                }
                break;
            }
            case TOKENS_STEP: {
                if (executeResult != 2) {
                    break;
                }
                switch (cb.getCode()) {
                    case 40402:
                    case 40416:
                    case 40417:
                    case 41401:
                    case 41403:
                    case 41404:
                        setDoDelay(2000L);
                        break;

                    case 20200:
                        // The reply data is expected to be a JsonObject here, which Gson maps to
                        // FulongServiceTokensJson.
                        JsonObject json = (JsonObject) cb.getData();
                        serviceTokens = GsonHolder.getGson().fromJson(json, FulongServiceTokensJson.class);
                        // After the token is created, push the merged policy if it differs from
                        // what the server sent.
                        if (policyState.isChanged()) {
                            submitRequest(1, new PolicyRequest(getConfig(), policyResult.getPolicyJson()));
                        }
                        break;
                }
                break;
            }
            case POLICY_STEP: {
                if (executeResult != 2) {
                    break;
                }
                switch (cb.getCode()) {
                    case 40402:
                    case 40416:
                    case 40417:
                    case 41401:
                    case 41403:
                    case 41404:
                        setDoDelay(2000L);
                        break;

                    case 20200:
                        // Clear the token so a later sharing-stopped merge does not try to remove
                        // it again.
                        serviceToken = null;
                        if (policyState.isChanged()) {
                            submitRequest(1, new PolicyRequest(getConfig(), policyResult.getPolicyJson()));
                        }
                        break;
                }
                break;
            }
        }

        return super.onResult(result, request, executeResult, cb);
    }

    /**
     * Static accessors the builder uses to read and write the task's fields.
     */
    static PolicyManager getPolicyResult(PolicyTask task) {
        return task.policyResult;
    }

    static void setPolicyResult(PolicyTask task, PolicyManager policyResult) {
        task.policyResult = policyResult;
    }

    static void setServiceToken(PolicyTask task, FulongServiceTokenJson serviceToken) {
        task.serviceToken = serviceToken;
    }

}
