/*
 * Builds a DELETE request that unlinks the device whose id comes from the context, with API code
 * 83.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;

public class UnlinkSrcRequest extends BaseApi {

    @Override
    public int getApiCode () {
        return 83;
    }

    @Override
    public String getActionName() {
        return "unlink_src";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.DELETE;
    }

    public UnlinkSrcRequest(FulongContext context) {
        super(context);

        // The device id is appended to the path, not sent as a parameter.
        setPath("unlink_src/" + context.getDevUuid());
    }

}
