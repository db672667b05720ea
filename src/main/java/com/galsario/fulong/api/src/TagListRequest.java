/*
 * Requests the tag list with a POST to 'tags' and no parameters, and reads the reply as
 * FulongTagsJson (action tag_list).
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest.HttpMethod;
import com.galsario.fulong.json.FulongTagsJson;

import java.lang.reflect.Type;

public class TagListRequest extends BaseApi {
    public TagListRequest(FulongContext config) {
        super(config);
        setPath("tags");
    }

    /**
     * Returns BaseApi's code unchanged rather than a number of its own, so the value depends on
     * the base class.
     */
    @Override
    public int getApiCode() {
        return super.getApiCode();
    }

    @Override
    public Type getResponseType() {
        return FulongTagsJson.class;
    }

    @Override
    public String getActionName() {
        return "tag_list";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }
}
