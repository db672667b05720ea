package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongDeployJson;

import java.lang.reflect.Type;

/**
 * Deploys this device with a deploy code: a POST of "srs/deploy" with the code and the device's
 * identity. The code is the credential, so no session token is sent.
 */
public class SrsDeployApi extends BaseApi {

    public SrsDeployApi(final FulongContext s, String deployCode, boolean autoDeploy) {
        super(s);
        setPath("srs/deploy");
        addParam("deploy_code", deployCode);
        addParam("dev_uuid", s.getDevUuid());
        addParam("dev_name", s.getDevName());
        addParam("os", "" + s.getOsType());
        addParam("auto_deploy", autoDeploy ? "1" : "0");
        addParam("capability", "" + s.getCapability().getValue());
    }

    @Override
    public int getApiCode() {
        return API_CODE_3;
    }

    @Override
    public Type getResponseType() {
        return FulongDeployJson.class;
    }

    @Override
    public String getActionName() {
        return "srs_deploy";
    }

    @Override
    public boolean isTokenRequired() {
        return false;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }
}
