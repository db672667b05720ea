/*
 * Fetches the fixed path 'sos_invitation' with no parameters and reads the reply as
 * FulongSOSTempJson; the action is get_sos_temp, code 148.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSOSTempJson;

import java.lang.reflect.Type;

public class SosTempRequest extends BaseApi {

    public SosTempRequest(FulongContext config) {
        super(config);
        setPath("sos_invitation");
    }

    @Override
    public int getApiCode() {
        return 148;
    }

    @Override
    public Type getResponseType() {
        return FulongSOSTempJson.class;
    }

    @Override
    public String getActionName() {
        return "get_sos_temp";
    }

}
