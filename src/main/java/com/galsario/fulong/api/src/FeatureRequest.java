/*
 * Requests the feature list for this device: action feature, code 10, path 'features' with a
 * dev_uuid query parameter, and the reply is read as FulongFeaturesJson.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongFeaturesJson;

import java.lang.reflect.Type;

public class FeatureRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 10;
    }

    @Override
    public Type getResponseType() {
        return FulongFeaturesJson.class;
    }

    @Override
    public String getActionName() {
        return "feature";
    }

    public FeatureRequest(FulongContext config) {
        super(config);
        /*
         * Add features to path & add dev_uuid to request
         */
        setPath("features");
        addQueryParam("dev_uuid", config.getDevUuid());
    }
}
