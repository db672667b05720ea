/*
 * Builds a PUT request that updates the invitation with the given id, decoded as
 * FulongSOSTempItemJson. It sends three text fields.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;
import com.galsario.fulong.json.FulongSOSTempItemJson;

import java.lang.reflect.Type;

public class UpdateSosTempRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 150;
    }

    @Override
    public Type getResponseType() {
        return FulongSOSTempItemJson.class;
    }

    @Override
    public String getActionName() {
        return "update_sos_temp";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.PUT;
    }

    public UpdateSosTempRequest(FulongContext context, int tmpId, String formInfo, String e_msg, String label) {
        super(context);

        // The int id is appended to the path, so 12 gives "sos_invitation/12".
        setPath("sos_invitation/" + tmpId);

        // The arguments map to fields in order: formInfo to name, e_msg to subject, and label to
        // text.
        addParam("name", formInfo);
        addParam("subject", e_msg);
        addParam("text", label);
    }

}
