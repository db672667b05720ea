package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongPinInfoJson;

import java.lang.reflect.Type;

/**
 * GET of "pin/<pin>": the token a support PIN stands for.
 */
public class PinLookupRequest extends BaseApi {

    public PinLookupRequest(FulongContext s, String pinCode) {
        super(s);
        setPath("pin/" + pinCode);
    }

    @Override
    public int getApiCode() {
        return API_CODE_102;
    }

    @Override
    public Type getResponseType() {
        return FulongPinInfoJson.class;
    }

    @Override
    public String getActionName() {
        return "pin_lookup";
    }
}
