/*
 * Builds a PUT request to "policy_src" whose body is a whole policy object serialized to JSON. The
 * response is decoded as FulongPolicySRCJson. Only the builder can create it, and it sets the body
 * once in its constructor.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;
import com.galsario.fulong.json.FulongPolicySRCJson;

import java.lang.reflect.Type;

public class PolicySrcRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 62;
    }

    @Override
    public Type getResponseType() {
        return FulongPolicySRCJson.class;
    }

    @Override
    public String getActionName() {
        return "policy_src";
    }

    @Override
    public String getContentType() {
        // Declares a JSON content type because the body set by the builder is the Gson
        // serialization of the policy, not form fields.
        return "application/json;charset=utf-8";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.PUT;
    }

    private PolicySrcRequest(FulongContext context) {
        super(context);
        setPath("policy_src");
    }

    public static class PolicySrcRequestBuilder {
        private PolicySrcRequest request;

        /**
         * The body is fixed at construction time, so changes made to the policy object after this
         * call are not reflected in the request.
         */
        public PolicySrcRequestBuilder(FulongContext context, FulongPolicySRCJson policy) {
            request = new PolicySrcRequest(context);

            // Serialize the policy as the JSON request body
            String body = GsonHolder.getGson().toJson(policy);
            request.setRequestBody(body);
        }

        /**
         * No further fields can be added, so build just returns the request prepared in the
         * constructor.
         */
        public PolicySrcRequest build() {
            return request;
        }

    }

}
