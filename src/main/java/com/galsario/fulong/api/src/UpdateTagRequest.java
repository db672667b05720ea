package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;

import java.util.Locale;

/**
 * Update a tag
 */
public class UpdateTagRequest extends BaseApi {

    /**
     * Returns whatever BaseApi provides. Unlike the other requests here, this class does not
     * choose its own code.
     */
    @Override
    public int getApiCode() {
        return super.getApiCode();
    }

    @Override
    public String getActionName() {
        return "update_tag";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.PUT;
    }

    /**
     * @param context FulongClient context
     * @param tagId   id of tag to be updated
     * @param name    tag name
     * @param kind    tag kind
     */
    public UpdateTagRequest(FulongContext context, int tagId, String name, Integer kind) {
        super(context);

        setPath(String.format(Locale.getDefault(), "tags/%s", tagId));

        // name and kind are each optional, and null leaves that field out, so a call may send only
        // one of them or neither.
        if (name != null) {
            addParam("name", name);
        }

        if (kind != null) {
            addParam("kind", String.valueOf(kind));
        }
    }

}
