/*
 * Builds the PUT request to "src_action" that sends an upgrade action for the given device, with
 * API code 134.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;

/**
 * UpgradeSrs. Send upgrade action for the given device
 */
public class UpgradeSrsRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 134;
    }

    @Override
    public String getActionName() {
        return "upgrade_srs";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.PUT;
    }

    public UpgradeSrsRequest(FulongContext context, String devUuid) {
        super(context);

        setPath("src_action");
        addParam("action_code", "upgrade_srs");
        // The device id comes from the argument, not from the context, so the request can target a
        // device other than this one.
        addParam("dev_uuid", devUuid);

    }

}
