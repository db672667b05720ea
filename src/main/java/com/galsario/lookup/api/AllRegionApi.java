/*
 * Describes the all-regions request: a GET (BaseApi's default method) to /api/v1/regions with
 * request code 1003, parsed as AllRegionJson. Instances come only from AllRegionBuilder, which
 * fills in build_mode, dev_uuid and version. BaseApi.setHeader stores these with addParam, so they
 * travel as request params.
 */
package com.galsario.lookup.api;

import com.galsario.lookup.json.AllRegionJson;
import v4.AppInfo;
import x4.ApiSpec;

import java.lang.reflect.Type;

public class AllRegionApi extends BaseApi implements ApiSpec {

    @Override
    public String getPath() {
        return "/api/v1/regions";

    }

    @Override
    public int getRequestCode() {
        return 1003;
    }

    @Override
    public Type getResponseType() {
        return AllRegionJson.class;
    }

    @Override
    public String getApiName() {
        return "all_region";
    }

    /**
     * BaseApi's constructor runs before this one and already calls the overrides above, which is
     * why they return constants and read no fields.
     */
    private AllRegionApi() {
        // Private
    }

    /**
     * build() returns the builder's single instance, so setters called afterwards still change it.
     * No base URL is set here; callers give it through setBaseUrl before buildRequest.
     */
    public static class AllRegionBuilder {
        private AllRegionApi api;

        public AllRegionBuilder() {
            api = new AllRegionApi();
            setBuildMode("official");
            // A null dev UUID or version from AppInfo is dropped by setHeader, so that param is
            // just absent.
            setDevUuid(AppInfo.getInstance().getDevUuid());
            setVersion(AppInfo.getInstance().getVersion());
        }

        public AllRegionApi build() {
            return api;
        }

        public AllRegionBuilder setBuildMode(String buildMode) {
            api.setHeader("build_mode", buildMode);
            return this;
        }

        public AllRegionBuilder setOemCode(String oem) {
            api.setHeader("oem_code", oem);
            return this;
        }

        public AllRegionBuilder setDevUuid(String devUuid) {
            api.setHeader("dev_uuid", devUuid);
            return this;
        }

        public AllRegionBuilder setVersion(String version) {
            api.setHeader("version", version);
            return this;
        }

    }

}
